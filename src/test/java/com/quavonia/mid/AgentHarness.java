/*
 * Test harness: starts the instance stand-in and, once per test JVM, the agent itself through
 * Main.main, from a new home folder whose config.xml points at the stand-in. Tests queue output
 * messages into the stand-in's ecc_queue and wait for the rows the agent sends back.
 */
package com.quavonia.mid;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import instance.InstanceStandIn;

public final class AgentHarness {

	public static final String NAME = "test_mid";
	public static final String AGENT = "mid.server." + NAME;

	private static InstanceStandIn sInstance;

	private AgentHarness() {
	}

	/** The running stand-in, with the agent started against it and registered Up. */
	public static synchronized InstanceStandIn instance() throws Exception {
		if (sInstance != null)
			return sInstance;
		InstanceStandIn instance = new InstanceStandIn("mid_user", "mid_pw");
		int port = instance.start(0);
		File home = new File(System.getProperty("MID_RUN_DIR", "target/agent-home")).getAbsoluteFile();
		home.mkdirs();
		org.apache.commons.io.FileUtils.cleanDirectory(home);
		System.setProperty("MID_RUN_DIR", home.getPath());
		writeConfig(new File(home, "config.xml"), port);
		Thread agent = new Thread(() -> Main.main(new String[0]), "agent-main");
		agent.setDaemon(true);
		agent.start();
		sInstance = instance;
		await("ecc_agent", "name=" + NAME + "^status=Up", 120);
		return instance;
	}

	/** The stand-in once instance() has started it (the agent may still be starting), else null. */
	public static InstanceStandIn started() {
		return sInstance;
	}

	static void writeConfig(File config, int port) throws IOException {
		try (FileWriter w = new FileWriter(config)) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<parameters>\n");
			String[][] params = { { "url", "http://127.0.0.1:" + port + "/" }, { "mid.instance.username", "mid_user" },
					{ "mid.instance.password", "mid_pw" }, { "name", NAME }, { "mid.disable_amb", "true" },
					{ "mid.poll_time", "5" } };
			for (String[] p : params)
				w.write("  <parameter name=\"" + p[0] + "\" value=\"" + p[1] + "\"/>\n");
			w.write("</parameters>\n");
		}
	}

	/** Queues an output message for the agent and returns its sys_id. */
	public static String queue(String topic, String name, String source, String payload) throws Exception {
		return queue(instance(), topic, name, source, payload);
	}

	/** Queues an output message for the agent of the given stand-in and returns its sys_id. */
	static String queue(InstanceStandIn instance, String topic, String name, String source, String payload) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("queue", "output");
		row.put("state", "ready");
		row.put("agent", AGENT);
		row.put("topic", topic);
		row.put("name", name);
		row.put("source", source);
		row.put("priority", "2");
		row.put("payload", payload);
		return instance.insert("ecc_queue", row);
	}

	/** Adds an active script include record of the instance (the agent reads it once its cache is refreshed). */
	public static void scriptInclude(String name, String script) throws Exception {
		Map<String, String> include = new HashMap<String, String>();
		include.put("name", name);
		include.put("active", "true");
		include.put("script", script);
		instance().insert("ecc_agent_script_include", include);
	}

	/** Waits for a first row matching the query and returns it. */
	public static Map<String, String> await(String table, String query, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			List<Map<String, String>> rows = sInstance.query(table, query);
			if (!rows.isEmpty())
				return rows.get(0);
			Thread.sleep(250);
		}
		fail("no " + table + " row matching " + query + " within " + seconds + " s");
		return null;
	}

	/** Waits for the input row that answers the given output message (the sender's first pass may take 90 s). */
	public static Map<String, String> response(String sysId) throws Exception {
		return await("ecc_queue", "queue=input^response_to=" + sysId, 180);
	}
}
