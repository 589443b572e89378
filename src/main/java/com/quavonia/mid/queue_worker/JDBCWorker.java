/*
 * Runs database work from the XML held in the "work" parameter, as one worker job. process() first
 * opens a connection from the jdbc_driver and connection_string parameters, then makes one shared
 * Statement carrying the query timeout. It then runs every insert element, then every update, then
 * every delete, then every select, in that fixed order. Each element's SQL gets its own result
 * element, and the connection is closed at the end. Inserts and updates bind column values as
 * prepared-statement parameters; deletes use the shared Statement, and selects read rows through
 * JDBCRowSet.
 */
package com.quavonia.mid.queue_worker;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.connections.jdbc.JDBCConnection;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JDBCWorker extends AWorker implements IJDBC, IDataSource {
	private static final Logger fLogger = LoggerFactory.getLogger(JDBCWorker.class);

	// matches the password key in any letter case
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("password=", Pattern.CASE_INSENSITIVE);

	protected Connection fConnection;
	private Statement fStatement;
	/**
	 * Stays 0 unless set to a positive value; JDBC treats a query timeout of 0 as no limit.
	 */
	private int fQueryTimeoutSeconds;

	/**
	 * No-arg constructor for classes that extend JDBCWorker
	 */
	public JDBCWorker() { }
	
	/**
	 * Standard constructor -- called to start worker.
	 */
	public JDBCWorker(Map<String, String> parameters) {
		super(parameters);
	}
	
	private void init() {
		String driver = getParameter("jdbc_driver");
		String connectionString = getParameter("connection_string");
		
		fLogger.debug("Using driver " + driver);
		fLogger.debug("Using connection string " + hidePassword(connectionString));
		
		JDBCConnection connection = new JDBCConnection(driver, connectionString);
		fConnection = connection.connect();

		// A missing or non-positive query_timeout leaves the existing timeout as it is, so the
		// value set before init() still applies.
		int timeout = getIntParameter("query_timeout");
		if (timeout > 0)
			fQueryTimeoutSeconds = timeout;
	}
	
	/**
	 * Cuts the string at the first "password=" in any letter case and drops everything after it.
	 * For example, "jdbc:x;user=a;Password=b;db=c" becomes "jdbc:x;user=a;...". A string with no
	 * such key is returned unchanged.
	 */
	public static String hidePassword(String connectionString) {
		Matcher matcher = PASSWORD_PATTERN.matcher(connectionString);
		if (!matcher.find())
			return connectionString;
		return connectionString.substring(0, matcher.start()) + "...";
	}
	
	@Override
	public void process() {
		init();

		// connect() can return null, and in that case nothing below is run or closed.
		if (fConnection == null) {
			fLogger.error("JDBC connection was null, nothing to do");
			return;
		}

		String work = getParameter("work");

		Document pd = XMLUtil.parse(work);

		// The statement must exist before the delete elements run, because processDelete()
		// executes through it. If creating it fails, the connection is closed and no element is
		// processed.
		try {
			fStatement = fConnection.createStatement();
			fStatement.setQueryTimeout(fQueryTimeoutSeconds);
		} catch (SQLException se) {
			fLogger.error(se);
			try {
				fConnection.close();
			} catch (SQLException e) {
				fLogger.error(e);
			}
			return;
		}

		// This order fixes the order of the result elements. It also means selects see the rows
		// already written by the inserts, updates and deletes of this same job.
		process(pd, "//insert");
		process(pd, "//update");
		process(pd, "//delete");
		process(pd, "//select");
		
		try {
			fConnection.close();
		} catch (SQLException e) {
			fLogger.error(e);
		}
	}

	/**
	 * The timeout already held is applied to the given statement at once. Call
	 * setQueryTimeoutSeconds() first if a different timeout should apply.
	 */
	public void setStatement(Statement statement) throws SQLException {
		fStatement = statement;
		fStatement.setQueryTimeout(fQueryTimeoutSeconds);
	}
	
	public void setConnection(Connection conn) {
		fConnection = conn;
	}
	
	/**
	 * A "//name" path matches such elements at any depth of the work document. Elements without a
	 * table attribute are logged and skipped, so the rest still run.
	 */
	protected void process(Document pd, String xpath) {
		NodeList nl = XMLUtil.selectNodes(pd, xpath);
		if (nl == null)
			return;

		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			String nodeName = node.getNodeName();
			String tableName = XMLUtil.getAttribute((Element) node, "table");
			if (StringUtil.nil(tableName)) {
				fLogger.error("No table attribute specified for " + nodeName);
				continue;
			}

			process(node, nodeName, tableName);	
		}
	}

	/**
	 * Simple dispatcher to appropriate processing sub-method
	 * 
	 */
	protected void process(Node node, String nodeName, String tableName) {
		try {
			// Node names are compared in lower case. Because each SQLException is caught and
			// logged here, one failing element does not stop the elements after it.
			switch (nodeName.toLowerCase()) {
				case "insert":
					processInsert(node, tableName);
					break;
				case "update":
					processUpdate(node, tableName);
					break;
				case "delete":
					processDelete(node, tableName);
					break;
				case "select":
					processSelect(node, tableName);
					break;
				default:
					fLogger.warn("Unknown nodeName: " + nodeName);
					break;
			}
		} catch (SQLException e) {
			fLogger.error(e);
		}		
	}
	
	/**
	 * Process SELECT statement (SQL) into a new result
	 * @param node
	 * @param tableName
	 */
	public void processSelect(Node node, String tableName) {
		String sql = "SELECT * FROM " + tableName;
		String whereClause = XMLUtil.getAttribute((Element) node, "where");
		if (!StringUtil.nil(whereClause))
			sql += " WHERE " + whereClause;

		fLogger.info("SQL to execute: " + sql);

		// The new result stays current while the rows are added. The final pop() after the loop
		// balances it.
		setCurrent(newResult());
		setAttribute("query", sql);

		JDBCRowSet rs = new JDBCRowSet(fConnection);
		rs.setQueryTimeoutSeconds(fQueryTimeoutSeconds);
		rs.query(sql);
		int iRow = 0;
		
		// Each row becomes a "row" element with an id counted from 0. Each column becomes a child
		// element named after the column, holding its value. The pop() inside the loop returns to
		// the result before the next row.
		while (rs.next())
		{
			HashMap values = rs.getValues();
			Element row = createElement("row");
			setCurrent(row);
			setAttribute("id", iRow+"");
			Iterator keys = values.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				createElement(key, (String) values.get(key));
			}
			pop();
			iRow++;
		}
		
		pop();
	}

	/**
	 * Process DELETE statement (SQL) into a new result
	 * @param node
	 * @param tableName
	 */
	public void processDelete(Node node, String tableName) throws SQLException {
		String sql = "DELETE FROM " + tableName;
		String whereClause = XMLUtil.getAttribute((Element) node, "where");
		if (!StringUtil.nil(whereClause))
			sql += " WHERE " + whereClause;
		
		fLogger.info("SQL to execute: " + sql);

		// Unlike inserts and updates, the delete runs on the shared Statement, so its timeout
		// comes from process() or setStatement().
		int nRows = fStatement.executeUpdate(sql);

		setCurrent(newResult());
		createElement("deleteResult", nRows + " rows deleted");
		pop();
	}

	/**
	 * Process UPDATE statement (SQL) into a new result
	 * @param node
	 * @param tableName
	 */
	public void processUpdate(Node node, String tableName) throws SQLException {
		// Example: <update table="t" where="id=1"><a>x</a><b/></update> gives "UPDATE t SET a = ?
		// WHERE id=1" with values [x]. Child b is skipped because its text is empty.
		StringBuilder columnsBuilder = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
		List<String> values = new ArrayList<String>();

		NodeList nl = node.getChildNodes();
		for (int iNode = 0; iNode < nl.getLength(); iNode++) {
			Node nn = nl.item(iNode);
			if (nn.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String name = nn.getNodeName();
			String value = XMLUtil.getText((Element) nn);
			if (StringUtil.nil(value))
				continue;

			columnsBuilder.append(name).append(" = ?,");
			// Values are collected in the same order as the placeholders, which executeUpdate()
			// relies on when binding by position.
			values.add(value);
		}

		String sql = stripTrailingComma(columnsBuilder);
		String whereClause = XMLUtil.getAttribute((Element) node, "where");
		if (!StringUtil.nil(whereClause))
			sql += " WHERE " + whereClause;

		fLogger.info("SQL to execute: " + sql);
		
		int nRows = executeUpdate(sql, values);

		setCurrent(newResult());
		createElement("updateResult", nRows + " rows updated");
		pop();
	}

	/**
	 * Process INSERT statement (SQL) into a new result
	 * @param node
	 * @param tableName
	 */
	public void processInsert(Node node, String tableName) throws SQLException {
		StringBuilder namesBuilder = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
		StringBuilder valuesBuilder = new StringBuilder("VALUES (");
		List<String> values = new ArrayList<String>();

		NodeList nl = node.getChildNodes();
		for (int iNode = 0; iNode < nl.getLength(); iNode++) {
			Node nn = nl.item(iNode);
			if (nn.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String name = nn.getNodeName();
			String value = XMLUtil.getText((Element) nn);
			if (StringUtil.nil(value))
				continue;

			namesBuilder.append(name).append(",");
			valuesBuilder.append("?,");
			values.add(value);
		}

		// Example: children a=1 and b=2 under table t give "INSERT INTO t (a,b) VALUES (?,?)",
		// with values [1, 2].
		String sql = stripTrailingComma(namesBuilder) + ") " + stripTrailingComma(valuesBuilder) + ")";

		fLogger.info("SQL to execute: " + sql);

		int nRows = executeUpdate(sql, values);

		setCurrent(newResult());
		createElement("insertResult", nRows + " rows inserted");
		pop();
	}

	// Runs the statement with the values bound in order and closes it, also when it fails.
	private int executeUpdate(String sql, List<String> values) throws SQLException {
		try (PreparedStatement prepStmt = fConnection.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1, so list index 0 binds to placeholder 1.
			for (int iValue = 0; iValue < values.size(); iValue++)
				prepStmt.setString(iValue + 1, values.get(iValue));

			return prepStmt.executeUpdate();
		}
	}

	/**
	 * Non-positive values are ignored, so a timeout once set cannot be cleared back to 0 through
	 * this method.
	 */
	public void setQueryTimeoutSeconds(int timeoutSeconds) {
		if (timeoutSeconds > 0)
			fQueryTimeoutSeconds = timeoutSeconds;
	}

	/**
	 * Returns the specified SQL string less any trailing comma, 
	 * if there is one.
	 */
	protected String stripTrailingComma(StringBuilder builder) {
		return stripTrailingComma(builder.toString());
	}
	
	/**
	 * Returns the specified SQL string less any trailing comma, 
	 * if there is one.
	 */
	protected String stripTrailingComma(String sql) {
		// Removes at most one comma; "a,," becomes "a,".
		if (! sql.endsWith(","))
			return sql;
		else
			return sql.substring(0, sql.length() - 1);
	}
}
