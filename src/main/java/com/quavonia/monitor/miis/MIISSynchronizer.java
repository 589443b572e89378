/*
 * Polls one database table on each run and sends every row newer than a stored checkpoint as an
 * ECC message. run reads the table_name and last_update_time parameters. processQuery selects the
 * rows and records the largest UpdateDate in fLatestDateTime. createECCInput wraps each row as XML
 * and fires it as a SendMessageEvent. Afterwards run stores the largest date back in
 * last_update_time, using the same pattern that parsed it, so the next run asks only for later
 * rows.
 */
package com.quavonia.monitor.miis;

import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.monitor.JDBCMonitor;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

public class MIISSynchronizer extends JDBCMonitor {

	/**
	 * Newest UpdateDate seen, in epoch milliseconds; zero until a date is parsed, and it keeps its
	 * value across runs on the same instance.
	 */
	long fLatestDateTime;
	
	DateFormat fSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	
	private static final Logger fLogger = LoggerFactory.getLogger(MIISSynchronizer.class);

	public MIISSynchronizer(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}

	public String getMonitorName() {
		return "MIISSynchronizer";
	}

	protected void run() {
		
		String tableName = getParameter("table_name");
		if (StringUtil.nil(tableName)) {
			fLogger.error("parameter 'table_name' not specified, nothing to do");
			return;
		}
		
		String lastUpdateTime = getParameter("last_update_time");
		
		if (!StringUtil.nil(lastUpdateTime)) {
			try {
				fLatestDateTime = fSimpleDateFormat.parse(lastUpdateTime).getTime();
			}
			catch (ParseException e) {
				fLogger.error(e);
			}
		}
		
		processQuery(tableName, lastUpdateTime);
		
		// Zero means no date was ever parsed, so the parameter is left as it was instead of being
		// set to the epoch.
		if (fLatestDateTime > 0) {
			Date dt = new Date(fLatestDateTime);
			lastUpdateTime = fSimpleDateFormat.format(dt);
			updateParameter("last_update_time", lastUpdateTime);
		}
	}

	private void processQuery(String tableName, String lastUpdateDateTime) {
		String query = "SELECT * FROM " + tableName;
		// Without a checkpoint the whole table is read; with one, only strictly newer rows come
		// back, so a row dated exactly at the checkpoint is not sent again.
		if (!StringUtil.nil(lastUpdateDateTime)) {
			// single quotes are doubled so the value stays inside the SQL literal
			query += " WHERE UpdateDate > '" + lastUpdateDateTime.replace("'", "''") + "'";
			fLogger.info(query);
		}
		JDBCRowSet jrs = new JDBCRowSet(fConnection);
		jrs.query(query);
		while (jrs.next()) {
			String dtStr = jrs.getValue("UpdateDate");
			if (!StringUtil.nil(dtStr)) {
				try {
					long dtLong = parseUpdateDate(dtStr);
					if (dtLong > fLatestDateTime) {
						fLatestDateTime = dtLong;
					}
				}
				catch (ParseException e) {
					fLogger.error(e);
				}
			}
			createECCInput(jrs, tableName, query);
			fLogger.debug(jrs.getValues().toString());
		}
	}

	private long parseUpdateDate(String dtStr) throws ParseException {
		int dot = dtStr.lastIndexOf('.');
		if (dot < 0) {
			return fSimpleDateFormat.parse(dtStr).getTime();
		}
		String frac = dtStr.substring(dot + 1).trim();
		String ms = (frac + "000").substring(0, 3);
		long t = fSimpleDateFormat.parse(dtStr.substring(0, dot + 1) + ms).getTime();
		// round sub-millisecond remainders up so the newest row is not selected again
		if (frac.length() > 3 && frac.substring(3).replace("0", "").length() > 0) {
			t++;
		}
		return t;
	}

	private void createECCInput(JDBCRowSet jrs, String tableName, String query) {

		XMLDocument doc = new XMLDocument("miis");
		Element del = doc.createElement(tableName);

		// When attribute_name is set, the column it names is copied onto the table element;
		// otherwise only OBJECTS, ATTRIBUTE_VALUES and TASKS get a fixed attribute, and any other
		// table gets none.
		String attributeValueName = getParameter("attribute_name");
		if (StringUtil.nil(attributeValueName)) {
			if ("OBJECTS".equals(tableName)) {
				del.setAttribute("ObjectType", jrs.getValue("ObjectType"));
			}
			else if ("ATTRIBUTE_VALUES".equals(tableName)) {
				del.setAttribute("AttributeName", jrs.getValue("AttributeName"));
			}
			else if ("TASKS".equals(tableName)) {
				del.setAttribute("Request", jrs.getValue("Request"));
			}
		}
		else {
			del.setAttribute(attributeValueName, jrs.getValue(attributeValueName));
		}
		doc.setCurrent(del);

		HashMap values = jrs.getValues();
		Set keys = values.keySet();
		Iterator keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String name = (String) keyIterator.next();
			String value = jrs.getValue(name);
			doc.createElement(name, value);
		}

		String payload = XMLUtil.toFragmentString(doc.getDocument());
		ECCMessage msg = new ECCMessage();
		msg.setAgent("MIISSynchronizer");
		msg.setName(tableName);
		msg.setPayload(payload);
		// The message is named after the table and its topic is the full SQL text; each message
		// gets a fresh GUID as its response-to value.
		msg.setTopic(query);
		msg.setResponseTo(Guid.generate(new Object()));
		Events.fire(new SendMessageEvent(msg));
	}
}
