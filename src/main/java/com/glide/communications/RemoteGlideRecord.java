/*
 * A record cursor over one instance table, spoken through the table's SOAP processor at
 * <url><table>.do?SOAP (basic auth, proxy, headers and cookies from its factory). Operations:
 * getRecords (parameters __encoded_query, __limit; one <getRecordsResult> element per row), get
 * (sys_id; fields in <getResponse>), insert (fields; <sys_id> in <insertResponse>), update (sys_id
 * and the changed fields) and deleteRecord (sys_id). Conditions are kept as an encoded query:
 * terms joined by "^", "^OR" for an OR with the previous term, operators "=", ">=", "IN" and the
 * like, "=NULL" for an empty value, and "ORDERBY"/"ORDERBYDESC" terms. A table ACL getter, when
 * set, can refuse an operation before it is sent.
 */
package com.glide.communications;

import com.glide.util.IGlideRecord;
import com.glide.util.IQueryCondition;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.httpclient.HttpState;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoteGlideRecord implements IGlideRecord {
	private static final Logger fLogger = LoggerFactory.getLogger(RemoteGlideRecord.class);

	private final String fURL;
	private final String fTableName;
	private RemoteGlideRecordFactory fFactory;
	private ISOAPACLGetter fACLGetter;
	private boolean fShowQueries;

	private final List<String> fTerms = new ArrayList<String>();
	private int fLimit = -1;
	private boolean fSystem;

	private List<Map<String, String>> fRows = new ArrayList<Map<String, String>>();
	private int fRow = -1;
	private Map<String, String> fCurrent = new LinkedHashMap<String, String>();
	private final Map<String, String> fChanged = new LinkedHashMap<String, String>();

	private boolean fValidQuery = true;
	private Boolean fValidTable;
	private int fError;
	private String fLastErrorMessage;
	private long fOperationByteCount;
	private long fOperationTime;

	public RemoteGlideRecord(String url, String tableName) {
		fURL = url;
		fTableName = tableName;
		fFactory = RemoteGlideRecordFactory.getDefault();
		if (fFactory != null)
			fShowQueries = fFactory.isShowQueries();
	}

	void setFactory(RemoteGlideRecordFactory factory) {
		fFactory = factory;
		fShowQueries = factory.isShowQueries();
	}

	public void setACLGetter(ISOAPACLGetter getter) {
		fACLGetter = getter;
	}

	public void setShowQueries(boolean show) {
		fShowQueries = show;
	}

	public HttpState getHttpState() {
		return fFactory == null ? null : fFactory.getHttpState();
	}

	public String getTableName() {
		return fTableName;
	}

	// ---------------------------------------------------------------- conditions

	/** One term of the encoded query; an OR condition is added right after it. */
	private class Condition implements IQueryCondition {
		private int fIndex;
		private String fLast;

		Condition(String term) {
			fTerms.add(term);
			fIndex = fTerms.size() - 1;
			fLast = term;
		}

		public IQueryCondition addOrCondition(String name, Object value) {
			return addOrCondition(name, "=", value);
		}

		public IQueryCondition addOrCondition(String name, String operator, Object value) {
			while (fIndex < fTerms.size() - 1 && fTerms.get(fIndex) != fLast)
				fIndex++;
			String t = "OR" + term(name, operator, value);
			fTerms.add(++fIndex, t);
			fLast = t;
			return this;
		}
	}

	private static String term(String name, String operator, Object value) {
		String op = operator == null ? "=" : operator.trim();
		if (value == null)
			return name + ("=".equals(op) ? "=NULL" : op + "NULL");
		return name + op + String.valueOf(value);
	}

	public IQueryCondition addQuery(String name, Object value) {
		return new Condition(term(name, "=", value));
	}

	public IQueryCondition addQuery(String name, String operator, Object value) {
		return new Condition(term(name, operator, value));
	}

	public void addEncodedQuery(String query) {
		if (query != null && query.length() > 0)
			fTerms.add(query);
	}

	public void addQueryString(String query) {
		addEncodedQuery(query);
	}

	public void orderBy(String name) {
		fTerms.add("ORDERBY" + name);
	}

	public void orderByDesc(String name) {
		fTerms.add("ORDERBYDESC" + name);
	}

	public void setLimit(int limit) {
		fLimit = limit;
	}

	public void setSystem(boolean system) {
		fSystem = system;
	}

	public String getEncodedQuery() {
		StringBuilder sb = new StringBuilder();
		for (String t : fTerms) {
			if (sb.length() > 0)
				sb.append('^');
			sb.append(t);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- operations

	/** Clears conditions, rows and values, ready to build a new record or a new query. */
	public void initialize() {
		fTerms.clear();
		fLimit = -1;
		fRows = new ArrayList<Map<String, String>>();
		fRow = -1;
		fCurrent = new LinkedHashMap<String, String>();
		fChanged.clear();
	}

	public boolean query() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String q = getEncodedQuery();
		if (q.length() > 0)
			params.put("__encoded_query", q);
		if (fLimit >= 0)
			params.put("__limit", String.valueOf(fLimit));
		if (fShowQueries)
			fLogger.info("Query %s: %s", fTableName, q);
		Document doc = call("getRecords", params, null);
		fRows = new ArrayList<Map<String, String>>();
		fRow = -1;
		fValidQuery = doc != null;
		if (doc == null)
			return false;
		for (Element e : elements(doc.getDocumentElement(), "getRecordsResult"))
			fRows.add(childValues(e));
		return true;
	}

	public boolean get(String sysId) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("sys_id", sysId);
		Document doc = call("get", params, null);
		fRows = new ArrayList<Map<String, String>>();
		fRow = -1;
		fValidQuery = doc != null;
		if (doc == null)
			return false;
		List<Element> found = elements(doc.getDocumentElement(), "getResponse");
		if (found.isEmpty())
			return false;
		Map<String, String> row = childValues(found.get(0));
		if (row.get("sys_id") == null || row.get("sys_id").length() == 0)
			return false;
		fRows.add(row);
		return next();
	}

	public boolean get(String name, Object value) {
		initialize();
		addQuery(name, value);
		setLimit(1);
		return query() && next();
	}

	public String insert() {
		Map<String, String> params = new LinkedHashMap<String, String>(fCurrent);
		params.putAll(fChanged);
		Document doc = call("insert", params, "create");
		String sysId = doc == null ? null : firstText(doc, "sys_id");
		if (sysId == null || sysId.length() == 0) {
			if (doc != null)
				setError(-1, "insert into " + fTableName + " returned no sys_id");
			return null;
		}
		fCurrent.putAll(fChanged);
		fCurrent.put("sys_id", sysId);
		fChanged.clear();
		return sysId;
	}

	public boolean update() {
		String sysId = getValue("sys_id");
		if (sysId == null || sysId.length() == 0) {
			setError(-1, "update on " + fTableName + " without a current record");
			return false;
		}
		Map<String, String> params = new LinkedHashMap<String, String>(fChanged);
		params.put("sys_id", sysId);
		if (call("update", params, "write") == null)
			return false;
		fCurrent.putAll(fChanged);
		fChanged.clear();
		return true;
	}

	public boolean delete() {
		String sysId = getValue("sys_id");
		if (sysId == null || sysId.length() == 0) {
			setError(-1, "delete on " + fTableName + " without a current record");
			return false;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("sys_id", sysId);
		return call("deleteRecord", params, "delete") != null;
	}

	/** Whether the table exists and can be read: one getRecords call with a limit of 1, cached. */
	public boolean isValid() {
		if (fValidTable == null) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("__limit", "1");
			fValidTable = call("getRecords", params, null) != null;
		}
		return fValidTable;
	}

	public boolean isValidQuery() {
		return fValidQuery;
	}

	public boolean isValidRecord() {
		String id = fCurrent.get("sys_id");
		return id != null && id.length() > 0;
	}

	// ---------------------------------------------------------------- cursor and values

	public boolean hasNext() {
		return fRow + 1 < fRows.size();
	}

	public boolean next() {
		if (!hasNext())
			return false;
		setRowNumber(fRow + 1);
		return true;
	}

	public void setRowNumber(int row) {
		fRow = row;
		fChanged.clear();
		fCurrent = row >= 0 && row < fRows.size() ? new LinkedHashMap<String, String>(fRows.get(row))
				: new LinkedHashMap<String, String>();
	}

	public int getRowCount() {
		return fRows.size();
	}

	public String getValue(String name) {
		String v = fChanged.get(name);
		return v != null ? v : fCurrent.get(name);
	}

	public String getDisplayValue(String name) {
		return getValue(name);
	}

	public boolean getBooleanValue(String name) {
		String v = getValue(name);
		return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
	}

	public int getIntValue(String name) {
		try {
			return Integer.parseInt(getValue(name).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public boolean setValue(String name, Object value) {
		fChanged.put(name, value == null ? "" : String.valueOf(value));
		return true;
	}

	public void setNewGuid(String guid) {
		setValue("sys_id", guid);
	}

	/** Starts a new record holding the given field values. */
	public void fromMap(Map<String, String> values) {
		initialize();
		fChanged.putAll(values);
	}

	/** Starts a new record holding the child elements of the document's root element. */
	public void fromXMLDocument(Document doc) {
		initialize();
		if (doc != null)
			fChanged.putAll(childValues(doc.getDocumentElement()));
	}

	/** Drops the rows kept from the last query. */
	public void closeRecordStreamReader() {
		fRows = new ArrayList<Map<String, String>>();
		fRow = -1;
	}

	// ---------------------------------------------------------------- errors and metrics

	public int getError() {
		return fError;
	}

	public String getLastErrorMessage() {
		return fLastErrorMessage;
	}

	public long getOperationByteCount() {
		return fOperationByteCount;
	}

	public long getOperationTime() {
		return fOperationTime;
	}

	private void setError(int code, String message) {
		fError = code;
		fLastErrorMessage = message;
		if (code != 0)
			fLogger.warn("%s: %s", fTableName, message);
	}

	// ---------------------------------------------------------------- transport

	/**
	 * Sends one operation and returns the response document, or null on a refused ACL, transport
	 * error, non-200 status or SOAP fault (all recorded as the error).
	 */
	private Document call(String operation, Map<String, String> params, String aclRight) {
		fError = 0;
		fLastErrorMessage = null;
		fOperationByteCount = 0;
		fOperationTime = 0;
		if (aclRight != null && !allowed(aclRight)) {
			setError(-1, "SOAP ACL does not allow " + operation + " on table " + fTableName);
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<SOAP-ENV:Body><").append(operation).append('>');
		for (Map.Entry<String, String> p : params.entrySet()) {
			sb.append('<').append(p.getKey()).append('>');
			sb.append(StringEscapeUtils.escapeXml10(p.getValue() == null ? "" : p.getValue()));
			sb.append("</").append(p.getKey()).append('>');
		}
		sb.append("</").append(operation).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");

		InternalSoapClient client = new InternalSoapClient(fURL + fTableName + ".do?SOAP");
		if (fFactory != null)
			fFactory.configure(client);
		long start = System.currentTimeMillis();
		int status = client.postRequest(sb.toString());
		fOperationTime = System.currentTimeMillis() - start;
		String response = client.getResponseXML();
		fOperationByteCount = sb.length() + (response == null ? 0 : response.length());
		if (status != 200) {
			setError(status == 0 ? -1 : status, operation + " on " + fTableName + " failed: "
					+ (status == 0 ? client.getErrorMessage() : "HTTP " + status));
			return null;
		}
		Document doc = client.getResponseDocument();
		if (doc == null) {
			setError(-1, operation + " on " + fTableName + " returned no XML");
			return null;
		}
		if (!elements(doc.getDocumentElement(), "Fault").isEmpty()) {
			String fault = firstText(doc, "faultstring");
			setError(-1, operation + " on " + fTableName + " failed: " + (fault == null ? "SOAP fault" : fault));
			return null;
		}
		return doc;
	}

	private boolean allowed(String right) {
		if (fACLGetter == null)
			return true;
		SOAP_TableACLs acl = fACLGetter.getTableACLs(fTableName);
		if (acl == null)
			return false;
		if ("create".equals(right))
			return acl.canCreate();
		if ("write".equals(right))
			return acl.canWrite();
		return acl.canDelete();
	}

	private static String localName(Node n) {
		String name = n.getNodeName();
		int i = name.indexOf(':');
		return i < 0 ? name : name.substring(i + 1);
	}

	/** All elements below root (inclusive) with the given name, ignoring any prefix. */
	private static List<Element> elements(Element root, String name) {
		List<Element> result = new ArrayList<Element>();
		if (root == null)
			return result;
		if (name.equals(localName(root)))
			result.add(root);
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (name.equals(localName(all.item(i))))
				result.add((Element) all.item(i));
		return result;
	}

	private static String firstText(Document doc, String name) {
		List<Element> found = elements(doc.getDocumentElement(), name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	/** Child element name to text; a child that holds elements gives its inner XML. */
	private static Map<String, String> childValues(Element parent) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			values.put(localName(n), hasElementChild(n) ? innerXML(n) : n.getTextContent());
		}
		return values;
	}

	private static boolean hasElementChild(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return true;
		return false;
	}

	private static String innerXML(Node n) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				t.transform(new DOMSource(c), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return n.getTextContent();
		}
	}
}
