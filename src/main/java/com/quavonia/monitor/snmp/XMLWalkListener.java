/*
 * Turns each variable binding from an SNMP walk into a node of one DOM document whose element path
 * follows the dotted name of the OID. addWalkResult filters each binding and passes the survivors
 * to addWalkResultNew, which walks or creates one element per name component. OIDs that match a
 * prefix in tableOids are stored as row and column elements, and all other OIDs are stored as text
 * on a leaf element. The filter mode, the passthrough indices and the community index settings are
 * kept across calls, so a caller can record matching indices on one walk and then keep only those
 * indices on later walks.
 */
package com.quavonia.monitor.snmp;

import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.snmp.OID;
import com.quavonia.mid.probe.snmp.OIDChild;
import com.quavonia.mid.probe.snmp.OIDPrefixTree;
import com.quavonia.mid.probe.snmp.api.SnmpPdu;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/*
 * Listens on a SNMP walk and generates an XML document that contains the results of the walk.
 */

public class XMLWalkListener implements IWalkListener {
    static private final Logger fLogger = LoggerFactory.getLogger(XMLWalkListener.class);
    /**
     * MODE_NORMAL keeps every binding, MODE_LISTENING_FILTERING records the indices whose value
     * passes fFilter, and MODE_FILTERING keeps only indices recorded earlier.
     */
    static private final int MODE_NORMAL = 0;
    static private final int MODE_LISTENING_FILTERING = 1;
    static private final int MODE_FILTERING = 2;
    static private final String OID = "oid";
    static private final String TYPE = "type";
    static private final String IP = "ip";
    static private final String HOST = "host";
    static private final String INDEX = "index";
    static private final String INSTANCE = "instance";
    static private final String SNMP = "snmp";
    private int fOidCount;
    private int fWalkCount;
    private Document fDocument;
    private SNMPWalk fWalker;
    /**
     * Set for each binding by addWalkResultNew and read by createTableColumnValue and obtainRow; 0
     * means the OID matched no table prefix.
     */
    private int fTableOffset;
    private boolean fQuiet;
    private int fFilterMode;
    private OIDChild fFilter;
    private ArrayList fPassthroughIndices; // list of device-side indices to pass through
    /**
     * Written as the index attribute on the element reached at fCommunityIndexOID, so results for
     * different index values sit side by side under that element's parent.
     */
    private int fCommunityIndex;
    private OID fCommunityIndexOID;
    private OIDPrefixTree tableOids;


    /**
     * init runs before tableOids is assigned, and init never touches tableOids, so a later call to
     * init keeps the same table prefixes.
     */
    public XMLWalkListener(OIDPrefixTree tableOids) {
        init();
        this.tableOids = tableOids;
    }

    /**
     * Starts a fresh document and counters but leaves fCommunityIndexOID, fQuiet and tableOids as
     * they were.
     */
    public void init() {
        fDocument = XMLUtil.newDocument(SNMP);
        fPassthroughIndices = new ArrayList();
        fFilterMode = MODE_NORMAL;
        fFilter = null;
        fCommunityIndex = 0;
        fOidCount = 0;
        fWalkCount = 0;

    }

    @Override
    public void addWalkResult(SNMPWalk walker, SnmpPdu.VarBind vb) {
        // Stored before shouldInclude runs, because the filter reads the walk's start OID from it.
        fWalker = walker;

        if (shouldInclude(vb)) {
            fWalkCount++;

            // Renames the walking thread only on the first kept binding, so later bindings keep
            // that name.
            if (fWalkCount == 1) {
                Thread.currentThread().setName("SNMPWalker " + walker.getHost());
            }

            if (!fQuiet && fWalkCount == 1) {
                fLogger.info("Starting walk, got first oid");
            } else if (!fQuiet && (fWalkCount % 500) == 0) {
                fLogger.debug("Loaded " + Integer.toString(fWalkCount) + " oids");
            }
            addWalkResultNew(vb);
        }
    }

    private boolean shouldInclude(SnmpPdu.VarBind vb) {
        if (fFilterMode == MODE_NORMAL)
            return true;

        String name = vb.getName().toNumericString();
        String value = vb.getValue();
        String startOID = fWalker.getStartOid();

        // Bindings outside the start OID's subtree are always dropped while filtering is on.
        if (name.indexOf(startOID) != 0) {
            return false;
        }

        // The index is the part of the name after the start OID and its dot: start
        // 1.3.6.1.2.1.2.2.1.2 with name 1.3.6.1.2.1.2.2.1.2.5 gives index "5".
        String index = name.substring(startOID.length() + 1);

        // Listening adds the index before the membership check, so a value that passes the filter
        // is kept in the same call.
        if (fFilterMode == MODE_LISTENING_FILTERING && fFilter.test(value)) {
            fPassthroughIndices.add(index);
        }

        return (fPassthroughIndices.contains(index));
    }

    /**
     * Counts every binding that reaches this method, including ones later dropped as duplicates or
     * lost to a naming error.
     */
    public void addWalkResultNew(SnmpPdu.VarBind vb) {
        OID oid;
        int traverseLength;
        LevelInfo li;

        fOidCount++;
        String value = vb.getValue();
        String name = vb.getName().toNameString();
        String type = vb.getType().toString();

        li = new LevelInfo();
        li.names = name.split("\\.");

        oid = vb.getName();
        li.idents = oid.getNumericIDs();					// example [1,3,6,1,4,1]
        fTableOffset = tableOids.findPrefixPos(li.idents);	// if 0, simple leaf; otherwise table column
        // A leaf walks all name components except the last one, so for system.sysDescr.0 the text
        // goes on sysDescr. A table walks only fTableOffset components.
        traverseLength = (li.names.length - 1);

        if (fTableOffset > 0) {
            traverseLength = fTableOffset;
        }

        try {
            li.current = fDocument.getDocumentElement();
            for (li.index = 0; li.index < traverseLength; li.index++) {
                getNextElement(li);
            }

            if (fTableOffset == 0) {
                createSimpleLeafValue(value, li, type);
            } else {
                createTableColumnValue(value, li, type);
            }

        } catch (Exception e) {
            logTraversalProblem(name, li, e);
        }
    }

    /**
     * The first value seen for a column in a row wins, and later bindings with the same column
     * name in that row are ignored.
     */
    private void createTableColumnValue(String value, LevelInfo li, String type) {
        obtainRow(li);
        // The component at fTableOffset never becomes an element; fTableOffset + 1 names the row
        // and fTableOffset + 2 names the column.
        String columnName = cleanXMLName(li.names[fTableOffset + 2]);
        NodeList nl = li.current.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeName().equals(columnName)) {
                return;
            }
        }

        Element x = XMLUtil.createTextElement(fDocument, columnName, value);
        x.setAttribute(TYPE, type);
        li.current.appendChild(x);
    }

    private void createSimpleLeafValue(String value, LevelInfo li, String type) {
        // A value is added only to an element that has no children, so it is dropped if the
        // element already holds text or child elements.
        if (li.current.hasChildNodes()) {
            // Don't allow duplicate OID values!
            return;
        }
        Text t = fDocument.createTextNode(value);
        li.current.appendChild(t);
        li.current.setAttribute(TYPE, type);
    }

    private void getNextElement(LevelInfo li) {
        OID curOID;

        li.ename = cleanXMLName(li.names[li.index]);
        // This is the OID prefix up to and including the current component, and it is compared
        // with fCommunityIndexOID.
        curOID = new OID(li.idents, (li.index + 1));

        // The index element is used only at the exact depth where the prefix equals
        // fCommunityIndexOID.
        if (fCommunityIndexOID != null && fCommunityIndexOID.size() - 1 == li.index && fCommunityIndexOID.equals(curOID)) {
            obtainIndexElement(li);
        } else {
            obtainNormalElement(li);
        }
    }

    private void obtainNormalElement(LevelInfo li) {
        Element nn;

        // The IllegalArgumentException thrown here is caught in addWalkResultNew and logged by
        // logTraversalProblem.
        if (!XMLUtil.isValidName(li.ename))
            throw new IllegalArgumentException("Invalid XML Element Name: " + li.ename);

        // The first child with this tag is reused, so repeated bindings share one path and each
        // new element records its OID prefix once.
        nn = XMLUtil.getChildByTagName(li.current, (li.ename));
        if (nn == null) {
            nn = fDocument.createElement(li.ename);
            nn.setAttribute(OID, (new OID(li.idents, (li.index + 1))).toNumericString());
            li.current.appendChild(nn);
        }
        li.current = nn;
    }

    /**
     * Cursor for one binding's traversal: names and idents hold the name split into components,
     * index is the current depth, and current is the element reached so far.
     */
    private static class LevelInfo {
        String ename = null;
        Element current = null;
        int[] idents = null;
        int index = 0;
        String names[] = null;
        String columnName = null;
    }

    private String cleanXMLName(String xmlName) {
        String result = xmlName;
        try {
            // Purely numeric components become "unk_" plus the parsed number, so "5" becomes unk_5
            // and "007" becomes unk_7, because an XML name cannot start with a digit.
            long num = Long.parseLong(result);
            result = "unk_" + num;
        } catch (Exception e) {
            // Not a Long number
        }
        result = XMLUtil.cleanElementName(result);
        return result;
    }

    private void logTraversalProblem(String name, LevelInfo li,
            Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append("XML Name problem!\n");
        sb.append("   ename character codes:\n");
        // Writes each character of the last element name as hex, so characters that made the name
        // invalid show up in the debug log.
        for (int i = 0; i < li.ename.length(); i++) {
            sb.append("      ");
            sb.append(Integer.toHexString((int) li.ename.charAt(i)));
            sb.append("\n");
        }
        sb.append("   Name: " + name + "\n");
        sb.append("   columnName: " + li.columnName + "\n");
        sb.append("   " + e.toString());
        sb.append("\n");
        StackTraceElement stes[] = e.getStackTrace();
        for (int i = 0; i < stes.length; i++) {
            sb.append("   ");
            sb.append(stes[i].toString());
            sb.append("\n");
        }
        fLogger.debug(sb.toString());
    }

    private void obtainIndexElement(LevelInfo li) {
        ArrayList kids = XMLUtil.getChildrenByTagName(li.current, li.ename);
        Element kid = null;
        boolean found = false;
        int i = 0;

        // Searches for a sibling with the same tag whose index attribute equals fCommunityIndex.
        while (!found && (i < kids.size())) {
            kid = (Element) kids.get(i);
            // A same-named sibling without a numeric index attribute makes parseInt throw, and
            // addWalkResultNew catches and logs that.
            int index = Integer.parseInt(kid.getAttribute(INDEX));
            found = (index == fCommunityIndex);
            i++;
        }

        if (!found) {
            kid = fDocument.createElement(li.ename);
            kid.setAttribute(INDEX, Integer.toString(fCommunityIndex));
            li.current.appendChild(kid);
        }

        li.current = kid;
    }

    private void obtainRow(LevelInfo li) {
        String rowName = li.names[fTableOffset + 1];
        String itemName = "";
        // Instance components are joined with a leading dot, so names …ifEntry.ifDescr.3 with
        // ifEntry at fTableOffset + 1 give row ifEntry, column ifDescr and instance ".3".
        for (int n = fTableOffset + 3; n < li.names.length; n++) {
            itemName += ".";
            itemName += li.names[n];
        }
        ArrayList nodes = XMLUtil.getChildrenByTagName(li.current, rowName);
        Element x = null;
        for (int n = 0; n < nodes.size(); n++) {
            Element nn = (Element) nodes.get(n);
            // Rows are matched by tag and instance together, so every column of instance ".3"
            // lands in one row element.
            if (itemName.equals(nn.getAttribute(INSTANCE))) {
                x = nn;
                break;
            }
        }
        if (x == null) {
            x = fDocument.createElement(rowName);
            x.setAttribute(INSTANCE, itemName);
            li.current.appendChild(x);
        }
        li.current = x;
    }

    public Document getDocument() {
        return fDocument;
    }

    public void setHost(String host) {
        Element e = fDocument.getDocumentElement();
        e.setAttribute(HOST, host);
        try {
            // The IP attribute needs a DNS lookup; if the host can't be resolved, only the host
            // attribute is set.
            InetAddress ina = InetAddress.getByName(host);
            String ip = ina.getHostAddress();
            e.setAttribute(IP, ip);
        } catch (UnknownHostException e1) {
            // Do nothing, not critical
        }
    }

    public ArrayList getPassthroughIndices() {
        return fPassthroughIndices;
    }

    /**
     * Clearing the list here is the only place the recorded indices are discarded; filterListen
     * and filter keep them.
     */
    public void filterNormal() {
        fFilterMode = MODE_NORMAL;
        fFilter = null;
        fPassthroughIndices.clear();
    }

    /**
     * Indices recorded in this mode build up across walks until filterNormal clears them.
     */
    public void filterListen(OIDChild filter) {
        fFilterMode = MODE_LISTENING_FILTERING;
        fFilter = filter;
    }

    /**
     * Keeps only indices already recorded, so filterListen must run on an earlier walk or nothing
     * passes.
     */
    public void filter() {
        fFilterMode = MODE_FILTERING;
        fFilter = null;
    }

    public int getCommunityIndex() {
        return fCommunityIndex;
    }

    public void setCommunityIndex(int communityIndex) {
        fCommunityIndex = communityIndex;
    }

    public OID getCommunityIndexOID() {
        return fCommunityIndexOID;
    }

    public void setCommunityIndexOID(OID communityIndexOID) {
        fCommunityIndexOID = communityIndexOID;
    }

    public int getOidCount() {
        return fOidCount;
    }

    public void setOidCount(int count) {
        fOidCount = count;
    }

    public void setQuiet(boolean quiet) {
        fQuiet = quiet;
    }

}
