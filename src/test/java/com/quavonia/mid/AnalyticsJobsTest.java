/*
 * The RCA analytics probes: learning stores an observation, a query answers from the stored
 * observations, a purge removes them, and the configuration resizes the probes' permits.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnalyticsJobsTest {

	private static String run(String probe, String name, String json) throws Exception {
		String id = AgentHarness.queue("sa.analytics." + probe, "", "", "<parameters><parameter name=\"" + name
				+ "\" value=\"" + json.replace("\"", "&quot;") + "\"/></parameters>");
		return AgentHarness.response(id).get("payload").replace("&quot;", "\"");
	}

	@Test
	public void learnQueryAndPurgeOneObservation() throws Exception {
		String learned = run("RCALearnerProbe", "RCALearnerIncomingMessage",
				"{\"serviceId\":\"svc1\",\"alerts\":[\"disk_full\"]}");
		assertFalse(learned, learned.contains(" error=\""));
		String observation = learned.replaceAll("(?s).*\"executionMessage\":\"(svc1_\\d+)\".*", "$1");

		String answer = run("RCAQueryProbe", "RCAQueryMessage",
				"{\"rcaQueries\":[{\"serviceId\":\"svc1\",\"cause\":\"disk_full\"},{\"serviceId\":\"svc1\",\"cause\":\"cpu\"}]}");
		org.json.JSONArray queries = new org.json.JSONObject(answer.replaceAll("(?s).*RCAQueryMessage=\"(\\{.*?\\})\".*", "$1"))
				.getJSONArray("rcaQueries");
		assertTrue(answer, queries.getJSONObject(0).getDouble("probability") == 1.0
				&& queries.getJSONObject(1).getDouble("probability") == 0.0 && !answer.contains(" error=\""));

		String purged = run("RCAPurgeProbe", "RCAPurgeData", "{\"observationIds\":[\"" + observation + "\"]}");
		assertFalse(purged, purged.contains(" error=\""));
		String afterPurge = run("RCAQueryProbe", "RCAQueryMessage", "{\"rcaQueries\":[{\"serviceId\":\"svc1\",\"cause\":\"disk_full\"}]}");
		assertTrue(afterPurge, afterPurge.contains("One or more queries failed"));

		String configured = run("RCAConfigurationProbe", "RCAConfiguration", "{\"maxQueryProbes\":2}");
		assertFalse(configured, configured.contains(" error=\""));
	}

	@Test
	public void invalidMessagesAreRefused() throws Exception {
		String learner = run("RCALearnerProbe", "RCALearnerIncomingMessage", "{\"serviceId\":\"svc2\"}");
		assertTrue(learner, learner.contains("INVALID_INPUT"));
		String purge = run("RCAPurgeProbe", "RCAPurgeData", "{\"observationIds\":[\"../config\"]}");
		assertTrue(purge, purge.contains("Empty/Invalid purge data"));
		String config = run("RCAConfigurationProbe", "RCAConfiguration", "{}");
		assertTrue(config, config.contains("Semaphore reshuffle failed"));
	}
}
