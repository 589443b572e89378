/*
 * IPaaSActionProbe: the agent fetches the process plan of its flow context from the instance
 * stand-in's hub, runs its operations, saves the plan back and posts its logs.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProcessAutomationJobsTest {

	/** A flow context holding a one-operation script plan, or a cancelled one. */
	private static String context(String script, String state) throws Exception {
		String id = java.util.UUID.randomUUID().toString().replace("-", "");
		Map<String, String> row = new HashMap<String, String>();
		row.put("sys_id", id);
		row.put("state", state);
		row.put("plan", "{\"id\":\"" + id + "\",\"operations\":[{\"type\":\"script\",\"id\":\"op1\","
				+ "\"inputs\":{\"a\":\"{{x}}\"},\"outputs\":[\"sum\"],\"script\":\"" + script + "\"}],"
				+ "\"values\":{\"x\":41},\"next\":0}");
		AgentHarness.instance().insert("sys_flow_context", row);
		return id;
	}

	private static String run(String contextId) throws Exception {
		return AgentHarness.response(AgentHarness.queue("IPaaSActionProbe", "test_mid", contextId, "<parameters/>")).get("payload");
	}

	private static String logs(String contextId) throws Exception {
		return AgentHarness.await("sys_flow_log", "resource=plan/" + contextId + "/logs", 10).get("content");
	}

	@Test
	public void planRunsItsScriptAndIsSavedBackWithTheOutputs() throws Exception {
		String id = context("outputs.sum = inputs.a + 1; outputs", "ready");
		String payload = run(id);
		assertTrue(payload, !payload.contains(" error=\""));
		String plan = AgentHarness.await("sys_flow_context", "sys_id=" + id, 5).get("plan");
		assertTrue(plan, plan.contains("\"op1.sum\":42") && plan.contains("complete"));
		assertTrue(logs(id).contains("Running operation op1"));
	}

	@Test
	public void failingOperationCancelledFlowAndUnknownContext() throws Exception {
		String failing = context("throw 'boom'", "ready");
		String payload = run(failing);
		assertTrue(payload, payload.contains("boom"));
		assertTrue(AgentHarness.await("sys_flow_context", "sys_id=" + failing, 5).get("plan").contains("\"error\""));

		assertTrue(run(context("outputs", "cancelled")).contains("Flow cancelled"));

		String unknown = run("no-such-context");
		assertTrue(unknown, unknown.contains("Failed to get plan from instance for context: no-such-context"));
	}
}
