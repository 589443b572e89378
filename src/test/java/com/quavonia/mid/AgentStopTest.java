/*
 * Restarting, then stopping the agent: runs in its own test JVM (a surefire execution of its own), after the
 * jobs' tests, which share one running agent.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
}
