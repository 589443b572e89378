/*
 * Turns the discovery result held by the execution context into a HorizontalDiscoveryResult for
 * the server, and can also serialize it to JSON capped at the smaller of two configured size
 * limits. getDiscoveryResultObjectForServer copies the status and the gzipped discovery log, then
 * either attaches a host CI to the result transformer or fills the main CI from the probe's cidata
 * XML. It fails the result if no CI has the pattern_cit_id class, then normalizes the main CI,
 * renames CIs to their sys_class_name and transforms them into the payload. The builder shares the
 * context's DiscoveryResultDTO and changes its CI maps in place, so the order of these steps
 * matters.
 */
package com.draritra.sw.pattern;

import com.glide.collections.StringMap;
import com.glide.util.GlideProperties;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.HorizontalDiscoveryProbe;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.discovery.HorizontalDiscoveryResult;
import com.draritra.sw.dto.DiscoveryLogNodeDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.horizontal.PayloadWrapper;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.PatternLibraryAttribute;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.SaPatternModel;
import com.draritra.sw.util.GzipUtil;
import com.draritra.sw.util.ISAConstants;
import com.draritra.sw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Class parses the discovery result and builds objects to be sent to the server.
 *
 */
public class HorizontalDiscoveryResultBuilder implements ISAConstants {

    private static DiscoLog fLogger = DiscoLog.getLogger(HorizontalDiscoveryResultBuilder.class);
    private ExecutionContext fContext;
    private DiscoveryResultDTO fPatternResult;
    private HorizontalDiscoveryProbe fHorizontalDiscoveryProbe;

    public HorizontalDiscoveryResultBuilder(HorizontalDiscoveryProbe horizontalDiscoveryProbe, ExecutionContext context) {
        this.fContext = context;
        this.fHorizontalDiscoveryProbe = horizontalDiscoveryProbe;
        // The DTO reference is captured once here; the CI maps inside it are later modified in
        // place by this builder.
        this.fPatternResult = context.getDiscoveryResult();
    }

    /**
     * Applies the cidata fallback to every CI whose class name equals the pattern_cit_id
     * attribute, i.e. the main CI; if no CI matches, nothing changes.
     */
    private void handleHostMap() {
        for(SingleEntryDTO ci : fPatternResult.getHdResultTransformer().getCisAsList()) {
            if(ci.getClassName().equals(fContext.getAttribute("pattern_cit_id"))) {
                handleHostMap(ci.getClassName(), ci.getValues());
            }
        }


    }

    /**
     *     keep only the host sys_id
     * @param hostMap the host record map
     */
    private Map<String, String> keepOnlyTheHostSysID(StringMap hostMap) {
        // A fresh map is built so the result holds at most sys_id; a nil or empty sys_id yields an
        // empty map, which the caller treats as having no host sys_id.
        StringMap hostSysIdMap = new StringMap();
        String sysId = hostMap.get("sys_id");
        if(StringUtil.notNil(sysId)){
            hostSysIdMap.put("sys_id",sysId);
        }
        return hostSysIdMap;
    }

    /**
     * Steps run in a fixed order: status, zipped log, host CI, main-CI check, normalization, class
     * renaming, transform. A missing main CI returns FAILURE early, before any normalization or
     * payload is set.
     */
    public HorizontalDiscoveryResult getDiscoveryResultObjectForServer(){

        OperationStatus status = fPatternResult.getStatus();
        HorizontalDiscoveryResult result = new HorizontalDiscoveryResult();

        result.setStatus(status);
        if (DiscoLog.getDiscoveryLog() != null) {
            DiscoveryLogNodeDTO rootNode = DiscoLog.getDiscoveryLog();
            // The root log node takes the status of the last node, so the top of the log sent to
            // the server reports the final outcome.
            DiscoveryLogNodeStatus lastNodeStatus = rootNode.findLastNode().getStatus();
            rootNode.setStatus(lastNodeStatus);

            String json = JSONUtil.toJSONForDiscoveryLog(DiscoLog.getDiscoveryLog());
            result.setZippedDiscoveryLog(GzipUtil.zipString(json));
        }

        if (fPatternResult.getHdResultTransformer() != null) {

            // Infrastructure patterns get no separate host CI; the main CI is filled from cidata
            // instead.
            if (fPatternResult.getHdResultTransformer().getPatternType() == SaPatternModel.CpatternTypeEnum.Infrastructure) {
                handleHostMap();
            } else {
                StringMap hostMap = fContext.getSystem().getGlideRecordMap();
                if(hostMap != null) {
                    String hostCiType = hostMap.get("sys_class_name");

                    // Defaults to true, so unless configured otherwise the host is sent with only
                    // its sys_id.
                    boolean isKeepOnlySysIDForHost = Config.get().getBooleanProperty(MIDConfigParameter.KEEP_HOST_SYS_ID, true);


                    if(isKeepOnlySysIDForHost) {
                        Map<String, String> onlyHostSysID =keepOnlyTheHostSysID(hostMap);
                        // Example: host map {sys_id: abc, name: h1, sys_class_name: srv} becomes a
                        // host CI of type srv with only {sys_id: abc}; with no sys_id the cidata
                        // fallback runs instead.
                        if(onlyHostSysID.get("sys_id") != null){

                            hostMap = new StringMap(onlyHostSysID);

                            SingleEntryDTO hostCi = new SingleEntryDTO(hostCiType, hostMap);
                            fPatternResult.getHdResultTransformer().setHostCi(hostCi);
                        } else {
                            handleHostMap();
                        }

                    } else {
                        // The full host map is attached only when its class is known; otherwise
                        // the main CI is filled from cidata.
                        if(StringUtil.notNil(hostCiType)) {
                            SingleEntryDTO hostCi = new SingleEntryDTO(hostCiType, hostMap);
                            fPatternResult.getHdResultTransformer().setHostCi(hostCi);
                        }else {
                            handleHostMap();
                        }
                    }
                }
            }

            List<SingleEntryDTO> cis = fPatternResult.getHdResultTransformer().getCisAsList();
            // The main CI is the one whose class name equals pattern_cit_id; this check runs after
            // host handling and before normalization.
            if (!doesMainCiExist(cis)) {
                status = new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.MAIN_CI_DOES_NOT_EXIST));
                result.setStatus(status);
                fLogger.error(ExceptionCode.MAIN_CI_DOES_NOT_EXIST.getMessage());
                return result;
            }

            // Each CI passes its own class name, so normalizeCI changes only the main CI.
            for (SingleEntryDTO ci : cis) {
                normalizeCI(ci.getClassName(), ci.getValues());
            }

            // The pattern_cit_id comparison uses the class name from before setClassName in the
            // same iteration. The main CI's sys_class_name becomes the main CI type. Every CI with
            // a non-empty sys_class_name is renamed to it.
            for (SingleEntryDTO ci : cis) {
                StringMap values = ci.getValues();
                String className = values.get("sys_class_name");
                if (ci.getClassName().equals(fContext.getAttribute("pattern_cit_id"))) {
                    result.getWrapper().getResults().setMainCiType(className);
                }
                if (StringUtil.notNil(className)) {
                    ci.setClassName(className);
                }
            }

            // The main CI type is read before setJsonPayloadObject and written back after it, so
            // the value survives whatever the new payload wrapper carries.
            String realMainCiType = result.getWrapper().getResults().getMainCiType();
            result.setJsonPayloadObject(new PayloadWrapper(fPatternResult.getHdResultTransformer().transform()));
            result.getWrapper().getResults().setMainCiType(realMainCiType);
            result.setStatus(status);
        } else {
            // Without a transformer, a successful status is replaced by FAILED_TO_GENERATE_ITEMS;
            // a status that already failed is kept as is.
            if( status.isSuccessful()){
                result.setStatus(new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.FAILED_TO_GENERATE_ITEMS)));
                fLogger.error(ExceptionCode.FAILED_TO_GENERATE_ITEMS.getMessage());
            }
        }
        return result;
    }

    public String getDiscoveryResultForServer() {


        int maxDiscoveryPayloadSize = Config.get().getIntProperty(MIDConfigParameter.MAX_DISCOVERY_PAYLOAD_SIZE, 5242880);
        int maxAttachmentSize = GlideProperties.getInt("com.glide.attachment.max_get_size", 5242880);
        // The limit is the smaller of the MID payload limit and the attachment get size; both fall
        // back to the same default.
        int maxLength = Math.min(maxDiscoveryPayloadSize, maxAttachmentSize);

        HorizontalDiscoveryResult result = getDiscoveryResultObjectForServer();
        return result.toJson(maxLength);
    }

    /**
     * Linear scan that stops at the first match; an empty list returns false.
     */
    private boolean doesMainCiExist(List<SingleEntryDTO> cis) {
        for (SingleEntryDTO ciDTO : cis) {
            if (ciDTO.getClassName().equals(fContext.getAttribute("pattern_cit_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method normalizes the values coming in from the executors
     *
     * @param mainCiClassName the class name of the main CI
     * @param ciMap           a CI map for the mainCi or a non-main CI
     */
    private StringMap normalizeCI(String mainCiClassName, StringMap ciMap) {
        if (ciMap != null) {
            String patternType = (String) fContext.getAttribute("pattern_cit_id");
            // Only the main CI is normalized; any other map is returned unchanged.
            if (patternType.equals(mainCiClassName)) {
                String classifier = fHorizontalDiscoveryProbe.getParameter("classifier");
                if (StringUtil.notNil(classifier)) {
                    ciMap.put("classifier", classifier);
                }

                // tcp_port may hold several values split with ":";
                // it is replaced only when a single non-empty value remains
                String listenPort = ciMap.get("tcp_port");
                if (StringUtil.notNil(listenPort)) {
                    String[] listenPortArr = listenPort.split(":");
                    List<String> list = new ArrayList<>(Arrays.asList(listenPortArr));
                    // Example: "8080:" splits to ["8080"] because Java's split drops trailing
                    // empty strings, and "::8080" splits to ["", "", "8080"], which becomes
                    // ["8080"] once empty strings are removed. Either way tcp_port becomes "8080",
                    // while "80:443" keeps two values and is left as it was.
                    list.removeAll(Arrays.asList(""));
                    if (list.size() == 1) {
                        ciMap.put("tcp_port", list.get(0));
                    }
                } else if (fContext.getEntryPoint() != null && fContext.getEntryPoint().getPort() != 0) {
                    if (mainCiClassName.equals(patternType)) {
                        ciMap.put("tcp_port", String.valueOf(fContext.getEntryPoint().getPort()));
                    }
                }
            }
        }
        return ciMap;
    }

    /**
     * Matches by exact attribute name and stops at the first match; an empty set gives false.
     */
    private boolean isKeyExistsInAttribute(Set<PatternLibraryAttribute> ciAttributes, String key) {
        boolean result = false;
        for (PatternLibraryAttribute attr : ciAttributes) {
            if (attr.getName().equals(key)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This method is handling the hosts map.
     *
     * @param className - host class name
     * @param ciMap      - contains key, value
     */
    private void handleHostMap(String className, StringMap ciMap) {
        // Fills the CI map from the probe's cidata XML, and does nothing when cidata is nil. Name
        // is taken from cidata only if the map has none. Other fields are copied only when the CI
        // type has that attribute and the map lacks a value, so cidata fills gaps and never
        // overwrites.
        String ciData = fHorizontalDiscoveryProbe.getParameter("cidata");

        Map<String, CIType> ciTypes = fContext.getKnowledgeBase().getCITypes();
        CIType hostCiType = ciTypes.get(className);
        // This attribute set limits which cidata field names, other than name, may be copied into
        // the map.
        Set<PatternLibraryAttribute> ciAttributes = hostCiType.getAllAttributes(fContext.getKnowledgeBase());

        if (StringUtil.notNil(ciData)) {
            Document doc = XMLUtil.parse(ciData);
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            try {
                String ipAddr = ciMap.get("ip_address");
                // An empty ip_address is replaced with the probe's source; this happens only when
                // cidata is present.
                ciMap.put("ip_address", StringUtil.nil(ipAddr) ? fHorizontalDiscoveryProbe.getSource() : ipAddr);
                // Visits every fld element under CIData/data anywhere in the document, in document
                // order.
                XPathExpression expr = xp.compile("//CIData/data/fld");
                NodeList list = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    NamedNodeMap attributes = node.getAttributes();
                    Node nameItem = attributes.getNamedItem("name");
                    // Example: a fld element with name "name" and text web01 sets name to web01
                    // only if the map's name is empty.
                    if (nameItem.getNodeValue().equals("name")) {
                        String hostName = ciMap.get("name");
                        if (StringUtil.nil(hostName) && node.getFirstChild() != null) {
                            ciMap.put("name", node.getFirstChild().getNodeValue());
                        }
                    } else if (StringUtil.notNil(nameItem.getNodeValue()) && isKeyExistsInAttribute(ciAttributes, nameItem.getNodeValue())) {
                        String ciAttributeValue = ciMap.get(nameItem.getNodeValue());
                        // An existing non-empty value is put back unchanged, so only missing
                        // values come from the XML node's text.
                        if (StringUtil.notNil(ciAttributeValue)) {
                            ciMap.put(nameItem.getNodeValue(), ciAttributeValue);
                        } else if (node.getFirstChild() != null) {
                            String nodeValue = node.getFirstChild().getNodeValue();
                            ciMap.put(nameItem.getNodeValue(), nodeValue);
                        }
                    }
                }
            } catch (XPathExpressionException e) {
                fLogger.error("failed to get model id from the probe parameters", e);
            }
        }
    }
}
