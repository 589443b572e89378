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
				"jdbc_password", PASSWORD, "sql_statement", "SELECT name, ram FROM computer ORDER BY name"));
		assertTrue(rows, rows.contains(">alpha</name>") && rows.contains(">4096</ram>") && rows.contains("total_rows=\"3\""));
		String count = answers("JDBCProbe", "JDBCProbeCompleted", params("connection_string", MARIADB, "jdbc_user_name", "mid",
				"jdbc_password", PASSWORD, "table_name", "computer", "count_rows", "true"));
		assertTrue(count, count.contains(">3</row_count>"));
	}
}
