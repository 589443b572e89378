/*
 * File sync: a FileChange system command makes each of the five syncers mirror its instance table
 * into its folder under the agent's home, downloading new files (attachments through
 * MIDServerFileProvider.do, the NDL field through MIDFieldForFileProvider.do) and deleting what the
 * instance no longer lists; an attachment whose checksum does not match is not written.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class FileSyncJobsTest {

	private static void file(String table, String name, String field, String value, String checksum) throws Exception {
		AgentHarness.instance().insert(table, PerlMonitorJobsTest.fields("name", name, field, value, "checksum", checksum));
	}

	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void fileChangeMirrorsTheInstanceFiles() throws Exception {
		AgentHarness.instance();
		File home = new File(System.getProperty("MID_RUN_DIR"));
		File stale = new File(home, "scripts/stale.sh");
		File staleJar = new File(home, "extlib/stale.jar");
		File staleDir = new File(home, "work/sa_uploaded_files/old");
		staleDir.mkdirs();
		Files.write(stale.toPath(), "old".getBytes());
		Files.write(staleJar.toPath(), "old".getBytes());
		file("ecc_agent_script_file", "hello.sh", "data", base64("echo synced"), "");
		file("ecc_agent_script_file", "Sub/nested.sh", "data", base64("echo nested"), "");
		file("ecc_agent_script_file", "bad.sh", "data", base64("echo bad"), "00000000000000000000000000000000");
		file("ecc_agent_mib", "TEST-MIB.txt", "data", base64("TEST-MIB DEFINITIONS ::= BEGIN END"), "");
		file("sa_uploaded_file", "upload.txt", "data", base64("uploaded"), "");
		file("discovery_ndl_file", "probe.ndl", "content", "<ndl/>", "");
		for (String type : new String[] { "ecc_agent_jar", "ecc_agent_mib", "ecc_agent_script_file", "discovery_ndl_file", "sa_uploaded_file" })
			AgentHarness.queue("SystemCommand", "FileChange", "FileChange",
					"<parameters><parameter name=\"name\" value=\"" + type + "\"/></parameters>");
		File ndl = new File(home, "work/ndl/probe.ndl");
		for (long end = System.currentTimeMillis() + 240000; !ndl.isFile() && System.currentTimeMillis() < end;)
			Thread.sleep(5000);
		Thread.sleep(5000);
		assertEquals("<ndl/>", read(ndl));
		assertEquals("echo synced", read(new File(home, "scripts/hello.sh")));
		assertEquals("echo nested", read(new File(home, "scripts/Sub/nested.sh")));
		assertEquals("TEST-MIB DEFINITIONS ::= BEGIN END", read(new File(home, "work/mibs/TEST-MIB.txt")));
		assertEquals("uploaded", read(new File(home, "work/sa_uploaded_files/upload.txt")));
		assertFalse(new File(home, "scripts/bad.sh").exists());
		assertFalse(stale.exists());
		assertFalse(staleJar.exists());
		assertFalse(staleDir.exists());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
