/*
 * Stopping the agent: runs in its own test JVM (a surefire execution of its own), after the
 * jobs' tests, which share one running agent.
 */
package com.quavonia.mid;

import org.junit.Test;

public class AgentStopTest {

	/** Main stop, as the service wrapper runs it, sets the agent's record Down. */
	@Test
	public void stopSetsTheAgentDown() throws Exception {
		AgentHarness.instance();
		Main.main(new String[] { "stop" });
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Down", 60);
	}
}
