/*
 * The JDBC jobs against the local MariaDB (127.0.0.1:3306) and PostgreSQL (127.0.0.1:5432) test
 * hosts started by .ci/hosts: each test queues a message and reads the agent's answer.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCJobsTest {

	static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/midtest?permitMysqlScheme";
	static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/midtest";

	@BeforeClass
	public static void loadData() throws Exception {
		for (String url : new String[] { MARIADB, POSTGRES })
			try (Connection c = DriverManager.getConnection(url, "mid", "midpw"); Statement s = c.createStatement()) {
				String sql = new Scanner(JDBCJobsTest.class.getResourceAsStream("/jdbc-test-data.sql"), "UTF-8")
						.useDelimiter("\\A").next();
				for (String statement : sql.split(";\\s*\n"))
					if (!statement.trim().isEmpty())
						s.execute(statement);
				if (url == MARIADB)
					s.execute("CREATE OR REPLACE PROCEDURE ram_of(IN n VARCHAR(40), OUT r INT) SELECT ram INTO r FROM host WHERE name = n");
			}
		AgentHarness.instance();
		PASSWORD = new com.glide.util.Encrypter().encrypt("midpw");
	}

	static String params(String... nameValues) {
		StringBuilder sb = new StringBuilder("<parameters>");
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append("<parameter name=\"").append(nameValues[i]).append("\" value=\"")
					.append(nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
					.append("\"/>");
		return sb.append("</parameters>").toString();
	}

	/** The password as the instance sends it in jdbc_password: encrypted. */
	static String PASSWORD;

	/** Queues the message and returns all answers to it once the one with the given topic is in. */
	static String answers(String topic, String doneTopic, String payload) throws Exception {
		String id = AgentHarness.queue(topic, "", "", payload);
		AgentHarness.await("ecc_queue", "queue=input^response_to=" + id + "^topic=" + doneTopic, 180);
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> row : AgentHarness.instance().query("ecc_queue", "queue=input^response_to=" + id))
			sb.append(row.get("topic")).append(' ').append(row.get("name")).append(' ').append(row.get("payload")).append('\n');
		System.out.println(topic + " answers: " + sb);
		return sb.toString();
	}

	@Test
	public void jdbcProbeQueryReturnsRowsAndCount() throws Exception {
		String rows = answers("JDBCProbe", "JDBCProbeCompleted", params("connection_string", MARIADB, "jdbc_user_name", "mid",
				"jdbc_password", PASSWORD, "sql_statement", "SELECT name, ram FROM host ORDER BY name"));
		assertTrue(rows, rows.contains(">alpha</name>") && rows.contains(">4096</ram>") && rows.contains("total_rows=\"3\""));
		String count = answers("JDBCProbe", "JDBCProbeCompleted", params("connection_string", MARIADB, "jdbc_user_name", "mid",
				"jdbc_password", PASSWORD, "table_name", "host", "count_rows", "true"));
		assertTrue(count, count.contains(">3</row_count>"));
	}

	@Test
	public void jdbcProbeReadsDataSourceInChunksAfterLastRun() throws Exception {
		Map<String, String> ds = new java.util.HashMap<String, String>();
		ds.put("connection_url", POSTGRES);
		ds.put("format", "org.postgresql.Driver");
		ds.put("jdbc_user_name", "mid");
		ds.put("jdbc_password", "midpw");
		ds.put("query", "All Rows from Table");
		ds.put("table_name", "host");
		ds.put("jdbcprobe_result_set_rows", "2");
		ds.put("use_last_run_datetime", "true");
		ds.put("last_run_database_field", "ram");
		ds.put("last_run_datetime", "2000");
		String dsId = AgentHarness.instance().insert("sys_data_source", ds);
		String id = AgentHarness.queue("JDBCProbe", "", dsId, "<parameters/>");
		Map<String, String> done = AgentHarness.await("ecc_queue", "queue=input^response_to=" + id + "^topic=JDBCProbeCompleted", 180);
		assertTrue(done.get("payload"), done.get("payload").contains("name=\"last_run_datetime\" value=\"8192\""));
		AgentHarness.await("ecc_queue", "queue=input^response_to=" + id + "^name=3^payloadLIKE>epsilon</name>", 5);
		Map<String, String> first = AgentHarness.await("ecc_queue", "queue=input^response_to=" + id + "^name=2", 5);
		assertTrue(first.get("payload"), first.get("payload").contains(">gamma</name>") && first.get("payload").contains(">alpha</name>"));
	}

	@Test
	public void jdbcProbeRunsWorkElement() throws Exception {
		String work = "<work><insert table=\"part\"><name>nut</name><qty>5</qty></insert>"
				+ "<select table=\"part\" where=\"name='nut'\"><name/><qty/></select></work>";
		String all = answers("JDBCProbe", "JDBCProbeCompleted", params("connection_string", MARIADB, "jdbc_user_name", "mid",
				"jdbc_password", PASSWORD, "work", work));
		assertTrue(all, all.contains(">nut</name>") && all.contains(">5</qty>"));
	}

	@Test
	public void jdbcWorkerInsertsUpdatesDeletesAndSelects() throws Exception {
		String work = "<work><insert table=\"part\"><name>nut</name><qty>3</qty></insert>"
				+ "<update table=\"part\" where=\"name='bolt'\"><qty>10</qty></update>"
				+ "<delete table=\"part\" where=\"name='screw'\"/><select table=\"part\"/></work>";
		String all = answers("JDBCWorker", "JDBCWorker", params("jdbc_driver", "org.postgresql.Driver", "connection_string",
				POSTGRES + "?user=mid&password=midpw&stringtype=unspecified", "work", work));
		assertTrue(all, all.contains("1 rows inserted") && all.contains("1 rows updated") && all.contains("1 rows deleted"));
		assertTrue(all, all.contains("<name>bolt</name><qty>10</qty>") || all.contains("<qty>10</qty><name>bolt</name>"));
		assertTrue(all, all.contains(">nut</name>") && !all.contains(">screw</name>"));
	}

	static String orchestration(String... more) throws Exception {
		String[] base = { "jdbc_driver", "org.postgresql.Driver", "connection_string", POSTGRES, "jdbc_user_name", "mid", "jdbc_password", PASSWORD,
				"orchestration", "true", "maximum_rows", "100" };
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return answers("JDBCOrchestrationProbe", "JDBCOrchestrationProbeCompleted", params(all));
	}

	@Test
	public void orchestrationRunsQueryBatchAndProcedureAndRefusesDDL() throws Exception {
		String rows = orchestration("sql_statement", "SELECT name FROM host WHERE ram > 3000 ORDER BY name");
		assertTrue(rows, rows.contains("Row 1 - 2") && rows.contains(">epsilon</name>"));
		String batch = answers("JDBCOrchestrationProbe", "JDBCOrchestrationProbe", params("jdbc_driver", "org.postgresql.Driver", "connection_string", POSTGRES,
				"jdbc_user_name", "mid", "jdbc_password", PASSWORD, "orchestration", "true", "maximum_rows", "100",
				"sql_statement", "INSERT INTO part VALUES ('washer', 7); UPDATE part SET qty = qty + 1 WHERE name = 'washer'"));
		assertTrue(batch, batch.contains("<succeed>2</succeed>"));
		String refused = answers("JDBCOrchestrationProbe", "JDBCOrchestrationProbe", params("jdbc_driver", "org.postgresql.Driver", "connection_string", POSTGRES,
				"jdbc_user_name", "mid", "jdbc_password", PASSWORD, "orchestration", "true", "maximum_rows", "100",
				"sql_statement", "DROP TABLE part"));
		assertTrue(refused, refused.contains("Only SELECT, WITH") && refused.contains("error"));
		String proc = answers("JDBCOrchestrationProbe", "JDBCOrchestrationProbeCompleted", params("connection_string", MARIADB,
				"jdbc_user_name", "mid", "jdbc_password", PASSWORD, "orchestration", "true", "maximum_rows", "100",
				"stored_procedure", "true", "stored_procedure_name", "ram_of", "stored_procedure_variables",
				"[{\"name\":\"n\",\"mode\":\"IN\",\"value\":\"epsilon\",\"sql_type\":\"VARCHAR\"},"
						+ "{\"name\":\"r\",\"mode\":\"OUT\",\"value\":\"\",\"sql_type\":\"INTEGER\"}]"));
		assertTrue(proc, proc.contains("8192"));
	}

	@Test
	public void jdbcProbeReportsBadSqlAndWrongPassword() throws Exception {
		String bad = answers("JDBCProbe", "JDBCProbe", params("connection_string", MARIADB, "jdbc_user_name", "mid",
				"jdbc_password", PASSWORD, "sql_statement", "SELECT nosuchcolumn FROM host"));
		assertTrue(bad, bad.contains("error=") && bad.contains("nosuchcolumn"));
		String denied = answers("JDBCProbe", "JDBCProbe", params("connection_string", POSTGRES, "jdbc_driver", "org.postgresql.Driver",
				"jdbc_user_name", "mid", "jdbc_password", new com.glide.util.Encrypter().encrypt("wrong"), "sql_statement", "SELECT 1"));
		assertTrue(denied, denied.contains("error=") && denied.contains("password authentication failed"));
	}

	@Test
	public void jdbcProbeErrorRunsItsHandler() throws Exception {
		AgentHarness.scriptInclude("JDBCProbeErrorHandler", "function JDBCProbeErrorHandler() {}\n"
				+ "JDBCProbeErrorHandler.prototype.process = function() { return 'handled ' + probe.getParameter('error_text'); };");
		com.quavonia.mid.script.MIDScriptIncludes.invalidateCache();
		String all = answers("JDBCProbeError", "JDBCProbeError", params("error_text", "lost connection"));
		assertTrue(all, all.contains("handled lost connection"));
	}

	@Test
	public void commandPipelineTestsJdbcCredential() throws Exception {
		String pipeline = "<automation_pipeline><automation_pipeline_command type=\"TestCredentialCommand\">"
				+ "<target>127.0.0.1</target><credential_data>{\"type\":\"jdbc\",\"user_name\":\"mid\",\"password\":\"%s\"}"
				+ "</credential_data></automation_pipeline_command></automation_pipeline>";
		String base = params("jdbc_driver", "org.postgresql.Driver", "connection_string", POSTGRES).replace("</parameters>", "");
		String ok = answers("CommandPipeline", "CommandPipeline", base + String.format(pipeline, "midpw") + "</parameters>");
		assertTrue(ok, ok.contains("<output>success</output>"));
		String denied = answers("CommandPipeline", "CommandPipeline", base + String.format(pipeline, "wrong") + "</parameters>");
		assertTrue(denied, denied.contains("error") && !denied.contains("<output>success</output>"));
	}

	static Map<String, String> row(String... nameValues) {
		Map<String, String> row = new java.util.HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			row.put(nameValues[i], nameValues[i + 1]);
		return row;
	}

	/** Starts the monitor on the agent with its parameters and returns the ecc_mi sys_id. */
	static String startMonitor(String javaClass, String... params) throws Exception {
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		String monitorId = AgentHarness.instance().insert("ecc_monitor", row("java_class", javaClass));
		String miId = AgentHarness.instance().insert("ecc_mi", row("agent", agentId, "active", "true", "ecc_monitor",
				monitorId, "poll_time", "1970-01-01 00:05:00"));
		for (int i = 0; i < params.length; i += 2)
			AgentHarness.instance().insert("ecc_mi_parameter", row("ecc_mi", miId, "name", params[i], "value", params[i + 1]));
		return miId;
	}

	/** An import map for the synchronizers: fields as element_name, field_name pairs of the variable map. */
	static void importMap(String name, String children, String... fields) throws Exception {
		String mapId = AgentHarness.instance().insert("ecc_import_map", row("name", name, "children", children));
		for (int i = 0; i < fields.length; i += 2)
			AgentHarness.instance().insert("ecc_import_map_field",
					row("import_map", mapId, "element_name", fields[i], "field_name", fields[i + 1], "type", "var"));
	}

	@Test
	public void miisSynchronizerSendsRowsAfterItsCheckpoint() throws Exception {
		String mi = startMonitor("miis.MIISSynchronizer", "jdbc_driver", "org.mariadb.jdbc.Driver", "connection_string",
				MARIADB + "&user=mid&password=midpw", "table_name", "OBJECTS", "last_update_time", "2024-01-02 12:00:00.0");
		Map<String, String> sent = AgentHarness.await("ecc_queue", "queue=input^agent=MIISSynchronizer^name=OBJECTS", 240);
		assertTrue(sent.get("payload"), sent.get("payload").contains("ObjectType=\"group\"") && sent.get("payload").contains(">ops<"));
		AgentHarness.await("ecc_mi_parameter", "ecc_mi=" + mi + "^name=last_update_time^value=2024-01-03 11:00:00.123", 30);
		assertTrue(AgentHarness.instance().query("ecc_queue", "queue=input^agent=MIISSynchronizer^payloadLIKE>ann<").isEmpty());
	}

	@Test
	public void landeskSynchronizerSendsComputersWithSoftware() throws Exception {
		importMap("LANDesk.Computer", "", "DeviceName", "name");
		startMonitor("LANDesk.LANDeskSynchronizer", "jdbc_driver", "org.mariadb.jdbc.Driver", "connection_string",
				MARIADB + "&user=mid&password=midpw");
		String payload = AgentHarness.await("ecc_queue", "queue=input^name=wmi.landesk", 240).get("payload");
		assertTrue(payload, payload.contains("<name>desk1</name>") && payload.contains("<name>Office</name>")
				&& payload.contains("<vendor>Writer Co</vendor>") && !payload.contains("desk2"));
	}

	@Test
	public void smsSynchronizerSendsComputersOfItsAgent() throws Exception {
		importMap("SMS.Computer_System_DATA", "SMS.Operating_System_DATA");
		importMap("SMS.Operating_System_DATA", "", "Caption00", "os");
		String mi = startMonitor("sms.SMSSynchronizer", "jdbc_driver", "org.mariadb.jdbc.Driver", "connection_string",
				MARIADB + "&user=mid&password=midpw");
		String payload = AgentHarness.await("ecc_queue", "queue=input^name=wmi.sms", 240).get("payload");
		assertTrue(payload, payload.contains("<os>Server 2003</os>") && payload.contains("<name>Editor</name>")
				&& payload.contains("<vendor>Tools Ltd</vendor>") && !payload.contains("Server 2008"));
		AgentHarness.await("ecc_mi_parameter", "ecc_mi=" + mi + "^name=last_machine^value=1", 30);
	}
}
