/*
 * Runs a SQL query, a table read, a row count or a batch of insert/update/delete/select/procedure
 * commands against a JDBC database, and sends the resulting rows back as ECC queue messages.
 * initTry reads the settings either from probe parameters or from a sys_data_source record and
 * builds a JDBCConnectionFactory. probe() then takes a pooled connection from ConnectionCache and
 * runs exactly one path: row count, work element, or the configured query. Rows are fetched in
 * batches of fJDBCResultRows and each batch is queued as its own message. A final "Completed"
 * payload carries the total row count and the newest last-run value.
 */
package com.quavonia.mid.probe;

import com.glide.util.Counter;
import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.ElementIterator;
import com.glide.util.Encrypter;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.quavonia.mid.connections.ConnectionCache;
import com.quavonia.mid.connections.jdbc.JDBCConnection;
import com.quavonia.mid.connections.jdbc.JDBCConnectionFactory;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.message_executors.CancelProbeExecutor;
import com.quavonia.mid.queue_worker.JDBCWorker;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.quavonia.monitor.jdbc.JDBCMultiRowSet;
import com.quavonia.monitor.jdbc.JDBCRow;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.commons.jdbc.StoredProcedureParameter;
import com.draritra.commons.jdbc.StoredProcedureParameterMetadata;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*
 * JDBC probe that can run many types of SQL statements, stored procedures, and return results through ECC
 */
public class JDBCProbe extends AbstractImportExportProbe implements IJDBC, IDataSource, IConstants {

	/**
	 * Attribute and JSON key under which each column's or output parameter's Java class name is
	 * reported.
	 */
	private static final String CLASS = "class";

	// Logger for this module
	private static final Logger fLogger = LoggerFactory.getLogger(JDBCProbe.class);

	/*
	 * Parameter name for the JDBC probe's execution time.
	 */
	private static final String METRIC_JDBCPROBE_EXECUTION_TIME = "jdbcprobe.execution.time";

	/**
	 * Probe parameter and data source field that set the batch size for rows held in memory before
	 * queuing.
	 */
	private static final String JDBCPROBE_RESULT_SET_ROWS = "jdbcprobe_result_set_rows";

	/**
	 * Name used both as the count(*) column alias and as a completion parameter for stored
	 * procedure results.
	 */
	private static final String ROW_COUNT = "row_count";

	protected Connection fConnection;
	/**
	 * Child elements name the commands to run. When it is null, the probe runs a count or a plain
	 * query instead.
	 */
	private Element fWorkElement; // data to insert, update, delete
	/**
	 * Sentinel value: when fQuery equals it, SQL is generated from fTableName. Any other value is
	 * used as literal SQL.
	 */
	private String fQuery = "All Rows from Table";
	private String fTableName;

	/**
	 * Zero or less means no row limit. A positive value stops batching once that many rows have
	 * been read, and also disables the ORDER BY on the last-run field.
	 */
	protected int fMaxRows;

	/**
	 * Runs insert/update/delete commands. It also holds the completion payload, which
	 * doWorkElement copies back into this probe's payload.
	 */
	private JDBCWorker fJDBCWorker = new JDBCWorker();
	private boolean fCountRows;

	private boolean fUseLastRunDateTime;
	/**
	 * Starts as the stored last-run value and is overwritten with the last-run column of every row
	 * read. It is therefore reported back as the newest value seen.
	 */
	private String fLastRunDateTime;
	private String fLastRunDatabaseField;

	/**
	 * Agent name used on every per-batch ECC message.
	 */
	private static String fAgent = "JDBCProbeResult";

	private JDBCConnectionFactory fJDBCConnectionFactory;
	private JDBCConnection fJDBCConnection;
	private String fJDBCProperties;

	// max number of rows to pull into MID memory for processing and queuing
	// to ECC queue. this will prevent MID server OOM for large query result sets
	protected int fJDBCResultRows = 200;

	protected int fQueryTimeoutSeconds;
	/**
	 * Format handed to each row set for rendering date/time column values. SimpleDateFormat is not
	 * thread-safe, so each probe instance keeps its own.
	 */
	protected SimpleDateFormat internalDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.IMPORT_DEBUG_PROPERTY,
			JDBCProbe.class.getSimpleName());

	/**
	 * The batch size defaults to 200 when the parameter is absent. A data source value above 1 can
	 * replace it later.
	 */
	public JDBCProbe(Map<String, String> parameters) {
		super(parameters);
		fJDBCResultRows = getIntParameter(JDBCPROBE_RESULT_SET_ROWS, 200);

		// Registration lets a cancel request reach this probe. Both exit paths of probe()
		// deregister it.
		CancelProbeExecutor.registerProbe(this);

	}

	/**
	 * Makes up to four attempts, since retry++ <= 3 admits retry = 1..4, and sleeps one second
	 * before attempts 2 to 4. Only SQLExceptions that look like communication failures are
	 * retried, and only while the probe is not cancelled. The finally block runs after every
	 * attempt, so the connection is released and the timing metric fires each time. Deregistration
	 * also happens after every attempt.
	 */
	@Override
	public void probe() {
		StopWatch sw = new StopWatch();

		if (!init()) {
			setError("Failed to init the JDBC connection. Check configuration.");
			CancelProbeExecutor.deregisterProbe(this);
			return;
		}

		// A connection failure on attempt 1 gives retry 1, which is logged as "Retry: 1 of 3", and
		// the loop continues. A failure on attempt 4 has retry 4 > 3, so the error is set and the
		// loop stops.
		int retry = 0;
		while (retry++ <= 3) {
			if (retry > 1) {
				sleepOneSecond();
			}

			try {
				getJDBCConnection();

				// Counting takes priority over the work element, and the work element takes
				// priority over the plain query. Only one of the three runs per attempt.
				if (doCountRows()) {
					return;
				}
				if (doWorkElement()) {
					return;
				}

				doQuery("*", "");
			} catch (SQLException e) {
				// A failed connection is killed rather than released, so the next attempt gets a
				// new connection from the cache instead of reusing the broken one.
				removeCachedConnection();
				if (retry > 3 || !isJDBCCommunicationException(e) || isCancelled()) {
					setError(e);
					return;
				}

				fLogger.info("Detect JDBCConnection interrupted. Retry: " + retry + " of " + 3);
				continue;
			} finally {
				releaseCachedConnection();
				CancelProbeExecutor.deregisterProbe(this);
				Events.fire(new GenericScalarMetricEvent(METRIC_JDBCPROBE_EXECUTION_TIME, sw.getTime()));
			}
			return;
		}
	}

	/**
	 * Classifies by the exception class name first and then by its message. For example, an
	 * SQLException carrying "Could not make JDBC connection" contains "connect", so probe()
	 * retries it.
	 */
	protected boolean isJDBCCommunicationException(SQLException e) {
		String clazz = e.getClass().getName().toLowerCase();
		if (clazz.indexOf("communication") > -1) {
			return true;
		} else if (clazz.indexOf("connection") > -1) {
			return true;
		} else {
			return (e.getMessage().toLowerCase().indexOf("connect") > -1);
		}
	}

	/**
	 * Returns true when a count ran, which makes probe() skip the work element and the plain
	 * query.
	 */
	private boolean doCountRows() throws SQLException {
		if (!fCountRows) {
			return false;
		}

		// The count(*) field list only affects generated table SQL. A literal fQuery runs
		// unchanged, and doSelect stops after its first batch because fCountRows is set.
		doQuery("count(*) as " + ROW_COUNT, "");
		return true;
	}

	/*
	 * Perform the specified query; optionally limiting the fields returned and/or the where clause
	 * 
	 * If a where clause is present, append the last run condition with AND, otherwise with WHERE
	 */
	private void doQuery(String fieldList, String whereClause) throws SQLException {
		// select fields and create SQL statement

		String sql = null;
		if ("All Rows from Table".equals(fQuery)) {
			sql = getSQLStatement(fTableName, whereClause, fieldList);
		} else {
			sql = fQuery;
			// The WHERE check looks for " where " after position 0 or for a "where " at the start
			// of a line. For example, "SELECT a FROM t WHERE b=1" gets " AND f >= v" appended,
			// while "SELECT a FROM t" gets " WHERE f >= v". The value is appended exactly as
			// stored, with no quoting.
			if (sql.toLowerCase().indexOf(" where ") > 0 || sql.toLowerCase().indexOf("\nwhere ") > 0) {
				if (!StringUtil.nil(fLastRunDateTime)) {
					sql += " AND " + fLastRunDatabaseField + " >= " + fLastRunDateTime;
				}
			} else {
				if (!StringUtil.nil(fLastRunDateTime)) {
					sql += " WHERE " + fLastRunDatabaseField + " >= " + fLastRunDateTime;
				}
			}

			// only order the results when no maximum row count is supplied
			if (fMaxRows <= 0 && fUseLastRunDateTime) {
				sql += " ORDER BY " + fLastRunDatabaseField + " ASC";
			}
		}

		doSelect(sql);
	}

	/**
	 * Returns true if at least one child element was a recognised command. If none were, probe()
	 * falls through to the plain query.
	 */
	private boolean doWorkElement() throws SQLException {
		// if there is no work element, just return
		if (fWorkElement == null) {
			return false;
		}

		boolean handled = false;
		// This statement is given to JDBCWorker for the update/insert/delete commands. Selects and
		// procedures create their own row sets on fConnection.
		Statement stmt = fConnection.createStatement();
		try {
			fJDBCWorker.setStatement(stmt);
			fJDBCWorker.setConnection(fConnection);

			ElementIterator ei = new ElementIterator(fWorkElement);
			Element el = null;

			while ((el = ei.next()) != null) {
				if (handleCommand(el)) {
					handled = true;
				}
			}

			// copy messages sent by the JDBCWorker into MID payload
			setPayload(fJDBCWorker.getPayload());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return handled;
	}

	/*
	 * Handle select, update, insert, delete, procedure
	 */
	private boolean handleCommand(Element el) throws SQLException {
		StopWatch sw = new StopWatch();
		String command = el.getNodeName();
		String tableName = XMLUtil.getAttribute(el, "table");
		if ("select".equalsIgnoreCase(command)) {
			doSelect(el, tableName);
			return true;
		} else if ("update".equalsIgnoreCase(command)) {
			fJDBCWorker.processUpdate(el, tableName);
			Events.fire(new GenericScalarMetricEvent("jdbcprobe.execution.time.update", sw.getTime()));
			return true;
		} else if ("insert".equalsIgnoreCase(command)) {
			fJDBCWorker.processInsert(el, tableName);
			Events.fire(new GenericScalarMetricEvent("jdbcprobe.execution.time.insert", sw.getTime()));
			return true;
		} else if ("delete".equalsIgnoreCase(command)) {
			fJDBCWorker.processDelete(el, tableName);
			Events.fire(new GenericScalarMetricEvent("jdbcprobe.execution.time.delete", sw.getTime()));
			return true;
		} else if ("procedure".equalsIgnoreCase(command)) {
			doStoredProcedure(el, tableName);
			Events.fire(new GenericScalarMetricEvent("jdbcprobe.execution.time.procedure", sw.getTime()));
			return true;
		}

		return false;
	}

	/*
	 * Kills Cached connection and releases MID connection threads.
	 */
	protected void removeCachedConnection() {
		// kill() discards the connection. It is used on SQL failure and on cancel, whereas
		// release() hands a healthy connection back to the cache.
		if (fJDBCConnection != null) {
			fJDBCConnection.kill();
		}
	}

	/*
	 * Release this JDBC connection if it exists to unlock from MID connection cache
	 */
	protected void releaseCachedConnection() {
		if (fJDBCConnection != null) {
			fJDBCConnection.release();
		}
	}

	/*
	 * perform the select query
	 */
	private void doSelect(Node node, String tableName) throws SQLException {
		NamedNodeMap atts = node.getAttributes();
		if (atts == null || atts.getLength() == 0) {
			return;
		}
		String whereClause = XMLUtil.getAttribute((Element) node, "where");
		String fieldList = getSelectFieldList(node);
		String sql = getSQLStatement(tableName, whereClause, fieldList);
		doSelect(sql);
	}

	private void doSelect(String sql) throws SQLException {
		StopWatch sw = new StopWatch();

		// The row set is created with fMaxRows and with a statement chosen for the driver.
		// getStatement can return null if reading the driver name fails.
		JDBCMultiRowSet rs = new JDBCMultiRowSet(fConnection, fMaxRows);
		rs.setStatement(getStatement(fConnection));

		rs.setQueryTimeoutSeconds(fQueryTimeoutSeconds);
		rs.setDateFormat(internalDateTimeFormat);

		fLogger.info(sql);
		rs.query(sql);
		// Query errors are returned through the row set rather than thrown, so they are rethrown
		// here. That lets probe() decide whether to retry.
		if (rs.isError()) {
			fDebugLogger.debug("Sql statement execution failed.");
			throw rs.getSQLException();
		}

		fDebugLogger.logDuration("Sql statement executed.");
		int i = 0;
		// Each call fetches up to fJDBCResultRows rows. i is the number of rows already sent, so
		// row ids keep counting across batches. With a batch size of 200, the first batch gets ids
		// 1..200 and the second starts at 201.
		while (rs.next(fJDBCResultRows)) {
			createECCQueueRowElement(rs, i, sql);

			i = rs.getNumberOfRows();

			// if they specified maximum rows, then honor it
			if ((fMaxRows > 0 && i > fMaxRows - 1) || fCountRows) {
				break;
			}
		}
		// The completion payload is built after all batches have been queued. Its total_rows value
		// is the final i.
		respondECCQCompleted(sql, i, null);

		rs.close();

		Events.fire(new GenericScalarMetricEvent("jdbcprobe.execution.time.select", sw.getTime()));
	}

	/**
	 * Execute a stored procedure
	 * 
	 * @param node
	 * @param tableName
	 * @throws SQLException
	 */
	public void doStoredProcedure(Node node, String tableName) throws SQLException {
		// Each parameter child supplies name, mode and sql_type attributes, and its text content
		// becomes the value. The parameters are passed in document order.
		String procName = XMLUtil.getAttribute((Element) node, "name");

		ArrayList parameters = new ArrayList();
		ArrayList nodes = XMLUtil.getChildrenByTagName((Element) node, "parameter");
		for (int i = 0; i < nodes.size(); i++) {
			Element e = (Element) nodes.get(i);
			String name = XMLUtil.getAttribute(e, "name");
			String mode = XMLUtil.getAttribute(e, "mode");
			String sqltype = XMLUtil.getAttribute(e, "sql_type");
			String value = XMLUtil.getText(e);
			fDebugLogger.debug("Running stored procedure : " + value);
			StoredProcedureParameter spp = new StoredProcedureParameter();
			spp.setName(name);
			spp.setMode(mode);
			spp.setSQLType(sqltype);
			spp.setValue(value);
			parameters.add(spp);
		}

		JDBCMultiRowSet rs = new JDBCMultiRowSet(fConnection, fMaxRows);
		// Auto-close is turned off before the call, and outputs are read from the row set only
		// after the row loop, just before close().
		rs.setAutoClose(false);
		rs.setQueryTimeoutSeconds(fQueryTimeoutSeconds);
		// Parse or IO failures are recorded on the probe through setError. SQL failures are
		// reported by the row set and thrown just below.
		callStoredProcedure(procName, parameters, rs);
		if (rs.isError()) {
			fDebugLogger.debug("Stored procedure execution failed.");
			SQLException ex = rs.getSQLException();
			rs.close();
			throw ex;
		}

		fDebugLogger.logDuration("Stored procedure executed.");
		int i = 0;
		// Batching and the row limit work the same way as in doSelect. The completion message also
		// carries the procedure's output values.
		while (rs.next(fJDBCResultRows)) {
			String sql = "stored procedure: " + procName;
			createECCQueueRowElement(rs, i, sql);

			i = rs.getNumberOfRows();

			// if they specified maximum rows, then honor it
			if ((fMaxRows > 0 && i > fMaxRows - 1) || fCountRows) {
				break;
			}
		}
		String sql = "Stored procedure " + procName;
		respondECCQCompleted(sql, i, rs.getStoredProcedureOutputs());

		rs.close();
	}

	/**
	 * call the stored procedure
	 * 
	 * @param procName
	 * @param parameters
	 * @param rs
	 */
	private void callStoredProcedure(String procName, ArrayList parameters, JDBCMultiRowSet rs) {
		// Parse and IO errors are recorded rather than thrown, so doStoredProcedure still goes on
		// to check the row set for an SQL error.
		try {
			rs.callStoredProcedure(procName, parameters);
		} catch (ParseException|IOException e) {
			setError(e);
		}
	}

	/*
	 * For each row, add and run attributes
	 */
	private void createECCQueueRowElement(JDBCMultiRowSet rs, int i, String sql) {
		// Each batch replaces fPayload with a new results document, so every batch becomes a
		// separate ECC message rather than adding to the previous one.
		fPayload = new XMLDocument("results");

		Element r = newResult();
		setCurrent(r); // makes r the parent element
		setAttribute("query", sql);

		ArrayList rows = rs.getJDBCRows();
		for (int j = 0; j < rows.size(); j++) {
			JDBCRow row = (JDBCRow) rows.get(j);
			// Row ids are 1-based and offset by the rows already sent. With i = 200 and j = 0, the
			// id is 201.
			createECCQueueRowElement(row, i + j + 1);
		}

		pop();

		// The message name is the running row total after this batch. Each message takes the next
		// value of the ecc:sequence counter.
		queue(fAgent, getParameter("topic"), String.valueOf(i + rows.size()), getParameter("source"),
				getParameter("sys_id"), Counter.next("ecc:sequence"));

		fDebugLogger.debug("Enqueued message " + rows.size() + " result rows to ECC queue" + " with sys_id "
				+ getParameter("sys_id"));
	}

	/**
	 * Writes one row element whose children are the column values, each tagged with the column's
	 * SQL type, length and Java class name.
	 */
	private void createECCQueueRowElement(JDBCRow jdbcRow, int i) {
		HashMap values = jdbcRow.getValues();
		Element row = createElement("row");
		setCurrent(row);
		setAttribute("id", i + "");
		for (Iterator keys = values.keySet().iterator(); keys.hasNext(); ) {
			String key = (String) keys.next();
			Element el = createElement(key, (String) values.get(key));
			el.setAttribute("type", (String) jdbcRow.getTypes().get(key));
			el.setAttribute("length", (String) jdbcRow.getSizes().get(key));

			el.setAttribute(CLASS, (String) jdbcRow.getClassNames().get(key));

			if (fUseLastRunDateTime) {
				String fieldName = fLastRunDatabaseField;
				// A qualified field such as "t.updated" is reduced to "updated", because row
				// values are keyed by the bare column name.
				if (fieldName.contains(".")) {
					fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
				}
				// Runs once per column but reads the same row value each time. After the last row,
				// it holds that row's last-run value, which is the newest one when results are
				// ordered ascending.
				fLastRunDateTime = (String) values.get(fieldName);
			}
		}
		pop();
	}

	/*
	 * response to ECC queue signaling completion of job
	 */
	protected void respondECCQCompleted(String sql, int i, ArrayList outputs) {
		fPayload = new XMLDocument("results");

		Element r = newResult();
		setCurrent(r); // makes r the parent element
		setAttribute("query", sql);
		setAttribute("complete", "true");
		setAttribute("total_rows", String.valueOf(i));

		setParameter("topic", getParameter("topic") + "Completed");
		setParameter("name", String.valueOf(i));

		// Sends back the newest last-run value read, so the next run only fetches rows at or after
		// it.
		if (!StringUtil.nil(fLastRunDateTime)) {
			setParameter("last_run_datetime", fLastRunDateTime);
		}

		if (outputs != null && outputs.size() > 0) {
			for (int o = 0; o < outputs.size(); o++) {
				String output = (String) outputs.get(o);
				createElement("output", output);
			}
		}

		fJDBCWorker.setPayload(fPayload);

		// The completion message takes its own sequence number after all the batch messages have
		// taken theirs.
		fSequence = Counter.next("ecc:sequence");
	}

	/**
	 * Variant for stored procedure outputs given by name. It reports the count as a row_count
	 * parameter instead of the name, and puts all outputs in a single JSON element.
	 */
	protected void respondECCQCompleted(String sql, Map<String, StoredProcedureParameter> outputs, int rowCount)
			throws JSONException {
		fPayload = new XMLDocument("results");

		Element resultElement = newResult();
		setCurrent(resultElement); // makes resultElement the parent element
		setAttribute("query", sql);
		setAttribute("complete", "true");
		setAttribute("total_rows", String.valueOf(rowCount));
		setParameter("topic", getParameter("topic") + "Completed");
		setParameter(ROW_COUNT, String.valueOf(rowCount));

		if (!StringUtil.nil(fLastRunDateTime)) {
			setParameter("last_run_datetime", fLastRunDateTime);
		}

		createElement("storedProcedureOutputs", getStoredProcedureOutputs(outputs));

		fJDBCWorker.setPayload(fPayload);
		fSequence = Counter.next("ecc:sequence");
	}

	/**
	 * Produces a JSON object keyed by each parameter's own name, for example
	 * {"p1":{"content":"5","class":...,"type":...}}. The class is included only when metadata
	 * exists; otherwise the declared SQL type is used as the type.
	 */
	private String getStoredProcedureOutputs(Map<String, StoredProcedureParameter> outputs) throws JSONException {
		JSONObject outputObject = new JSONObject();
		for (String paramName : outputs.keySet()) {
			StoredProcedureParameter outParam = outputs.get(paramName);
			JSONObject paramObj = new JSONObject();
			paramObj.put("content", outParam.getValue());

			StoredProcedureParameterMetadata metadata = outParam.getMetadata();
			if (metadata != null) {
				paramObj.put(CLASS, metadata.getClassName());
				paramObj.put("type", metadata.getType());
			} else {
				paramObj.put("type", outParam.getSQLType());
			}
			outputObject.put(outParam.getName(), paramObj);
		}

		return outputObject.toString();
	}

	/*
	 * Build the SQL statement based on:
	 * - whether or not row counting is requested
	 * - table name
	 * - where clause
	 * - max rows
	 * - the last run datetime field
	 */
	private String getSQLStatement(String tableName, String whereClause, String fieldList) {
		String sql = "SELECT " + fieldList + " FROM " + tableName;
		sql = setWhereClause(whereClause, sql);

		// if we're just counting rows, we don't need a sort by
		if (fCountRows) {
			return sql;
		}

		// only order the results when no maximum row count is supplied
		if ((fMaxRows <= 0) && fUseLastRunDateTime) {
			sql += " ORDER BY " + fLastRunDatabaseField + " ASC";
		}

		return sql;
	}

	/*
	 * Add a where clause to the specified query with optional time limiter
	 */
	private String setWhereClause(String whereClause, String sql) {
		// The last-run condition is left out when counting rows, so a count covers every row that
		// matches the filter.
		if (!StringUtil.nil(whereClause)) {
			sql += " WHERE " + whereClause;
			if (!StringUtil.nil(fLastRunDateTime) && !fCountRows) {
				sql += " AND " + fLastRunDatabaseField + " >= " + fLastRunDateTime;
			}
		} else {
			if (!StringUtil.nil(fLastRunDateTime) && !fCountRows) {
				sql += " WHERE " + fLastRunDatabaseField + " >= " + fLastRunDateTime;
			}
		}
		return sql;
	}

	/*
	 * Add fields to the select statement
	 */
	private String getSelectFieldList(Node node) {
		// Only an element with no child nodes at all gives "*". An element whose children are all
		// non-element nodes gives an empty list.
		if (!node.hasChildNodes()) {
			return "*";
		}

		String fieldList = "";
		Element n = null;
		ElementIterator ei = new ElementIterator((Element) node);
		while ((n = ei.next()) != null) {
			String name = n.getNodeName();
			if (StringUtil.nil(name)) {
				continue;
			}

			// For example, children <id/><name/> give "id,name,", and the trailing comma is
			// removed below.
			fieldList += name + ",";
		}
		if (fieldList.endsWith(",")) {
			fieldList = fieldList.substring(0, fieldList.length() - 1);
		}

		return fieldList;
	}

	@Override
	protected boolean initTry() {
		fWorkElement = getElementParameter("work");
		fMaxRows = getIntParameter("maximum_rows");
		fCountRows = getBooleanParameter("count_rows");

		String dataSource = getParameter("source");
		if (!StringUtil.nil(dataSource)) {
			return setConnectionStringFromDataSource(dataSource);
		}

		return setConnectionDirect();
	}

	/*
	 * Set the connection string from the parameters, as opposed to the data source.
	 */
	private boolean setConnectionDirect() {
		String driver = getParameter("jdbc_driver");
		String connectionString = getParameter("connection_string");

		// A missing connection string is the only case that returns false. The last-run fields are
		// never set on this path, so last-run filtering stays off.
		if (StringUtil.nil(connectionString)) {
			return false;
		}

		fDebugLogger.debug("Attempt to connect to data source ... ");
		fDebugLogger.debug("Using connection string '" + JDBCWorker.hidePassword(connectionString) + "' and driver: "
				+ driver);
		fDebugLogger.debug("Using connection properties " + fJDBCProperties);

		String driverJar = getParameter("jdbc_driver_jar");

		fQuery = getParameter("sql_statement", "All Rows from Table");
		fTableName = getParameter("table_name");

		fMaxRows = getIntParameter("maximum_rows");

		fQueryTimeoutSeconds = getIntParameter("query_timeout");
		fJDBCWorker.setQueryTimeoutSeconds(fQueryTimeoutSeconds);

		int connectionTimeoutSeconds = getIntParameter("connection_timeout");
		fJDBCConnectionFactory = new JDBCConnectionFactory(driver, driverJar, connectionString, connectionTimeoutSeconds, TimeUnit.SECONDS);
		if (StringUtil.notNil(getParameter("jdbc_user_name")) || StringUtil.notNil(getParameter("fixed_credential_id"))) {
			try {
				Credential credential = getCredential("jdbc_user_name", "jdbc_password", CredentialType.JDBC);
				// The credential's password is encrypted before it goes to the factory.
				// getPlainTextPassword reverses that with the same Encrypter, and any credential
				// failure becomes a RuntimeException.
				String encryptedPassword = new Encrypter().encrypt(credential.getPassword());
				fJDBCConnectionFactory.setAuthentication(credential.getUsername(), encryptedPassword);
				fDebugLogger.debug("Overriding authentication information");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		fDebugLogger.debug("JDBC connection established");
		return true;
	}

	@Override
	protected String getPlainTextPassword(String passwordParameterName) throws AAutomationException {
		String encryptedPassword = getPassword(passwordParameterName);
		try {
			return new Encrypter().decrypt(encryptedPassword);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * Load the connection string from the specified data source
	 */
	private boolean setConnectionStringFromDataSource(String dataSource) {
		// Looks up the record by sys_id. Every setting read below uses a probe parameter when one
		// is present and falls back to the record field otherwise.
		IGlideRecord dsgr = Instances.get().newGlideRecord("sys_data_source");
		dsgr.addQuery("sys_id", dataSource);
		dsgr.query();
		if (!dsgr.next()) {
			fDebugLogger.debug("Data source not found" + dataSource);
			return false;
		}

		String connectionString = getValue(dsgr, "connection_string", "connection_url");

		String jdbcUser = getValue(dsgr, "jdbc_user_name", "jdbc_user_name");
		String jdbcPassword = getValue(dsgr, "jdbc_password", "jdbc_password");

		String qChoice = getValue(dsgr, "query", "query");
		if ("All Rows from Table".equals(qChoice)) {
			fQuery = "All Rows from Table";
		} else {
			fQuery = getValue(dsgr, "sql_statement", "sql_statement");
		}
		fTableName = dsgr.getValue("table_name");

		fQueryTimeoutSeconds = getIntValue(dsgr, "query_timeout", "query_timeout");
		fJDBCWorker.setQueryTimeoutSeconds(fQueryTimeoutSeconds);

		int connectionTimeoutSeconds = getIntValue(dsgr, "connection_timeout", "connection_timeout");
		// A driver parameter takes priority. Otherwise the record's format field gives the driver.
		String driver = getValue(dsgr, "jdbc_driver", "format");

		fJDBCProperties = dsgr.getValue("properties");

		setLastRun(dsgr);

		// A maximum_rows parameter read in initTry takes priority. The record value is used only
		// when the parameter gave 0.
		if (fMaxRows == 0) {
			fMaxRows = getIntValue(dsgr, "maximum_rows", "maximum_rows");
		}

		int jdbcResultSetRows = getIntValue(dsgr, JDBCPROBE_RESULT_SET_ROWS, JDBCPROBE_RESULT_SET_ROWS);
		// Only values above 1 replace the batch size. A value of 0 or 1 keeps the one set in the
		// constructor.
		if (jdbcResultSetRows > 1) {
			fJDBCResultRows = jdbcResultSetRows;
		}

		fDebugLogger.debug("Attempt to connect to data source ... ");
		fDebugLogger.debug("Using connection string '" + JDBCWorker.hidePassword(connectionString) + "' and driver: "
				+ driver);
		fDebugLogger.debug("Using connection properties " + fJDBCProperties);

		fJDBCConnectionFactory = new JDBCConnectionFactory(driver, null, connectionString, connectionTimeoutSeconds, TimeUnit.SECONDS);
		fJDBCConnectionFactory.setAuthentication(jdbcUser, jdbcPassword);
		fJDBCConnectionFactory.setJDBCProperties(fJDBCProperties);

		fDebugLogger.debug("JDBC connection established");
		return true;
	}

	/*
	 * Checks for a local parameter of the given name
	 * and if it does not exist, overrides the given value with the value from the specified field on the given
	 * data source record.
	 */
	private String getValue(IGlideRecord dsgr, String parameterName, String fieldName) {
		// A null or empty parameter counts as absent, and in that case the named record field is
		// returned.
		String result = getParameter(parameterName);
		if (StringUtil.nil(result)) {
			result = dsgr.getValue(fieldName);
		}

		return result;
	}

	/**
	 * This method does the same as <tt>getValue</tt>, but it is applied to integer values
	 * @param dsgr
	 * @param parameterName
	 * @param fieldName
	 * @return
	 */
	private int getIntValue(IGlideRecord dsgr, String parameterName, String fieldName) {
		// Zero counts as absent, so an explicit 0 parameter cannot override a non-zero record
		// value.
		int result = getIntParameter(parameterName);
		if (result == 0) {
			result = dsgr.getIntValue(fieldName);
		}
		return result;
	}

	/*
	 * Get a MID connection for this JDBC datasource
	 */
	protected void getJDBCConnection() throws SQLException {
		// The cache hands out a shared connection for this factory's key and creates one through
		// the factory if none exists. The connection has to be released or killed afterwards,
		// which probe() does in its finally and catch blocks.
		String key = fJDBCConnectionFactory.getCacheKey();

		// get the connection from the cache, created by the connection factory if needed
		fJDBCConnection = (JDBCConnection) ConnectionCache.instance().get(fJDBCConnectionFactory, key, null);

		// Both failure cases are turned into SQLExceptions so that probe()'s retry check sees
		// them.
		if (fJDBCConnection == null) {
			throw new SQLException("Could not make JDBC connection");
		} else if (fJDBCConnection.isError()) {
			throw new SQLException(fJDBCConnection.getErrorMessage());
		}

		// Connection properties are applied again each time a connection is taken from the cache,
		// as long as they are set.
		if (!StringUtil.nil(fJDBCProperties)) {
			fJDBCConnection.setProperties(fJDBCProperties);
		}

		fConnection = fJDBCConnection.getConnection();
	}

	private void setLastRun(IGlideRecord dsgr) {
		// Last-run filtering only applies on the data source path, and only when the record
		// enables it.
		fUseLastRunDateTime = dsgr.getBooleanValue("use_last_run_datetime");

		// if last run is true, then load the last run value and field
		if (fUseLastRunDateTime) {
			fLastRunDateTime = dsgr.getValue("last_run_datetime");
			fLastRunDatabaseField = dsgr.getValue("last_run_database_field");
		}
	}

	/*
	 * Get the JDBC connection
	 */
	public Connection getConnection() {
		return fConnection;
	}

	/*
	 * Cancel the connection
	 */
	@Override
	public void cancel() {
		// Kills the cached connection instead of releasing it, so the connection in use by this
		// probe is discarded.
		super.cancel();
		removeCachedConnection();
	}

	/**
	 * Create a statement applied to the given connection
	 * 
	 * @param connection
	 * @return a statement
	 * @throws SQLException
	 */
	protected Statement getStatement(Connection connection) throws SQLException {
		Statement statement = null;
		String driverName = null;

		try {
			// If the driver name cannot be read, null is returned and the row set gets no
			// statement from here.
			driverName = connection.getMetaData().getDriverName().toLowerCase();
		} catch (Exception ex) {
			fLogger.info("Failed to get driver name. Will use default values. Error was: " + ex.getMessage());
			return statement;
		}

		boolean isMySQL = (driverName.contains("mysql"));
		boolean isMSSQL = (driverName.contains("sql server"));

		if (isMySQL || isMSSQL) {// forward-only, read-only statement for MySQL and MSSQL
			// The driver is detected from the parameter's metadata, but the statement itself is
			// created on fConnection. doSelect passes fConnection, so the two are the same there.
			statement = fConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (isMySQL) {// this fetch size makes MySQL stream the results
				// Integer.MIN_VALUE is the MySQL driver's signal to stream rows one at a time
				// instead of loading the whole result into memory.
				statement.setFetchSize(Integer.MIN_VALUE);
			}
		} else {
			statement = fConnection.createStatement();
		}
		return statement;
	}
}
