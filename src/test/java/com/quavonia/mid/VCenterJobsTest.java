/*
 * VCenterExtension started from its MIDExtension message against the vCenter stand-in: an event of
 * a watched type comes back as a message, also after the connection was lost and the reconnect
 * thread logged in again; a vCenter that refuses every credential is reported.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import vcenter.VCenterStandIn;

public class VCenterJobsTest {

	private static final String VC = "com.quavonia.mid.extension.vcenter.VCenterExtension";
	private static final String EVENTS = "{&quot;vcenter_event&quot;:[{&quot;event_id&quot;:&quot; VmPoweredOnEvent &quot;}]}";

	@BeforeClass
	public static void credential() throws Exception {
		AgentHarness.instance().insert("discovery_credentials",
				PatternJobsTest.row("name", "vc_cred", "type", "vmware", "user_name", "vcuser", "password", "vcpw"));
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
	}

	@Test
	public void eventsComeBackAsMessagesAlsoAfterAReconnect() throws Exception {
		VCenterStandIn vc = new VCenterStandIn(0, "vcuser", "vcpw");
		vc.addVm("vm-7", "bios-uuid-7", "instance-uuid-7");
		String start = ExtensionJobsTest.command("START", VC, "vc1", "vcenter.url", vc.url(), "ContextData", EVENTS);
		ExtensionJobsTest.processed(start);
		vc.awaitListener(60);
		vc.addEvent(VCenterStandIn.poweredOn("vm-7", "vcuser", "vm7-powered-on"));
		String row = AgentHarness.await("ecc_queue", "queue=input^topic=MIDExtension:VCenterExtension^payloadLIKEvm7-powered-on", 60)
				.get("payload");
		assertTrue(row, row.contains("VmPoweredOnEvent") && row.contains("bios-uuid-7") && row.contains("instance-uuid-7"));

		int port = Integer.parseInt(vc.url().substring(vc.url().lastIndexOf(':') + 1));
		vc.stop();
		// the reconnect thread's first attempt finds no server; its retry 30 s later logs in
		Thread.sleep(5000);
		vc = new VCenterStandIn(port, "vcuser", "vcpw");
		vc.addVm("vm-7", "bios-uuid-7", "instance-uuid-7");
		vc.awaitListener(90);
		vc.addEvent(VCenterStandIn.poweredOn("vm-7", "vcuser", "vm7-powered-on-again"));
		AgentHarness.await("ecc_queue", "queue=input^topic=MIDExtension:VCenterExtension^payloadLIKEvm7-powered-on-again", 60);
		ExtensionJobsTest.processed(ExtensionJobsTest.command("STOP", VC, "vc1"));
		vc.stop();
	}

	@Test
	public void aRefusedLoginIsReported() throws Exception {
		VCenterStandIn vc = new VCenterStandIn(0, "vcuser", "other-password");
		String start = ExtensionJobsTest.command("START", VC, "vc2", "vcenter.url", vc.url(), "ContextData", EVENTS);
		AgentHarness.await("ecc_queue", "sys_id=" + start + "^state=error^error_stringLIKEbad credentials", 180);
		vc.stop();
	}
}
