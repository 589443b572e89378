/*
 * The SNMP jobs against Debian's snmpd on udp 127.0.0.1:1161 (.ci/hosts/snmpd.sh): the SNMP probe
 * with the v2c community and the v3 user that the instance stand-in hands out as credentials, the
 * port scanner's SNMP scanner and the pipeline's credential test.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.draritra.commons.networks.IPAddressV4;
import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.shazzam.PortScannerEngine;
import com.quavonia.mid.probe.shazzam.ScanResult;
import com.quavonia.mid.probe.shazzam.Service;
import com.quavonia.mid.probe.shazzam.Services;
import com.quavonia.mid.probe.shazzam.scanners.IPortScanner;
import com.quavonia.mid.probe.shazzam.scanners.IRegulator;

public class SNMPJobsTest {

	@BeforeClass
	public static void credentials() throws Exception {
		credential("type", "snmp", "name", "test community", "password", "mid_ro_community");
		credential("type", "snmpv3", "name", "test v3 user", "user_name", "mid_v3user", "authentication_protocol", "SHA",
				"authentication_key", "mid_v3_authpass", "privacy_protocol", "AES128", "privacy_key", "mid_v3_privpass");
		credential("type", "snmp", "name", "wrong community", "password", "not_the_community", "tag", "wrong");
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
	}

	private static void credential(String... fields) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2)
			row.put(fields[i], fields[i + 1]);
		AgentHarness.instance().insert("discovery_credentials", row);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("\n", "&#10;");
	}

	/** Queues the SNMP topic for snmpd with the given spec list and further name, value pairs. */
	static String snmp(String specs, String... params) throws Exception {
		Map<String, String> all = new HashMap<String, String>();
		all.put("port", "1161");
		all.put("oid_spec_list", specs);
		for (int i = 0; i < params.length; i += 2)
			all.put(params[i], params[i + 1]);
		StringBuilder payload = new StringBuilder("<parameters>");
		for (Map.Entry<String, String> p : all.entrySet())
			payload.append("<parameter name=\"").append(p.getKey()).append("\" value=\"").append(escape(p.getValue())).append("\"/>");
		String id = AgentHarness.queue("SNMP", "snmpd", "127.0.0.1", payload.append("</parameters>").toString());
		return AgentHarness.response(id).get("payload");
	}

	@Test
	public void getsSystemValuesWithTheCommunity() throws Exception {
		String payload = snmp("walk mgmt.mib-2.system.sysDescr\nwalk mgmt.mib-2.system.sysName", "use_snmp_v3", "false");
		assertTrue(payload, payload.contains("mid-test-snmpd"));
		assertTrue(payload, payload.contains("Linux"));
	}

	@Test
	public void walksTheSystemGroupWithTheV3User() throws Exception {
		String payload = snmp("walk mgmt.mib-2.system", "use_snmp_v1_v2c", "false");
		assertTrue(payload, payload.contains("mid-test-snmpd"));
		assertTrue(payload, payload.contains("mid-test-lab"));
	}

	@Test
	public void returnsTheInterfaceTableAsJson() throws Exception {
		String payload = snmp("[\"table mgmt.mib-2.interfaces.ifTable ifDescr\"]", "result_format", "json", "use_snmp_v3", "false");
		assertTrue(payload, payload.contains("\"lo\""));
	}

	@Test
	public void getbulkAndGetscalarFetchOverThePooledSession() throws Exception {
		String payload = snmp("table mgmt.mib-2.interfaces.ifTable ifDescr\nwalk mgmt.mib-2.system.sysLocation",
				"use_getbulk", "true", "use_getscalar", "true", "use_snmp_v3", "false");
		assertTrue(payload, payload.contains("mid-test-lab"));
		assertTrue(payload, payload.contains(">lo<"));
	}

	@Test
	public void mibInTheMibsFolderNamesAWalkAfterAReload() throws Exception {
		File mibs = new File(System.getProperty("MID_RUN_DIR"), "work/mibs");
		mibs.mkdirs();
		Files.write(new File(mibs, "MID-TEST-MIB").toPath(), ("MID-TEST-MIB DEFINITIONS ::= BEGIN\n"
				+ "ucdavis OBJECT IDENTIFIER ::= { enterprises 2021 }\nversion OBJECT IDENTIFIER ::= { ucdavis 100 }\n"
				+ "versionTag OBJECT-TYPE SYNTAX OCTET STRING ACCESS read-only STATUS mandatory\n"
				+ "    DESCRIPTION \"The agent's version.\" ::= { version 2 }\nEND\n").getBytes(StandardCharsets.US_ASCII));
		AgentHarness.response(AgentHarness.queue("SystemCommand", "mibs_reload", "mibs_reload", "<parameters/>"));
		String payload = snmp("walk private.enterprises.ucdavis.version.versionTag", "use_snmp_v3", "false");
		assertTrue(payload, payload.contains("<versionTag oid=\"1.3.6.1.4.1.2021.100.2\""));
	}

	@Test
	public void snmpErrorsAreReported() throws Exception {
		String wrong = snmp("walk mgmt.mib-2.system.sysName", "credential_tag", "wrong", "use_snmp_v3", "false");
		assertTrue(wrong, wrong.contains("no valid credentials"));
		String timeout = snmp("walk mgmt.mib-2.system.sysName", "port", "1162");
		assertTrue(timeout, timeout.contains("timed out"));
		String unknown = snmp("walk mgmt.mib-2.system.sysNoSuchName", "use_snmp_v3", "false");
		assertTrue(unknown, unknown.contains("Problem with OID spec"));
	}

	@Test
	public void portScannerReadsSysDescrWithTheCommunity() throws Exception {
		Services services = new Services(XMLUtil.parse("<portprobes><portprobe><name>snmp</name><scanner>SNMP</scanner>"
				+ "<service><name>snmp</name><port>1161</port><type>UDP</type></service></portprobe></portprobes>"));
		Service service = (Service) services.services().get(0);
		IPortScanner scanner = service.getPortScannerInstance();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ip_address", new IPAddressV4("127.0.0.1"));
		params.put("port", service.getPort());
		params.put("protocol", service.getProtocol());
		params.put("regulator", (IRegulator) () -> { });
		params.put("SNMP_use_v3", Boolean.FALSE);
		scanner.init(params);
		PortScannerEngine engine = new PortScannerEngine();
		engine.add(scanner);
		engine.run(services);
		Map<String, Object> info = new HashMap<String, Object>();
		scanner.addInfo(info);
		assertEquals(ScanResult.OPEN, scanner.getResult());
		assertTrue(String.valueOf(info), String.valueOf(info.get("sysDescr")).contains("Linux"));
	}

	@Test
	public void credentialTestConnectsOrFails() throws Exception {
		String good = pipelineCredentialTest("mid_ro_community");
		assertTrue(good, good.contains("<output>success</output>"));
		String bad = pipelineCredentialTest("not_the_community");
		assertTrue(bad, bad.contains("Failed to authenticate"));
	}

	private static String pipelineCredentialTest(String community) throws Exception {
		String payload = "<parameters><parameter name=\"port\" value=\"1161\"/><automation_pipeline>"
				+ "<automation_pipeline_command type=\"TestCredentialCommand\"><credential_data>{\"type\":\"snmp\",\"password\":\""
				+ community + "\"}</credential_data></automation_pipeline_command></automation_pipeline></parameters>";
		return AgentHarness.response(AgentHarness.queue("CommandPipeline", "snmp credential", "127.0.0.1", payload)).get("payload");
	}
}
