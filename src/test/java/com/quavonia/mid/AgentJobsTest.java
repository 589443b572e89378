/*
 * The agent's own jobs against the instance stand-in: registration, the status records, and the
 * queued messages that need no outside host (HeartbeatProbe, Command, SystemCommand, a topic with
 * no worker); only privileged_command_reload is checked over an SSH session of SSHJobsTest's host.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentJobsTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	@Test
	public void cancelProbeIsMarkedProcessed() throws Exception {
		Map<String, String> row = new java.util.HashMap<String, String>();
		row.put("queue", "output");
		row.put("state", "ready");
		row.put("agent", AgentHarness.AGENT);
		row.put("topic", "CancelProbe");
		row.put("agent_correlator", "correlator-with-no-probe");
		String id = AgentHarness.instance().insert("ecc_queue", row);
		AgentHarness.await("ecc_queue", "sys_id=" + id + "^state=processed", 180);
	}

	@Test
	public void cancelProbeStopsTheRunningProbeOfItsCorrelator() throws Exception {
		Map<String, String> row = new java.util.HashMap<String, String>();
		row.put("queue", "output");
		row.put("state", "ready");
		row.put("agent", AgentHarness.AGENT);
		row.put("topic", "JDBCProbe");
		row.put("name", "long count");
		row.put("agent_correlator", "long-running-jdbc");
		row.put("payload", "<parameters><parameter name=\"jdbc_driver\" value=\"org.h2.Driver\"/>"
				+ "<parameter name=\"connection_string\" value=\"jdbc:h2:mem:cancel\"/><parameter name=\"query_timeout\" value=\"600\"/>"
				+ "<parameter name=\"sql_statement\" value=\"SELECT MAX(X) FROM SYSTEM_RANGE(1, 10000000000) WHERE MOD(X, 7) = 8\"/></parameters>");
		String probe = AgentHarness.instance().insert("ecc_queue", row);
		Thread.sleep(15000); // the agent polls every 5 s: the query runs by now, for minutes if not cancelled
		row.put("topic", "CancelProbe");
		row.put("payload", "<parameters/>");
		AgentHarness.instance().insert("ecc_queue", row);
		String answer = AgentHarness.response(probe).get("payload");
		assertTrue(answer, answer.contains("canceled"));
	}

	@Test
	public void instanceMonitorStartsOnRefreshAndSendsItsEvent() throws Exception {
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		Map<String, String> monitor = new java.util.HashMap<String, String>();
		monitor.put("java_class", "CommandMonitor");
		String monitorId = AgentHarness.instance().insert("ecc_monitor", monitor);
		Map<String, String> mi = new java.util.HashMap<String, String>();
		mi.put("agent", agentId);
		mi.put("active", "true");
		mi.put("ecc_monitor", monitorId);
		mi.put("poll_time", "1970-01-01 00:00:05");
		String miId = AgentHarness.instance().insert("ecc_mi", mi);
		Map<String, String> param = new java.util.HashMap<String, String>();
		param.put("ecc_mi", miId);
		param.put("name", "command");
		param.put("value", "echo monitor-says-hello");
		AgentHarness.instance().insert("ecc_mi_parameter", param);
		AgentHarness.await("ecc_event", "payloadLIKEmonitor-says-hello", 240);
	}

	@Test
	public void javascriptMonitorSendsWhatItsScriptSendsWithAnInclude() throws Exception {
		AgentHarness.scriptInclude("GreetingInclude", "var GreetingInclude = function() {};"
				+ " GreetingInclude.prototype.text = function() { return 'include-says-hello'; };");
		Map<String, String> mi = new java.util.HashMap<String, String>();
		mi.put("agent", AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id"));
		mi.put("active", "true");
		mi.put("use_script", "true");
		mi.put("script", "monitor.generateEvent('" + AgentHarness.AGENT + "', 'js', new GreetingInclude().text());");
		mi.put("poll_time", "1970-01-01 00:00:05");
		AgentHarness.instance().insert("ecc_mi", mi);
		AgentHarness.await("ecc_event", "payloadLIKEinclude-says-hello", 240);
	}

	@Test
	public void midServerInitIncludeRunsAtStartup() throws Exception {
		AgentHarness.scriptInclude("MIDServerInit", "var MIDServerInit = function() {};"
				+ " MIDServerInit.prototype.process = function() { Packages.java.lang.System.setProperty('mid.init.ran', 'yes'); };");
		com.quavonia.mid.services.JavaScript.get().onMIDServerEvent(new com.quavonia.mid.events.MIDServerStartupEvent(false));
		assertEquals("yes", System.getProperty("mid.init.ran"));
	}

	@Test
	public void registersAndSendsItsStatusRecords() throws Exception {
		Map<String, String> agent = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5);
		assertEquals("Up", agent.get("status"));
		Map<String, String> config = AgentHarness.await("ecc_queue", "queue=input^topic=config.file", 180);
		assertTrue(config.get("payload").contains("name=\"name\""));
		AgentHarness.await("ecc_queue", "queue=input^topic=queue.stats", 180);
	}

	@Test
	public void heartbeatIsAnsweredAndMarkedProcessing() throws Exception {
		String id = AgentHarness.queue("HeartbeatProbe", "", "", "<parameters/>");
		Map<String, String> answer = AgentHarness.response(id);
		assertEquals("HeartbeatProbe", answer.get("topic"));
		assertTrue(answer.get("payload").contains("<results"));
		AgentHarness.await("ecc_queue", "queue=input^topic=queue.processing^payloadLIKE" + id, 180);
	}

	@Test
	public void commandReturnsOutputAndErrors() throws Exception {
		String ok = AgentHarness.queue("Command", "echo hello-out-$((6*7)); echo hello-err 1>&2", "", "<parameters/>");
		String payload = AgentHarness.response(ok).get("payload");
		assertTrue(payload, payload.contains("hello-out-42"));
		assertTrue(payload, payload.contains("hello-err"));

		String bad = AgentHarness.queue("Command", "/no/such/program", "", "<parameters/>");
		String error = AgentHarness.response(bad).get("payload");
		assertTrue(error, error.contains("/no/such/program: not found"));
	}

	@Test
	public void systemCommandRunsItsSource() throws Exception {
		String id = AgentHarness.queue("SystemCommand", "gc", "gc", "<parameters/>");
		Map<String, String> answer = AgentHarness.response(id);
		assertEquals("SystemCommand", answer.get("topic"));
		assertEquals("gc", answer.get("source"));
	}

	@Test
	public void systemCommandSourcesDoTheirWork() throws Exception {
		java.io.File home = new java.io.File(System.getProperty("MID_RUN_DIR"));
		java.io.File log = new java.io.File(home, "logs/grab-me.log");
		log.getParentFile().mkdirs();
		org.apache.commons.io.FileUtils.writeStringToFile(log, "a-line-to-grab", "UTF-8");
		String grab = AgentHarness.queue("SystemCommand", "grab-me.log", "grabLog", "<parameters/>");
		String script = AgentHarness.queue("SystemCommand", "script", "script",
				"<parameters><parameter name=\"script\" value=\"6 * 7\"/></parameters>");
		AgentHarness.queue("SystemCommand", "updateConfig", "updateConfig", "<parameters><parameter name=\"update_config\""
				+ " value=\"&lt;config&gt;&lt;update name='mid.show_queries' value='false'/&gt;&lt;/config&gt;\"/></parameters>");
		// an SSH session opened before the reload takes its new commands: pbrun first, then the sudo that
		// the SSH jobs' test host has (setting PRIV_ROW): both active, in their order.
		SSHJobsTest.credentials();
		String shows = "sh -c 'echo row=$PRIV_ROW'", sudo = SSHJobsTest.params("use_snc_ssh", "true", "credential_tag", "ssh_key", "must_sudo", "true");
		assertEquals("row=", SSHJobsTest.output(SSHJobsTest.run("SSHCommand", shows, sudo)).trim());
		for (String[] command : new String[][] { { "pbrun", "1" }, { "sudo PRIV_ROW=2", "2" } }) {
			Map<String, String> priv = new java.util.HashMap<String, String>();
			priv.put("active", "true");
			priv.put("command", command[0]);
			priv.put("order", command[1]);
			AgentHarness.instance().insert("ssh_privileged_command", priv);
		}
		String[] others = { "privileged_command_reload", "threaddump", "resetQueryWindow", "clear_cookies", "invalidate_cache", "load_properties" };
		for (String source : others)
			AgentHarness.response(AgentHarness.queue("SystemCommand", source, source, "<parameters/>"));
		assertEquals("row=2", SSHJobsTest.output(SSHJobsTest.run("SSHCommand", shows, sudo)).trim());
		assertTrue(AgentHarness.response(grab).get("payload").contains("a-line-to-grab"));
		assertTrue(AgentHarness.response(script).get("payload").contains("Output: 42"));
		AgentHarness.queue("SystemCommand", "status", "status", "<parameters/>");
		AgentHarness.await("ecc_queue", "queue=input^topic=queue.stats^payloadLIKEcpu.use", 60);
		String config = org.apache.commons.io.FileUtils.readFileToString(new java.io.File(home, "config.xml"), "UTF-8");
		assertTrue(config, config.contains("mid.show_queries"));
		assertEquals("pbrun", com.quavonia.mid.priv_command.PrivilegedCommandProvider.get().getPrivCommands().get(0).getCommand());
	}

	@Test
	public void pauseMidAndResumeMidChangeTheAgentState() throws Exception {
		AgentHarness.queue("SystemCommand", "pauseMid", "pauseMid", "<parameters/>");
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Paused", 120);
		AgentHarness.queue("SystemCommand", "resumeMid", "resumeMid", "<parameters/>");
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Up", 120);
	}

	@Test
	public void topicWithoutWorkerIsNotDispatchable() throws Exception {
		String id = AgentHarness.queue("NoSuchTopicAnywhere", "", "", "<parameters/>");
		Map<String, String> processing = AgentHarness.await("ecc_queue",
				"queue=input^topic=queue.processing^payloadLIKE" + id + "^payloadLIKEstate=\"error\"", 180);
		assertFalse(processing.get("payload").isEmpty());
	}
}
