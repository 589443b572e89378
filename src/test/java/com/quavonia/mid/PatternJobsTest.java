/*
 * The pattern jobs against the local SSH server of .ci/hosts/ssh.sh: HorizontalDiscoveryProbe runs
 * the test pattern patterns/local_linux_host.json (OS and host name from shell commands, the
 * processes, the OS release file, the host name file's owner), whole or in pages, and
 * PatternDebuggerProbe runs its steps one by one. CI types come from the stand-in's sys_db_object
 * and sys_dictionary through the pattern library API. The pattern goes
 * into the agent's patterns folder; the SSH credential sits in the stand-in's
 * discovery_credentials and reaches the agent through a credentials reload.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class PatternJobsTest {

	static final String PATTERN = "local_linux_host";

	@BeforeClass
	public static void patternAndCredential() throws Exception {
		AgentHarness.instance();
		File dir = new File(System.getProperty("MID_RUN_DIR"), "work/patterns");
		dir.mkdirs();
		try (InputStream in = PatternJobsTest.class.getResourceAsStream("/patterns/" + PATTERN + ".json")) {
			Files.copy(in, new File(dir, PATTERN + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AgentHarness.instance().insert("sys_db_object", row("name", "cmdb_ci_linux_server", "label", "Linux Server"));
		AgentHarness.instance().insert("sys_db_object", row("name", "cmdb_running_process", "label", "Running Process"));
		AgentHarness.instance().insert("sys_dictionary", row("name", "cmdb_running_process", "element", "name", "column_label", "Name"));
		for (String attribute : new String[] { "name", "os", "os_version", "process_count", "runs_sshd", "host_file_owner" })
			AgentHarness.instance().insert("sys_dictionary", row("name", "cmdb_ci_linux_server", "element", attribute, "column_label", attribute));
		AgentHarness.instance().insert("discovery_credentials",
				row("name", "pattern_ssh", "type", "ssh", "user_name", "midtest", "password", "midtest_pw"));
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
	}

	static Map<String, String> row(String... nameValues) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			row.put(nameValues[i], nameValues[i + 1]);
		return row;
	}

	@Test
	public void debuggerRunsThePatternStepsAndWritesProgressRows() throws Exception {
		JSONObject pattern;
		try (InputStream in = PatternJobsTest.class.getResourceAsStream("/patterns/" + PATTERN + ".json")) {
			pattern = new JSONObject(new org.json.JSONTokener(in));
		}
		JSONObject task = new JSONObject().put("clientId", "dbg1").put("patternName", PATTERN).put("ipAddress", "127.0.0.1")
				.put("host", new JSONObject(HOST)).put("ciType", new JSONObject().put("name", "cmdb_ci_linux_server"))
				.put("startingAttributes", new JSONObject().put("cmdb_ci_linux_server", new org.json.JSONArray()))
				.put("steps", pattern.getJSONArray("identifications").getJSONObject(0).getJSONArray("steps"));
		String payload = AgentHarness.response(AgentHarness.queue("PatternDebuggerProbe", "debug local", "127.0.0.1",
				SSHJobsTest.params("portAffinity", "2222", "client_id", "dbg1", "taskDto", task.toString()))).get("payload");
		JSONObject result = output(payload);
		assertEquals(payload, "SUCCESS", result.getJSONObject("status").getString("type"));
		assertEquals("5", result.getString("lastExecutedStepId"));
		assertEquals("Linux", result.getJSONObject("ci").getJSONObject("attributes").getString("os"));
		assertEquals(11, AgentHarness.instance().query("sa_debugger_status", "client_id=dbg1").size());
		assertEquals(5, AgentHarness.instance().query("sa_debugger_status", "client_id=dbg1^status=SUCCESS").size());
	}

	/** The debugger's answer to a task of the given steps (a JSON array), as JSON. */
	static JSONObject debug(String clientId, String steps) throws Exception {
		JSONObject task = new JSONObject().put("clientId", clientId).put("ipAddress", "127.0.0.1").put("host", new JSONObject(HOST))
				.put("steps", new org.json.JSONArray(steps));
		return output(AgentHarness.response(AgentHarness.queue("PatternDebuggerProbe", "debug " + clientId, "127.0.0.1",
				SSHJobsTest.params("portAffinity", "2222", "client_id", clientId, "taskDto", task.toString()))).get("payload"));
	}

	@Test
	public void debuggerFailsOnAnUnknownStepAndOnAFailedCommandWithItsCode() throws Exception {
		JSONObject unknown = debug("dbg_unknown", "[{\"id\":\"1\",\"name\":\"Unknown\",\"functor\":{\"@type\":\"no_such_operation\"}}]");
		assertEquals("FAILURE", unknown.getJSONObject("status").getString("type"));
		assertEquals("Failed to initialize input for Pattern Debugger execution", unknown.getJSONObject("status").getString("rootReason"));
		JSONObject failed = debug("dbg_failed", "[{\"id\":\"1\",\"name\":\"Processes\",\"functor\":{\"@type\":\"eval\","
				+ "\"script\":\"CTX.getCommandManager().getProcesses(null, CTX); true;\"}}]");
		assertEquals("FAILURE", failed.getJSONObject("status").getString("type"));
		String reason = failed.getJSONObject("status").getString("rootReason");
		assertTrue(reason, reason.startsWith("Command failed: PROCESS_LIST no command for OS UNIX/Linux"));
		assertEquals(1, AgentHarness.instance().query("sa_debugger_status", "client_id=dbg_failed^status=IN_PROCESS^step_id=1").size());
		assertEquals(0, AgentHarness.instance().query("sa_debugger_status", "client_id=dbg_failed^status=SUCCESS").size());
	}

	@Test
	public void horizontalDiscoveryReportsATargetThatRefusesTheCredential() throws Exception {
		List<Map<String, String>> saved = AgentHarness.instance().query("discovery_credentials", "");
		for (Map<String, String> c : saved)
			AgentHarness.instance().delete("discovery_credentials", c.get("sys_id"));
		String bad = AgentHarness.instance().insert("discovery_credentials",
				row("name", "pattern_ssh_bad", "type", "ssh", "user_name", "midtest", "password", "not-the-password"));
		try {
			AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
			JSONObject result = output(discover("HD refused"));
			assertEquals("FAILURE", result.getString("status"));
			assertEquals("Connectivity or credentials failure", result.getString("message"));
		} finally {
			AgentHarness.instance().delete("discovery_credentials", bad);
			for (Map<String, String> c : saved)
				AgentHarness.instance().insert("discovery_credentials", c);
			AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
		}
	}

	@Test
	public void patternLibraryReloadsReadTheirResources() throws Exception {
		AgentHarness.instance().insert("sa_custom_operation", row("name", "op1", "script", "true"));
		List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<String>();
		com.glide.util.ILogListener listener = lines::add;
		com.glide.util.Log.addListener(listener);
		try {
			for (String source : new String[] { "CustomOperationChanged", "CustomParsingStrategyChanged", "MetadataRulesChanged" })
				AgentHarness.response(AgentHarness.queue("SystemCommand", source, source, "<parameters/>"));
		} finally {
			com.glide.util.Log.removeListener(listener);
		}
		assertTrue(lines.toString(), lines.toString().contains("Custom operations changed; 1 defined"));
		assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.contains("pattern_library") && l.contains("failed")));
	}

	/** The JSON in the output element of an answer. */
	static JSONObject output(String payload) {
		return new JSONObject(payload.substring(payload.indexOf("<output>") + 8, payload.indexOf("</output>")));
	}

	static final String HOST = "{\"managementIP\":\"127.0.0.1\",\"osFamily\":\"UNIX\",\"osType\":\"Linux\"}";

	static final String METADATA = "{\"ciTypes\":[\"cmdb_ci_linux_server\",\"cmdb_running_process\"]}";

	static String discover(String name) throws Exception {
		return AgentHarness.response(AgentHarness.queue("HorizontalDiscoveryProbe", name, "127.0.0.1",
				SSHJobsTest.params("portAffinity", "2222", "pattern", PATTERN, "computerSystem", HOST, "patternMetadata", METADATA))).get("payload");
	}

	@Test
	public void horizontalDiscoveryIdentifiesThisMachineOverSsh() throws Exception {
		String payload = discover("HD local");
		JSONObject result = output(payload);
		assertEquals(payload, "SUCCESS", result.getString("status"));
		JSONObject values = null;
		int processes = 0;
		org.json.JSONArray items = result.getJSONObject("results").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("className").equals("cmdb_ci_linux_server"))
				values = items.getJSONObject(i).getJSONObject("values");
			else if (items.getJSONObject(i).getJSONObject("values").getString("name").equals("sshd"))
				processes++;
		}
		Process hostname = new ProcessBuilder("hostname").start();
		assertEquals(new java.util.Scanner(hostname.getInputStream()).nextLine().trim(), values.getString("name"));
		assertEquals("Linux", values.getString("os"));
		assertEquals("root", values.getString("host_file_owner"));
		assertEquals("true", values.getString("runs_sshd"));
		assertTrue(values.getString("os_version"), values.getString("os_version").length() > 0);
		assertEquals(1, processes);
	}

	@Test
	public void horizontalDiscoverySendsALargeResultInPages() throws Exception {
		String config = "<config><update name=\"mid.max_ci_count_per_page\" value=\"%d\"/></config>";
		AgentHarness.response(AgentHarness.queue("SystemCommand", "updateConfig", "updateConfig",
				SSHJobsTest.params("update_config", String.format(config, 10))));
		try {
			AgentHarness.queue("HorizontalDiscoveryProbe", "HD paged", "127.0.0.1",
					SSHJobsTest.params("portAffinity", "2222", "pattern", PATTERN, "computerSystem", HOST, "patternMetadata", METADATA));
			Map<String, String> first = AgentHarness.await("ecc_queue", "queue=input^nameSTARTSWITHHD paged - MultiPage 1 of ", 180);
			int pages = Integer.parseInt(first.get("name").replaceAll(".* of ", ""));
			assertTrue(first.get("name"), pages > 1);
			AgentHarness.await("ecc_queue", "queue=input^name=HD paged - MultiPage " + pages + " of " + pages, 60);
			assertEquals(pages, AgentHarness.instance().query("ecc_queue", "queue=input^nameSTARTSWITHHD paged").size());
		} finally {
			AgentHarness.response(AgentHarness.queue("SystemCommand", "updateConfig", "updateConfig",
					SSHJobsTest.params("update_config", String.format(config, 500))));
		}
	}
}
