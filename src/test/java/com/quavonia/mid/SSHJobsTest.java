/*
 * The SSH jobs against the local SSH server of .ci/hosts/ssh.sh (127.0.0.1:2222, user midtest with
 * a password and the key /tmp/mid-ssh/id_rsa). The credentials sit in the stand-in's
 * discovery_credentials table, each with its own tag, and reach the agent through a credentials
 * reload; mid.ssh.local is set so that 127.0.0.1 is reached over SSH rather than run locally.
 */
package com.quavonia.mid;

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

	@Test
	public void sshCommandRunsOverTheClientPathWithPasswordAndKey() throws Exception {
		String out = run("SSHCommand", "echo hi-$(whoami)", params("credential_tag", "ssh_pw"));
		assertTrue(out, out.contains("hi-midtest"));
		out = run("SSHCommand", "echo key-$(whoami)", params("credential_tag", "ssh_key"));
		assertTrue(out, out.contains("key-midtest"));
	}
}
