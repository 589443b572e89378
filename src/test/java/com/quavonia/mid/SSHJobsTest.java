/*
 * The SSH jobs against the local SSH server of .ci/hosts/ssh.sh (127.0.0.1:2222, user midtest with
 * a password and the key /tmp/mid-ssh/id_rsa). The credentials sit in the stand-in's
 * discovery_credentials table, each with its own tag, and reach the agent through a credentials
 * reload; mid.ssh.local is set so that 127.0.0.1 is reached over SSH rather than run locally. The
 * agent home gets the files an install ships for SSH (home/: lr.sh, the collector scripts).
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SSHJobsTest {

	static final String HOST = "127.0.0.1";
	static final String KEY = "/tmp/mid-ssh/id_rsa";

	@BeforeClass
	public static void credentials() throws Exception {
		credential("ssh_pw", "ssh", "password", "midtest_pw");
		credential("ssh_key", "ssh_private_key", "ssh_private_key",
				new String(Files.readAllBytes(new File(KEY).toPath()), StandardCharsets.UTF_8));
		credential("ssh_bad", "ssh", "password", "not-the-password");
		AgentHarness.response(AgentHarness.queue("SystemCommand", "updateConfig", "updateConfig",
				params("update_config", "<config><update name=\"mid.ssh.local\" value=\"true\"/></config>")));
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
		// after the start-up file sync, which would clear the scripts folder
		for (String dir : new String[] { "lib", "scripts/ServiceWatch" })
			org.apache.commons.io.FileUtils.copyDirectory(new File(System.getProperty("basedir", "."), "home/" + dir),
					new File(System.getProperty("MID_RUN_DIR"), dir));
	}

	private static void credential(String tag, String type, String secretField, String secret) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", tag);
		row.put("type", type);
		row.put("tag", tag);
		row.put("user_name", "midtest");
		row.put(secretField, secret);
		AgentHarness.instance().insert("discovery_credentials", row);
	}

	/** A parameters payload from name/value pairs, with the port of the test host first. */
	static String params(String... nameValues) {
		StringBuilder sb = new StringBuilder("<parameters><parameter name=\"port\" value=\"2222\"/>");
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append("<parameter name=\"").append(nameValues[i]).append("\" value=\"")
					.append(nameValues[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
					.append("\"/>");
		return sb.append("</parameters>").toString();
	}

	static String run(String topic, String name, String payload) throws Exception {
		return AgentHarness.response(AgentHarness.queue(topic, name, HOST, payload)).get("payload");
	}

	/** The text of the first output element of an answer ("" when there is none). */
	static String output(String payload) {
		int start = payload.indexOf("<output>");
		return start < 0 ? "" : payload.substring(start + 8, payload.indexOf("</output>", start));
	}

	@Test
	public void sshCommandRunsOverTheClientPathWithPasswordAndKey() throws Exception {
		String out = run("SSHCommand", "echo hi-$(whoami)", params("credential_tag", "ssh_pw"));
		assertTrue(out, out.contains("hi-midtest"));
		out = run("SSHCommand", "echo key-$(whoami)", params("credential_tag", "ssh_key", "must_sudo", "true"));
		assertTrue(out, out.contains("key-root"));
	}

	@Test
	public void sshCommandOverSncSubstitutesParametersAndFilesAndSudo() throws Exception {
		String out = run("SSHCommand", "echo p=${word}; sh ${file:probe.sh}",
				params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "word", "abc", "probe.sh", "echo from-file"));
		assertEquals(out, "p=abc\nfrom-file", output(out).trim());
		out = run("SSHCommand", "whoami", params("use_snc_ssh", "true", "credential_tag", "ssh_key", "must_sudo", "true"));
		assertTrue(out, out.contains("<output>root"));
		out = run("SSHCommand", "tty", params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "run_in_terminal", "true"));
		assertTrue(out, out.contains("<output>/dev/pts/"));
	}

	@Test
	public void sshCommandLongRunsInItsWrapperOnBothPaths() throws Exception {
		String out = run("SSHCommandLong", "echo long-$(whoami); sh ${file:x.sh}",
				params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "x.sh", "echo from-inline"));
		assertTrue(out, output(out).contains("long-midtest") && output(out).contains("from-inline"));
		out = run("SSHCommandLong", "echo client-$(whoami); sh ${file:y.sh}", params("credential_tag", "ssh_pw", "y.sh", "echo from-client-inline"));
		assertTrue(out, output(out).contains("client-midtest") && output(out).contains("from-client-inline"));
	}

	@Test
	public void scpCommandAndRelayCopyFiles() throws Exception {
		File dir = new File("/tmp/mid-scp/src");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "scp-data".getBytes(StandardCharsets.UTF_8));
		new ProcessBuilder("chmod", "-R", "a+rwx", "/tmp/mid-scp").start().waitFor();
		String out = run("SCPCommand", "scp", params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "target", HOST,
				"from_file", dir.getPath(), "to_file", "/tmp/mid-scp/dst", "is_directory", "true"));
		assertFalse(out, out.contains("error="));
		assertEquals("scp-data", new String(Files.readAllBytes(new File("/tmp/mid-scp/dst/src/a.txt").toPath()), StandardCharsets.UTF_8));
		out = run("SCPRelay", "relay", params("credential_tag", "ssh_pw", "target", HOST, "source_port", "2222",
				"target_port", "2222", "from_file", "/tmp/mid-scp/src/a.txt", "to_file", "/tmp/mid-scp/relayed.txt"));
		assertTrue(out, out.contains("Copied"));
		assertEquals("scp-data", new String(Files.readAllBytes(new File("/tmp/mid-scp/relayed.txt").toPath()), StandardCharsets.UTF_8));
		out = run("SCPRelay", "relay", params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "target", HOST, "source_port", "2222",
				"target_port", "2222", "from_file", "/tmp/mid-scp/src/a.txt", "to_file", "/tmp/mid-scp/relayed-snc.txt")
				.replace("<parameter name=\"port\" value=\"2222\"/>", ""));
		assertTrue(out, out.contains("Copied"));
		assertEquals("scp-data", new String(Files.readAllBytes(new File("/tmp/mid-scp/relayed-snc.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void trafficCollectorInstallsPollsAndRemoves() throws Exception {
		String p = params("credential_tag", "ssh_pw", "os_type", "linux", "base_dir", "/tmp/mid-adme", "sampling_interval", "1",
				"max_total_samples", "2");
		String out = run("TrafficBasedDataCollectionUnix", "INSTALL", p);
		assertTrue(out, new File("/tmp/mid-adme").exists() && !out.contains("errorCode"));
		Thread.sleep(3000);
		out = run("TrafficBasedDataCollectionUnix", "INSTALL", p);
		assertTrue(out, out.contains("adme_collector") && out.contains("LISTEN") && !out.contains("errorCode"));
		out = run("TrafficBasedDataCollectionUnix", "UNINSTALL", p.replace("</parameters>", "<parameter name=\"mode\" value=\"UNINSTALL\"/></parameters>"));
		assertTrue(out, out.contains("ADME workspace is cleaned up.") && !new File("/tmp/mid-adme").exists());
	}

	@Test
	public void pipelineListsSetsStatsAndTestsACredential() throws Exception {
		File f = new File("/tmp/mid-sftp/f.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		new ProcessBuilder("chown", "-R", "midtest", "/tmp/mid-sftp").start().waitFor();
		String pipeline = "<automation_pipeline>"
				+ "<automation_pipeline_command type=\"SFTPListDirectoryCommand\" path=\"/tmp/mid-sftp\"/>"
				+ "<automation_pipeline_command type=\"SFTPSetStatsCommand\" path=\"/tmp/mid-sftp/f.txt\" attribute_permissions=\"384\"/>"
				+ "<automation_pipeline_command type=\"TestCredentialCommand\" credential_data='{\"type\":\"ssh\",\"user_name\":\"midtest\",\"password\":\"midtest_pw\"}'/>"
				+ "</automation_pipeline></parameters>";
		String out = run("CommandPipeline", "pipeline", params("credential_tag", "ssh_pw").replace("</parameters>", pipeline));
		assertTrue(out, output(out).contains("f.txt") && out.contains("<output>success</output>") && !out.contains("error="));
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}

	@Test
	public void failuresComeBackAsErrors() throws Exception {
		String out = run("SSHCommand", "echo never", params("credential_tag", "ssh_bad"));
		assertTrue(out, out.contains("error=") && !out.contains(">never"));
		out = run("SSHCommand", "echo never", params("use_snc_ssh", "true", "credential_tag", "ssh_bad"));
		assertTrue(out, out.contains("error=") && !out.contains(">never"));
		out = run("SSHCommand", "echo never", params("credential_tag", "ssh_pw").replace("2222", "1"));
		assertTrue(out, out.contains("error=") && !out.contains(">never"));
		long start = System.currentTimeMillis();
		out = run("SSHCommand", "sleep 60; echo late", params("use_snc_ssh", "true", "credential_tag", "ssh_pw", "timeout", "3000"));
		assertTrue(out, out.contains("error=") && !out.contains(">late") && System.currentTimeMillis() - start < 50000);
	}

	/** The monitor has no port setting (its client uses 22), so on the test host it reports the connection failure. */
	@Test
	public void sshCommandRunnerMonitorRunsEachListedCommand() throws Exception {
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		Map<String, String> row = new HashMap<String, String>();
		row.put("java_class", "ssh.SSHCommandRunner");
		String monitorId = AgentHarness.instance().insert("ecc_monitor", row);
		row.clear();
		row.put("agent", agentId);
		row.put("active", "true");
		row.put("ecc_monitor", monitorId);
		row.put("poll_time", "1970-01-01 00:00:05");
		String miId = AgentHarness.instance().insert("ecc_mi", row);
		row.clear();
		row.put("ecc_mi", miId);
		row.put("name", "user_name");
		row.put("value", "midtest");
		AgentHarness.instance().insert("ecc_mi_parameter", row);
		row.clear();
		row.put("command_list", "echo runner-one;echo runner-two");
		row.put("ip_address", HOST);
		String scanId = AgentHarness.instance().insert("ecc_disco_cmd_scan", row);
		AgentHarness.response(AgentHarness.queue("SystemCommand", "load_properties", "load_properties", "<parameters/>"));
		String event = AgentHarness.await("ecc_event", "payloadLIKErunner-two", 60).get("payload");
		assertTrue(event, event.contains(scanId) && event.contains("completed="));
	}
}
