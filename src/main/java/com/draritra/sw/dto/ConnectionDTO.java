/*
 * An entry point / connection: the endpoint type and its parameters (ip, port, host...), the
 * CI it leads to and how it relates to the discovered CI.
 */
package com.draritra.sw.dto;

import com.draritra.sw.kb.ConnectionCategory;
import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private ConnectionCategory category;
    private CiDTO targetCI;
    private String targetCiType;
    private boolean artificial;

    public static ConnectionDTO fromStringMap(StringMap map) {
        ConnectionDTO c = new ConnectionDTO();
        for (Object key : map.keySet())
            c.parameters.put(String.valueOf(key), map.get(key) == null ? null : String.valueOf(map.get(key)));
        c.targetCiType = c.parameters.get("target_ci_type");
        return c;
    }

    public String getParameter(String name) { return parameters.get(name); }
    public void setParameter(String name, String value) { parameters.put(name, value); }
    public Map<String, String> getParameters() { return parameters; }

    /** The entry point type id (sys_class_name of the endpoint, or its type parameter). */
    public String getType() {
        String t = parameters.get("type");
        return t != null ? t : parameters.get("sys_class_name");
    }

    public String getTypeName() { return parameters.get("type_name"); }

    /** Name shown for the entry point: its type name, else its type. */
    public String getEPDisplayName() {
        String n = getTypeName();
        return n != null ? n : getType();
    }
    public String getIp() { return parameters.get("ip"); }
    public void setIp(String ip) { parameters.put("ip", ip); }
    public String getOriginalIp() { return parameters.get("original_ip"); }
    public String getHostName() { return parameters.get("host"); }
    public void setHostName(String host) { parameters.put("host", host); }
    public String getClusterName() { return parameters.get("cluster_name"); }

    public int getPort() {
        String p = parameters.get("port");
        try {
            return p == null ? 0 : Integer.parseInt(p.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ConnectionCategory getCategory() { return category; }
    public void setCategory(ConnectionCategory category) { this.category = category; }
    public boolean getArtificial() { return artificial; }
    public void setArtificial(boolean artificial) { this.artificial = artificial; }
    public CiDTO getTargetCI() { return targetCI; }
    public void setTargetCI(CiDTO targetCI) { this.targetCI = targetCI; }
    public String getTargetCiType() { return targetCiType; }
    public void setTargetCiType(String targetCiType) { this.targetCiType = targetCiType; }

    @Override
    public String toString() {
        return "Connection" + parameters;
    }
}
