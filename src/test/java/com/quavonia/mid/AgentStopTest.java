/*
 * Restarting, then stopping the agent: runs in its own test JVM (a surefire execution of its own), after the
 * jobs' tests, which share one running agent.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import instance.InstanceStandIn;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentStopTest {

	/** SystemCommand restart with no service wrapper restarts the agent in its own process. */
	@Test
	public void restartWithoutWrapperStartsTheAgentAgain() throws Exception {
		String restart = AgentHarness.queue("SystemCommand", "restart", "restart", "<parameters/>");
		AgentHarness.response(restart);
		// Each start sends its config.file record once.
		for (int i = 0; i < 60 && AgentHarness.instance().query("ecc_queue", "queue=input^topic=config.file").size() < 2; i++)
			Thread.sleep(1000);
		assertEquals(2, AgentHarness.instance().query("ecc_queue", "queue=input^topic=config.file").size());
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Up", 5);
		// Its answer marked the restart processed: a start sets only processing messages ready again.
		AgentHarness.await("ecc_queue", "sys_id=" + restart + "^state=processed", 5);
	}

	/** Main stop, as the service wrapper runs it, sets the agent's record Down. */
	@Test
	public void stopSetsTheAgentDown() throws Exception {
		AgentHarness.instance();
		Main.main(new String[] { "stop" });
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Down", 60);
	}

	/**
	 * start.sh runs the agent under the service wrapper (Debian's service-wrapper packages): threaddump writes
	 * into the wrapper's log, restart and restartService restart the JVM (each start sends a config.file
	 * record and sets the agent Up), stop sets it Down and the wrapper ends.
	 */
	@Test
	public void wrapperRunsTheAgentFromStartSh() throws Exception {
		InstanceStandIn instance = new InstanceStandIn("mid_user", "mid_pw");
		File home = new File(System.getProperty("basedir"), "target/wrapper-home");
		FileUtils.deleteQuietly(home);
		FileUtils.copyDirectory(new File(System.getProperty("basedir"), "home"), home);
		AgentHarness.writeConfig(new File(home, "config.xml"), instance.start(0));
		FileUtils.writeStringToFile(new File(home, "conf/wrapper-override.conf"),
				"wrapper.java.classpath.1=" + System.getProperty("surefire.test.class.path") + "\n", StandardCharsets.UTF_8);
		new ProcessBuilder("sh", "start.sh").directory(home).start().waitFor();
		String pid = FileUtils.readFileToString(new File(home, "agent.pid"), StandardCharsets.UTF_8).trim();
		try {
			String[] sources = { "threaddump", "restart", "restartService" };
			for (int i = 0; i < sources.length; i++) {
				awaitRows(instance, "config.file", i == 0 ? 1 : i);
				AgentHarness.queue(instance, "SystemCommand", sources[i], sources[i], "<parameters/>");
			}
			awaitRows(instance, "config.file", 3);
			assertTrue(FileUtils.readFileToString(new File(home, "logs/wrapper.log"), StandardCharsets.UTF_8)
					.contains("Full thread dump"));
			AgentHarness.queue(instance, "SystemCommand", "stop", "stop", "<parameters/>");
			for (int i = 0; i < 180 && new File("/proc/" + pid).exists(); i++)
				Thread.sleep(1000);
			assertFalse(new File("/proc/" + pid).exists());
			assertEquals(1, instance.query("ecc_agent", "name=" + AgentHarness.NAME + "^status=Down").size());
		} finally {
			new ProcessBuilder("kill", pid).start().waitFor();
			instance.stop();
		}
	}

	/** Waits until the agent has sent the given number of records of a topic and is Up. */
	private static void awaitRows(InstanceStandIn instance, String topic, int count) throws Exception {
		for (int i = 0; i < 240 && (instance.query("ecc_queue", "queue=input^topic=" + topic).size() < count
				|| instance.query("ecc_agent", "status=Up").isEmpty()); i++)
			Thread.sleep(1000);
		assertEquals(count, instance.query("ecc_queue", "queue=input^topic=" + topic).size());
	}
}
