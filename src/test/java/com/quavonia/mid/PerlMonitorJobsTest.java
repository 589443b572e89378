/*
 * The Perl-script monitors: ecc_mi records of this agent start them on the refresh, their script
 * (from the ecc_monitor's perl_script or the ecc_mi's "script" parameter) runs under perl, and
 * its standard output comes back as an ecc_event.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class PerlMonitorJobsTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	/** Adds an ecc_monitor with the given fields and an active ecc_mi of this agent with the given parameters. */
	static void startMonitor(Map<String, String> monitor, String... params) throws Exception {
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		Map<String, String> mi = new HashMap<String, String>();
		mi.put("agent", agentId);
		mi.put("active", "true");
		mi.put("ecc_monitor", AgentHarness.instance().insert("ecc_monitor", monitor));
		mi.put("poll_time", "1970-01-01 00:01:00");
		String miId = AgentHarness.instance().insert("ecc_mi", mi);
		for (int i = 0; i < params.length; i += 2) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("ecc_mi", miId);
			param.put("name", params[i]);
			param.put("value", params[i + 1]);
			AgentHarness.instance().insert("ecc_mi_parameter", param);
		}
	}

	static Map<String, String> fields(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void perlMonitorRunsTheMonitorsPerlScript() throws Exception {
		startMonitor(fields("monitor_type", "perl", "perl_script", "print \"perl-says \" . join(',', @ARGV) . \" \" . join(';', @INC);"),
				"hostname", "perl-host");
		String payload = AgentHarness.await("ecc_event", "name=Perl Monitor : perl-host", 240).get("payload");
		assertTrue(payload, payload.startsWith("perl-says perl-host "));
		assertTrue(payload, payload.contains("perl/modules"));
	}

	@Test
	public void pingMonitorPingsItsHost() throws Exception {
		startMonitor(fields("java_class", "ping.Monitor"), "hostname", "127.0.0.1", "script",
				"use Net::Ping; my $p = Net::Ping->new('tcp', 2); print \"$ARGV[0] \" . ($p->ping($ARGV[0]) ? 'alive' : 'down');");
		String payload = AgentHarness.await("ecc_event", "name=Ping Monitor : 127.0.0.1", 240).get("payload");
		assertTrue(payload, payload.equals("127.0.0.1 alive"));
	}
}
