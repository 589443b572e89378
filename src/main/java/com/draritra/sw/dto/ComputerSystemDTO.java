/*
 * The host a discovery runs against: OS identification, addresses and the raw attributes the
 * instance sent, which also form the host CI record.
 */
package com.draritra.sw.dto;

import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComputerSystemDTO extends CiDTO {

    private static final long serialVersionUID = 1L;

    private String os;
    private String osClassName;
    private String osFamily;
    private String osType;
    private String managementIP;
    private String primaryHostname;
    private String hypervisorAddress;
    private Integer addressWidth;
    private List<String> ipList = new ArrayList<String>();

    /** Reads the host from JSON; known keys fill the fields, every key is kept as an attribute. */
    @SuppressWarnings("unchecked")
    public static ComputerSystemDTO fromJSON(String json) {
        Map<String, Object> map = JSONUtil.fromJSON(json, Map.class);
        ComputerSystemDTO cs = new ComputerSystemDTO();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            String k = e.getKey();
            if (v instanceof Serializable)
                cs.getAttributes().put(k, (Serializable) v);
            if (v == null)
                continue;
            if ("os".equals(k)) cs.os = v.toString();
            else if ("osClassName".equals(k) || "os_class_name".equals(k)) cs.osClassName = v.toString();
            else if ("osFamily".equals(k) || "os_family".equals(k)) cs.osFamily = v.toString();
            else if ("osType".equals(k) || "os_type".equals(k)) cs.osType = v.toString();
            else if ("managementIP".equals(k) || "ip_address".equals(k)) cs.managementIP = v.toString();
            else if ("primaryHostname".equals(k) || "name".equals(k)) cs.primaryHostname = v.toString();
            else if ("hypervisorAddress".equals(k)) cs.hypervisorAddress = v.toString();
            else if ("addressWidth".equals(k)) cs.addressWidth = Integer.valueOf(v.toString());
            else if ("ipList".equals(k) && v instanceof List) {
                for (Object ip : (List<Object>) v)
                    cs.ipList.add(String.valueOf(ip));
            }
        }
        if (cs.osClassName != null)
            cs.setTypeID(cs.osClassName);
        if (cs.managementIP != null && !cs.ipList.contains(cs.managementIP))
            cs.ipList.add(cs.managementIP);
        return cs;
    }

    public String getOs() { return os; }
    public void setOs(String os) { this.os = os; }
    public String getOsClassName() { return osClassName; }
    public void setOsClassName(String osClassName) { this.osClassName = osClassName; setTypeID(osClassName); }
    public String getOsFamily() { return osFamily; }
    public void setOsFamily(String osFamily) { this.osFamily = osFamily; }
    public String getOsType() { return osType; }
    public void setOsType(String osType) { this.osType = osType; }
    public String getManagementIP() { return managementIP; }
    public void setManagementIP(String managementIP) { this.managementIP = managementIP; }
    public String getPrimaryHostname() { return primaryHostname; }
    public String getHypervisorAddress() { return hypervisorAddress; }
    public Integer getAddressWidth() { return addressWidth; }
    public List<String> getIpList() { return ipList; }
}
