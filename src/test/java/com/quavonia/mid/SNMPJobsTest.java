/*
 * The SNMP jobs against Debian's snmpd on udp 127.0.0.1:1161 (.ci/hosts/snmpd.sh): the SNMP probe
 * with the v2c community and the v3 user that the instance stand-in hands out as credentials.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SNMPJobsTest {

	@BeforeClass
	public static void credentials() throws Exception {
		Map<String, String> v2c = new HashMap<String, String>();
		v2c.put("type", "snmp");
		v2c.put("name", "test community");
		v2c.put("password", "mid_ro_community");
		AgentHarness.instance().insert("discovery_credentials", v2c);
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
	}

	static String snmp(String specs, String... params) throws Exception {
		StringBuilder payload = new StringBuilder("<parameters><parameter name=\"port\" value=\"1161\"/>");
		payload.append("<parameter name=\"oid_spec_list\" value=\"").append(specs).append("\"/>");
		for (int i = 0; i < params.length; i += 2)
			payload.append("<parameter name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		String id = AgentHarness.queue("SNMP", "snmpd", "127.0.0.1", payload.append("</parameters>").toString());
		return AgentHarness.response(id).get("payload");
	}

	@Test
	public void getsSystemValuesWithTheCommunity() throws Exception {
		String payload = snmp("walk mgmt.mib-2.system.sysDescr&#10;walk mgmt.mib-2.system.sysName");
		assertTrue(payload, payload.contains("mid-test-snmpd"));
		assertTrue(payload, payload.contains("Linux"));
	}
}
