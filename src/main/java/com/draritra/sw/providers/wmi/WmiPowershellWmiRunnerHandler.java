/*
 * Runs a batch of WMI class-field reads and registry-value reads against one remote Windows host
 * through a PowerShell session, and turns the answers into one XML result on the probe.
 * handleProbe splits the comma-separated WMI_FetchData parameter and uses the registry regex to
 * send each item into one of two maps keyed "name@path". It then turns each map into adapter calls
 * and builds the XML on a throwaway probe, whose payload string is handed to the real probe. The
 * registry payload helpers reuse an existing child entry for each path segment, so keys with common
 * prefixes nest under the same elements. The session is closed in the finally block whether or not a step fails.
 */
package com.draritra.sw.providers.wmi;

import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.quavonia.mid.probe.AProbe;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.log.DiscoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handler class for WMI powershell probe
 *
 */
public class WmiPowershellWmiRunnerHandler {
    private static final DiscoLog fLogger = DiscoLog.getLogger(WmiPowershellWmiRunnerHandler.class);
    /**
     * Probe that supplies the parameters and receives the final result elements.
     */
    private AProbe fProbe;
    private static final String WMI_FETCHDATA = "WMI_FetchData";
    /**
     * Matches a field that starts with a registry hive, short or long form, followed by a forward
     * slash, e.g. HKLM/SOFTWARE/Microsoft/Version; every other field is taken as a WMI field.
     */
    private static final String REG_REGEX_PATTERN = "^(HKCR|HKCU|HKLM|HKU|HKEY_CLASSES_ROOT|HKEY_CURRENT_USER|HKEY_LOCAL_MACHINE|HKEY_USERS)[\\/].*$";

    public WmiPowershellWmiRunnerHandler(AProbe probe) {
        fProbe = probe;
    }

    /**
     * Returns true when a result was attached to the probe, and also when building the XML failed
     * after the queries ran (that error is only logged). Returns false when WMI_FetchData is
     * empty, when the session is not remote, or when the payload text is empty. Exceptions from
     * the queries themselves are not caught here; they reach the caller after the session is
     * closed.
     */
    public boolean handleProbe() {
        String fields = fProbe.getParameter(WMI_FETCHDATA);
        if (StringUtil.notNil(fields)) {
            String source = fProbe.getParameter("source");
            String credId = fProbe.getParameter("credential_id");
            WMIProviderImpl wmiProvider = new WMIProviderImpl();
            wmiProvider.setHost(source);
            if (StringUtil.notNil(credId)) {
                // Credential affinity is set only when an id is given; otherwise it is left unset
                // on the provider.
                wmiProvider.setCredAffinity(credId);
            }
            WMIProviderPowerShellAdapter adapter = new WMIProviderPowerShellAdapter(wmiProvider, wmiProvider.getTimeout());            
            try {
                adapter.initSession();
                // All parsing and querying happen only for a remote session; a non-remote one
                // falls through to return false.
                if (wmiProvider.getSessionHandler().isRemote()) {
                    String[] wmiFields = fields.split(",");
                    Pattern p = Pattern
                            .compile(REG_REGEX_PATTERN);
                    Map<String, List<String>> regMap = new HashMap<>();
                    Map<String, List<String>> wmiQueryMap = new HashMap<>();
                    // Example: "root\cimv2\Win32_OperatingSystem.Caption,HKLM/SOFTWARE/X/Version"
                    // yields one WMI item and one registry item.
                    for (String field : wmiFields) {
                        Matcher matcher = p.matcher(field);
                        if (matcher.matches()) {
                            parseAndPopulateRegResults(field, regMap);
                        } else {
                            parseAndPopulateWmiResults(field, wmiQueryMap);
                        }
                    }
                    List<CommandResultTable> wmiResults = constractWmiResults(wmiQueryMap, adapter);
                    Map<String, Serializable> regResults = constractRegResults(regMap, adapter);

                    try {
                        // An anonymous probe with an empty probe() serves only as an XML builder
                        // over the same parameters, so the real probe gets no result until a
                        // complete payload string exists.
                        AProbe dummyProbe = new AProbe(fProbe.getParameters()) {
                            @Override
                            public void probe() throws AAutomationException {
                            }
                        };
                        XMLDocument root = new XMLDocument("wmi");
                        dummyProbe.setPayload(root);

                        // Each section is written only when it has data; with neither, the payload
                        // is just the wmi root.
                        if(!wmiResults.isEmpty()) {
                            createPayloadForWmiQueryResults(dummyProbe, wmiResults);
                        }

                        if(!regResults.isEmpty()) {
                            createPayloadFoRegistryResults(dummyProbe, regResults);
                        }

                        String result = dummyProbe.getPayload().toString();
                        if (StringUtil.notNil(result)) {
                            // newResult is called before the processed XML text is turned into
                            // elements on the real probe.
                            fProbe.newResult();
                            fProbe.createElementsFromProcessedData(result);
                            return true;
                        }
                        return false;
                    }
                    catch (Exception e) {
                        fLogger.error("Failed to gather information when using remote flag ", e );
                        // Returns true although nothing was attached, so the caller sees the probe
                        // as handled.
                        return true;
                    }
                }

            } finally {
                // Runs even when initSession or a query throws, and also for a non-remote session.
                wmiProvider.getSessionHandler().closeSession(wmiProvider.getTimeout());
                
            }
        }
        return false;
    }

    /**
     * Issues one WQL SELECT per class and namespace pair. Example: key
     * "Win32_OperatingSystem@root\cimv2" with fields [Caption, Version] runs "Select
     * Caption,Version from Win32_OperatingSystem" in namespace root\cimv2, while key
     * "Win32_BIOS@null" runs with a null namespace. Null results are dropped, and queries run in
     * HashMap order.
     */
    private List<CommandResultTable> constractWmiResults(Map<String, List<String>> wmiQueryMap,
            WMIProviderPowerShellAdapter adapter) {
        List<CommandResultTable> wmiResults = new ArrayList<>();
        for (String tableKey : wmiQueryMap.keySet()) {
            String fieldValues = String.join(",", wmiQueryMap.get(tableKey));
            String[] queryParts = tableKey.split("@");
            String query = "Select " + fieldValues + " from " + queryParts[0];
            String nameSpace = null;
            if(!queryParts[1].equals("null")) {
                nameSpace = "\\" + queryParts[1];
            }
            CommandResultTable queryResult = adapter.executeQueryAndParseResult(nameSpace, query);
            if (queryResult != null) { wmiResults.add(queryResult); }
        }
        return wmiResults;
    }
    /**
     * Reads all requested values of each registry key in one adapter call, using the map built by
     * parseAndPopulateRegResults. Example: "HKLM@SOFTWARE\Microsoft" with [Version] is stored
     * under "HKLM\SOFTWARE\Microsoft\Version". With two or more names, no value name is appended
     * and the key is "HKLM\SOFTWARE\Microsoft".
     */
    private Map<String, Serializable> constractRegResults(Map<String, List<String>> regMap,
            WMIProviderPowerShellAdapter adapter) {
        Map<String, Serializable> regResults = new HashMap<>();
        for (String tableKey : regMap.keySet()) {
            List<String> fields = regMap.get(tableKey);
            String[] regParts = tableKey.split("@");
            String[] fieldArr = new String[fields.size()];
            fieldArr = fields.toArray(fieldArr);
            // Turns any forward slashes into backslashes; paths built by
            // parseAndPopulateRegResults already use backslashes.
            String key = regParts[1].replace("/", "\\");
            Serializable regResult = adapter.getRegistryValue(false, regParts[0], key, fieldArr, null, false);
            if (regResult != null) {
                String fixedKey = tableKey.replace("@", "\\");
                if (fieldArr.length == 1) {
                    fixedKey = fixedKey + "\\" + fieldArr[0];
                }
                regResults.put(fixedKey, regResult);
            }
        }
        return regResults;
    }

    /**
     * Groups a registry field by hive and key path. Example: "HKLM/SOFTWARE/Microsoft/Version"
     * gives hive HKLM, path "SOFTWARE\Microsoft" and value name Version, added to the list under
     * "HKLM@SOFTWARE\Microsoft". A repeated field adds the same name twice.
     */
    private void parseAndPopulateRegResults(String field, Map<String, List<String>> regMap) {
        String[] registryParts = field.split("/");
        String baseKey = registryParts[0];
        String reqField = registryParts[registryParts.length - 1];
        String[] pathArray = Arrays.copyOfRange(registryParts, 1, registryParts.length - 1);
        String key = String.join("\\", pathArray);
        String regKey = baseKey + "@" + key;
        List<String> regKeyFields = regMap.get(regKey);
        if (regKeyFields == null) {
            regKeyFields = new ArrayList<>();
        }
        regKeyFields.add(reqField);
        regMap.put(regKey, regKeyFields);
    }

    /**
     * Groups a WMI field by class and namespace: the last backslash segment is "Class.Field" and
     * the segments before it form the namespace. Example:
     * "root\cimv2\Win32_OperatingSystem.Caption" adds Caption under
     * "Win32_OperatingSystem@root\cimv2". A field with no namespace gets the text "null" as its
     * namespace part. The last segment must contain a dot, or reading tableParts[1] throws.
     */
    private void parseAndPopulateWmiResults(String field, Map<String, List<String>> wmiQueryMap) {
        String[] namespaceParts = field.split("\\\\");
        String fixedNamepsace = "";
        for (int i = 0; i < namespaceParts.length - 1; i++) {
            fixedNamepsace += namespaceParts[i] + "\\";
        }
        // Drops the separator appended after the last namespace segment.
        if (fixedNamepsace.endsWith("\\")) {
            fixedNamepsace = fixedNamepsace.substring(0, fixedNamepsace.length() - 1);
        }
        String table = namespaceParts[namespaceParts.length - 1];
        String[] tableParts = table.split("\\.");
        String tableName = tableParts[0];
        String fieldName = tableParts[1];
        if (StringUtil.nil(fixedNamepsace)) {
            fixedNamepsace = "null";
        }
        List<String> tableFields = wmiQueryMap.get(tableName + "@" + fixedNamepsace);
        if (tableFields == null) {
            tableFields = new ArrayList<>();
        }
        tableFields.add(fieldName);
        wmiQueryMap.put(tableName + "@" + fixedNamepsace, tableFields);
    }

    /**
     * Writes one element per result row, named by the row's internal_classname value, with one
     * child per other field holding that value's text. Example: a Win32_BIOS row with SerialNumber
     * gives a Win32_BIOS element holding a SerialNumber element, under the current element.
     */
    private void createPayloadForWmiQueryResults(AProbe dummyProbe, List<CommandResultTable> wmiResults) {
        Element resultElement = dummyProbe.getCurrentElement();
        for(CommandResultTable table: wmiResults) {
            for(ObjectReference row: table.getRows()) {
                Serializable tableName = row.getFieldValue("internal_classname");
                Element tableElement = dummyProbe.createElement(tableName.toString());
                resultElement.appendChild(tableElement);
                for(String key: row.getFields().keySet()) {
                    if(!key.equals("internal_classname")) {
                        Element subElem = dummyProbe.createElement(key);
                        subElem.setTextContent(row.getFieldValue(key).toString());
                        tableElement.appendChild(subElem);
                    }
                }
            }
        }

    }

    /**
     * Writes every registry result under one Registry element, as nested entry elements with one
     * key attribute per path segment.
     */
    private void createPayloadFoRegistryResults(AProbe dummyProbe, Map<String, Serializable> regResults) {
        Element resultElement = dummyProbe.getCurrentElement();
        Element registryElem = dummyProbe.createElement("Registry");
        resultElement.appendChild(registryElem);
        // buildKeyElement looks up each segment among the children of the current element, so
        // shared prefixes under the same parent are reused.
        NodeList elementList = registryElem.getElementsByTagName("entry");
        for(String regKey: regResults.keySet()) {
            Serializable value = regResults.get(regKey);
            // A key with a wildcard is expanded from its table result. Each row's PSPath, split on
            // "::", gives a concrete key such as HKEY_LOCAL_MACHINE\SOFTWARE\X. The set merges
            // duplicates, and each key receives only the rows whose PSPath gives that key. A wildcard key whose
            // value is a String writes nothing.
            if(regKey.contains("*")) {
                Set<String> keys = new HashSet<>();
                if (value instanceof CommandResultTable) {
                    CommandResultTable table = ((CommandResultTable) value);
                    for(ObjectReference row: table.getRows()) {
                        Serializable fieldValue = row.getFieldValue("PSPath");
                        if(fieldValue != null) {
                            String fieldStr = fieldValue.toString();
                            String[] fieldParts = fieldStr.split("::");
                            String updatedRegKey = fieldParts[1];
                            keys.add(updatedRegKey);
                        }
                    }
                    for(String key: keys) {
                        Element buildElem = buildKeyElement(dummyProbe, registryElem, elementList, key);
                        for(ObjectReference row: table.getRows()) {
                            Serializable rowPath = row.getFieldValue("PSPath");
                            if(rowPath != null && key.equals(rowPath.toString().split("::")[1])) {
                                buildRowElement(dummyProbe, buildElem, row);
                            }
                        }
                    }
                }

            }
            else {
                Element buildElem = buildKeyElement(dummyProbe, registryElem, elementList, regKey);
                buildValueElement(dummyProbe, buildElem, value);
            }
        }
    }

    /**
     * A String result becomes one value child. A table result becomes one entry with a value child
     * per row field, skipping fields whose names start, ignoring case, with PSPath, PSParentPath,
     * PSChildName, PSProvider or sm_. Other value types write nothing.
     */
    private void buildValueElement(AProbe dummyProbe, Element buildElem, Serializable value) {
        if(value instanceof String) {
            Element valueEntry = dummyProbe.createElement("value");
            buildElem.appendChild(valueEntry);
            valueEntry.setTextContent(value.toString());
        }
        else if (value instanceof CommandResultTable) {
            CommandResultTable table = (CommandResultTable) value;
            for (ObjectReference row : table.getRows()) {
                buildRowElement(dummyProbe, buildElem, row);
            }
        }
    }

    private void buildRowElement(AProbe dummyProbe, Element buildElem, ObjectReference row) {
        for (String fieldKey : row.getFields().keySet()) {
            if (!fieldKey.toLowerCase().startsWith("PSPath".toLowerCase()) &&
                    !fieldKey.toLowerCase().startsWith("PSParentPath".toLowerCase()) &&
                    !fieldKey.toLowerCase().startsWith("PSChildName".toLowerCase()) &&
                    !fieldKey.toLowerCase().startsWith("PSProvider".toLowerCase()) &&
                    !fieldKey.toLowerCase().startsWith("sm_")) {
                Serializable fieldValue = row.getFields().get(fieldKey);
                Element newEntry = dummyProbe.createElement("entry");
                newEntry.setAttribute("key", fieldKey);
                buildElem.appendChild(newEntry);
                Element valueEntry = dummyProbe.createElement("value");
                newEntry.appendChild(valueEntry);
                valueEntry.setTextContent(fieldValue.toString());
            }
        }
    }

    /**
     * Walks the backslash-separated segments and returns the deepest entry, creating any that are
     * missing. Example: "HKLM\SOFTWARE\A" then "HKLM\SOFTWARE\B" create HKLM and SOFTWARE once,
     * with A and B side by side under SOFTWARE.
     */
    private Element buildKeyElement(AProbe dummyProbe, Element registryElem, NodeList elementList, String regKey) {
        String[] keyParts = regKey.split("\\\\");
        Element buildElem = registryElem;
        for(String key: keyParts){
            Element elem = getElementsByAttributeValue(buildElem.getChildNodes(), key);
            if(elem == null) {
                Element newEntry = dummyProbe.createElement("entry");
                newEntry.setAttribute("key", key);
                buildElem.appendChild(newEntry);
                buildElem = newEntry;
            }
            else {
                buildElem = elem;
            }
        }
        return buildElem;
    }



        /**
         * Linear scan that returns the first element whose key attribute equals the value, or
         * null. Under DOM rules an element without the attribute yields an empty string, so it
         * never matches a non-empty segment.
         */
        public Element getElementsByAttributeValue(NodeList elementList, String value){
            for(int i = 0; i < elementList.getLength(); i++){
                Element elem = (Element) elementList.item(i);
                String attributeValue = elem.getAttribute("key");
                if(attributeValue.equals(value)){
                    return elem;
                }
            }
           return null;
        }



}
