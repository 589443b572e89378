/*
 * CommandPipeline: the pipeline commands decoded from the message and run in order, here the JMS
 * credential test against an embedded ActiveMQ broker on 127.0.0.1, and a command type that does
 * not exist.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.broker.BrokerPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import vcenter.VCenterStandIn;

public class PipelineJobsTest {

	private static BrokerService sBroker;
	private static String sBrokerUrl;

	@BeforeClass
	public static void startBroker() throws Exception {
		AgentHarness.instance();
		sBroker = new BrokerService();
		sBroker.setPersistent(false);
		sBroker.setUseJmx(false);
		sBroker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(
				java.util.Collections.singletonList(new AuthenticationUser("mid", "midpw", "users"))) });
		sBrokerUrl = sBroker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		sBroker.start();
		sBroker.waitUntilStarted();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		sBroker.stop();
	}

	private static String pipeline(String type, String password) throws Exception {
		String command = "<automation_pipeline_command type=\"" + type + "\" target=\"127.0.0.1\""
				+ " initial_context_factory=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\" provider_url=\""
				+ sBrokerUrl + "\" credential_data=\"{&quot;type&quot;:&quot;jms&quot;,&quot;user_name&quot;:&quot;mid&quot;,"
				+ "&quot;password&quot;:&quot;" + password + "&quot;}\"/>";
		String id = AgentHarness.queue("CommandPipeline", "", "", "<parameters><automation_pipeline>" + command
				+ "</automation_pipeline></parameters>");
		return AgentHarness.response(id).get("payload");
	}

	@Test
	public void jmsCredentialTestConnectsToTheBroker() throws Exception {
		String payload = pipeline("TestCredentialCommand", "midpw");
		assertTrue(payload, payload.contains("<output>success</output>"));
	}

	@Test
	public void refusedCredentialAndUnknownCommandAreErrors() throws Exception {
		String refused = pipeline("TestCredentialCommand", "wrong");
		assertTrue(refused, refused.contains(" error=\"") && !refused.contains("<output>success"));
		String unknown = pipeline("NoSuchCommand", "midpw");
		assertTrue(unknown, unknown.contains("Unknown ICommand type: NoSuchCommand"));
	}

	private static String vcenter(VCenterStandIn vc, String password) throws Exception {
		String command = "<automation_pipeline_command type=\"TestCredentialCommand\" target=\"127.0.0.1\" url=\"" + vc.url()
				+ "/sdk\" credential_data=\"{&quot;type&quot;:&quot;vmware&quot;,&quot;user_name&quot;:&quot;vcuser&quot;,"
				+ "&quot;password&quot;:&quot;" + password + "&quot;}\"/>";
		return AgentHarness.response(AgentHarness.queue("CommandPipeline", "", "", "<parameters><automation_pipeline>" + command
				+ "</automation_pipeline></parameters>")).get("payload");
	}

	@Test
	public void vCenterCredentialTestLogsInAndARefusedPasswordIsAnError() throws Exception {
		VCenterStandIn vc = new VCenterStandIn(0, "vcuser", "vcpw");
		try {
			String ok = vcenter(vc, "vcpw");
			assertTrue(ok, ok.contains("<output>success</output>"));
			String refused = vcenter(vc, "wrong");
			assertTrue(refused, refused.contains("failed for user vcuser") && !refused.contains("<output>success"));
		} finally {
			vc.stop();
		}
	}
}
