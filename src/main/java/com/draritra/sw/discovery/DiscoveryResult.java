/*
 * The XML result of an application (service mapping) discovery run: status, CIs and relations as
 * string maps, host, containing CI, process ids and the parent context attributes.
 */
package com.draritra.sw.discovery;

import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryResult {

    private OperationStatus status;
    private StringMap host;
    private String hypervisorIp;
    private StringMap containingCi;
    private List<StringMap> processIds;
    private String zippedDiscoveryLog;
    private final List<StringMap> cis = new ArrayList<StringMap>();
    private final List<StringMap> relations = new ArrayList<StringMap>();
    private final Map<String, String> parentEndpointAttrs = new LinkedHashMap<String, String>();
    private Map<String, Serializable> parentContextAttributes;

    public void setStatus(OperationStatus status) { this.status = status; }
    public void setHost(StringMap host) { this.host = host; }
    public void setHypervisorIp(String hypervisorIp) { this.hypervisorIp = hypervisorIp; }
    public void setfContainingCi(StringMap containingCi) { this.containingCi = containingCi; }
    public void setfProcessIds(List<StringMap> processIds) { this.processIds = processIds; }
    public void setZippedDiscoveryLog(String log) { this.zippedDiscoveryLog = log; }
    public void addCi(StringMap ci) { cis.add(ci); }
    public List<StringMap> getCis() { return cis; }
    public void addRelation(StringMap relation) { relations.add(relation); }
    public List<StringMap> getRelations() { return relations; }
    public void setParentEndpointAttr(String name, String value) { parentEndpointAttrs.put(name, value); }
    public Map<String, Serializable> getParentContextAttributes() { return parentContextAttributes; }
    public void setParentContextAttributes(Map<String, Serializable> attrs) { this.parentContextAttributes = attrs; }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<result>");
        if (status != null)
            sb.append("<status type=\"").append(esc(status.getType().toString())).append("\">")
                    .append(esc(status.getRootReason())).append("</status>");
        appendMap(sb, "host", host);
        if (hypervisorIp != null)
            sb.append("<hypervisor_ip>").append(esc(hypervisorIp)).append("</hypervisor_ip>");
        appendMap(sb, "containing_ci", containingCi);
        sb.append("<cis>");
        for (StringMap ci : cis)
            appendMap(sb, "ci", ci);
        sb.append("</cis><relations>");
        for (StringMap r : relations)
            appendMap(sb, "relation", r);
        sb.append("</relations>");
        if (processIds != null) {
            sb.append("<process_ids>");
            for (StringMap p : processIds)
                appendMap(sb, "process", p);
            sb.append("</process_ids>");
        }
        appendMap(sb, "parent_endpoint", parentEndpointAttrs);
        if (parentContextAttributes != null) {
            sb.append("<parent_context>");
            for (Map.Entry<String, Serializable> e : parentContextAttributes.entrySet())
                sb.append("<attr name=\"").append(esc(e.getKey())).append("\">").append(esc(String.valueOf(e.getValue()))).append("</attr>");
            sb.append("</parent_context>");
        }
        if (zippedDiscoveryLog != null)
            sb.append("<discovery_log>").append(zippedDiscoveryLog).append("</discovery_log>");
        return sb.append("</result>").toString();
    }

    private static void appendMap(StringBuilder sb, String tag, Map<?, ?> map) {
        if (map == null)
            return;
        sb.append('<').append(tag).append('>');
        for (Map.Entry<?, ?> e : map.entrySet())
            sb.append("<fld name=\"").append(esc(String.valueOf(e.getKey()))).append("\">")
                    .append(esc(e.getValue() == null ? "" : String.valueOf(e.getValue()))).append("</fld>");
        sb.append("</").append(tag).append('>');
    }

    private static String esc(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
