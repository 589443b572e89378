/*
 * One message of the ECC queue (table ecc_queue): the fields the agent reads and sets on a
 * message (agent, topic, name, source, queue, state, payload, response_to, ...), kept by field
 * name, plus the record factory the message is read from and written through.
 */
package com.glideapp.ecc;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.MIDRemoteGlideRecordFactory;
import com.quavonia.mid.services.Instances;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ECCMessage {
	public static final String TABLE = "ecc_queue";
	private static final String[] FIELDS = { "sys_id", "topic", "source", "name", "state", "queue", "agent",
			"priority", "agent_correlator", "sys_created_on", "response_to", "sequence", "payload", "sys_domain",
			"error_string" };

	private final Map<String, String> fFields = new LinkedHashMap<String, String>();
	private MIDRemoteGlideRecordFactory fFactory;
	private String fTableName = TABLE;
	private IGlideRecord fRecord;

	public ECCMessage() {
	}

	public ECCMessage(MIDRemoteGlideRecordFactory factory) {
		fFactory = factory;
	}

	public void setFactory(MIDRemoteGlideRecordFactory factory) {
		fFactory = factory;
	}

	public String getTableName() {
		return fTableName;
	}

	public void setTableName(String tableName) {
		fTableName = tableName;
	}

	protected String get(String field) {
		return fFields.get(field);
	}

	protected void set(String field, String value) {
		fFields.put(field, value);
	}

	public String getSysID() { return get("sys_id"); }
	public String getAgent() { return get("agent"); }
	public void setAgent(String agent) { set("agent", agent); }
	public String getTopic() { return get("topic"); }
	public void setTopic(String topic) { set("topic", topic); }
	public String getName() { return get("name"); }
	public void setName(String name) { set("name", name); }
	public String getSource() { return get("source"); }
	public void setSource(String source) { set("source", source); }
	public String getQueue() { return get("queue"); }
	public void setQueue(String queue) { set("queue", queue); }
	public String getState() { return get("state"); }
	public void setState(String state) { set("state", state); }
	public String getResponseTo() { return get("response_to"); }
	public void setResponseTo(String responseTo) { set("response_to", responseTo); }
	public String getSequence() { return get("sequence"); }
	public void setSequence(String sequence) { set("sequence", sequence); }
	public String getAgentCorrelator() { return get("agent_correlator"); }
	public void setAgentCorrelator(String correlator) { set("agent_correlator", correlator); }
	public String getSysCreatedOn() { return get("sys_created_on"); }
	public String getPayload() { return get("payload"); }
	public void setPayload(String payload) { set("payload", payload); }
	/** The document serialized as XML text; null clears the payload. */
	public void setPayload(org.w3c.dom.Document payload) { set("payload", payload == null ? null : com.glide.util.XMLUtil.toString(payload)); }
	public void setError(String error) { set("error_string", error); }

	/** Sets the payload, encrypted with the agent's encrypter when asked (throws if that fails). */
	public void setPayload(String payload, boolean encrypt) {
		if (encrypt && payload != null) {
			try {
				payload = new com.glide.util.Encrypter().encrypt(payload);
			} catch (Exception e) {
				throw new IllegalStateException("Payload could not be encrypted", e);
			}
		}
		setPayload(payload);
	}
	public String getRawPayload() { return get("payload"); }

	public ECCPriority getPriority() {
		return ECCPriority.convertRank(get("priority"));
	}

	public void setPriority(ECCPriority priority) {
		set("priority", String.valueOf(ECCPriority.getPriority(priority).getRank()));
	}

	/** A copy of the message's fields by name. */
	public Map<String, String> getAsMap() {
		return new HashMap<String, String>(fFields);
	}

	// ---------------------------------------------------------------- the queue table

	private IGlideRecord record() {
		if (fRecord == null) {
			MIDRemoteGlideRecordFactory factory = fFactory != null ? fFactory : Instances.get().getFactory();
			fRecord = factory.newGlideRecord(fTableName);
		}
		return fRecord;
	}

	public void addQueryString(String query) {
		record().addQueryString(query);
	}

	public boolean query() {
		return record().query();
	}

	/** Moves to the next row of the query; this message then holds that row's fields. */
	public boolean next() {
		if (!record().next())
			return false;
		fFields.clear();
		for (String name : FIELDS) {
			String v = fRecord.getValue(name);
			if (v != null)
				fFields.put(name, v);
		}
		return true;
	}

	/** A message of its own holding the current row. */
	public ECCMessage getMessage() {
		ECCMessage m = new ECCMessage(fFactory);
		m.fTableName = fTableName;
		m.fFields.putAll(fFields);
		return m;
	}

	public void closeRecordStreamReader() {
		fRecord = null;
	}

	/** Inserts the message as a new row; returns its sys_id (nil on failure). */
	public String insert() {
		IGlideRecord r = freshRecord();
		r.initialize();
		for (Map.Entry<String, String> e : fFields.entrySet())
			if (!"sys_id".equals(e.getKey()))
				r.setValue(e.getKey(), e.getValue());
		String sysId = r.insert();
		if (sysId != null && !sysId.isEmpty())
			set("sys_id", sysId);
		return sysId;
	}

	/** Writes the message's fields to its existing row (found by sys_id). */
	public boolean update() {
		IGlideRecord r = freshRecord();
		if (getSysID() == null || !r.get(getSysID()))
			return false;
		for (Map.Entry<String, String> e : fFields.entrySet())
			r.setValue(e.getKey(), e.getValue());
		return r.update();
	}

	private IGlideRecord freshRecord() {
		fRecord = null;
		return record();
	}

	// ---------------------------------------------------------------- XML forms

	/** The message as a document: a root named after the table, one child element per field. */
	public Document toDocument() {
		Document doc = XMLUtil.newDocument(fTableName);
		Element root = doc.getDocumentElement();
		for (Map.Entry<String, String> e : fFields.entrySet()) {
			Element child = doc.createElement(e.getKey());
			child.setTextContent(e.getValue());
			root.appendChild(child);
		}
		return doc;
	}

	/** A message for the table holding the fields of a document written by toDocument. */
	public static ECCMessage fromXML(MIDRemoteGlideRecordFactory factory, String tableName, String xml) {
		ECCMessage m = new ECCMessage(factory);
		m.setTableName(tableName);
		Document doc = XMLUtil.parse(xml);
		for (Node n = doc == null ? null : doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				m.set(n.getNodeName(), n.getTextContent());
		return m;
	}

	/** Sets (or adds) each named parameter in the payload's parameter list. */
	public void addParameters(Map<?, ?> parameters) {
		Document doc = XMLUtil.parseSilently(StringUtil.subNil(getRawPayload(), "<parameters/>"));
		if (doc == null || parameters == null)
			return;
		Element root = doc.getDocumentElement();
		for (Map.Entry<?, ?> p : parameters.entrySet()) {
			String name = String.valueOf(p.getKey());
			Element param = null;
			for (Element e : XMLUtil.getChildrenByTagName(root, "parameter"))
				if (name.equals(e.getAttribute("name")))
					param = e;
			if (param == null) {
				param = doc.createElement("parameter");
				param.setAttribute("name", name);
				root.appendChild(param);
			}
			param.setAttribute("value", p.getValue() == null ? "" : String.valueOf(p.getValue()));
		}
		setPayload(doc);
	}

	/** The AMB channel the instance announces new output messages for the agent on. */
	public static String getAMBChannel(String agentSysId) {
		return "/ecc_queue/" + agentSysId;
	}
}
