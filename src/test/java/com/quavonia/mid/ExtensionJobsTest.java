/*
 * Extensions started and stopped by class name from MIDExtension messages: the probe simulator,
 * the trap listener, the web server and monitoring extensions.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.websocket.MessageHandler;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Instant;
import java.util.Base64;

import com.draritra.sa.metric.common.util.KeybasedAuthenticationUtil;
import com.glide.util.Encrypter;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtensionJobsTest {

	private static final String WEB = "com.quavonia.mid.webserver.WebServerExtension";
	private static final String MON = "com.quavonia.mid.mon.MonitoringExtension";
	private static final String TRAP = "com.quavonia.mid.extension.trap.TrapListenerExtension";

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	/** Queues a MIDExtension command for the extension class with the given context and parameters. */
	static String command(String command, String className, String contextId, String... params) throws Exception {
		StringBuilder p = new StringBuilder("<parameters>");
		String[] all = { "ExtensionCommand", command, "ExtensionClassName", className, "ExtensionName",
				className.substring(className.lastIndexOf('.') + 1), "ContextSysId", contextId, "ContextName", "test" };
		for (int i = 0; i < all.length + params.length; i += 2) {
			String[] a = i < all.length ? all : params;
			int j = i < all.length ? i : i - all.length;
			p.append("<parameter name=\"").append(a[j]).append("\" value=\"").append(a[j + 1]).append("\"/>");
		}
		return AgentHarness.queue("MIDExtension", command, "", p.append("</parameters>").toString());
	}

	/** Waits until the agent has marked the command message processed (state error on failure). */
	static void processed(String sysId) throws Exception {
		AgentHarness.await("ecc_queue", "sys_id=" + sysId + "^state=processed", 180);
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	public void trapListenerTurnsTrapsIntoEvents() throws Exception {
		int port = freeUdpPort();
		String start = command("START", TRAP, "trap1", "port", "" + port, "version", "v2c");
		processed(start);
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.coldStart));
		pdu.add(new VariableBinding(SnmpConstants.sysName, new OctetString("trap-says-hello")));
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.send(pdu, target);
		snmp.close();
		AgentHarness.await("em_event", "additional_infoLIKEtrap-says-hello", 60);
		processed(command("STOP", TRAP, "trap1"));
	}

	@Test
	public void trapListenerRefusesABadPortAndAPortInUse() throws Exception {
		String bad = command("START", TRAP, "trap2", "port", "0", "version", "v2c");
		AgentHarness.await("ecc_queue", "sys_id=" + bad + "^state=error^error_stringLIKEUDP Port", 180);
		try (DatagramSocket used = new DatagramSocket(0)) {
			String inUse = command("START", TRAP, "trap3", "port", "" + used.getLocalPort(), "version", "v2c");
			AgentHarness.await("ecc_queue", "sys_id=" + inUse + "^state=error", 180);
		}
	}

	/** Trusts the web server's test certificate for https URLs. */
	static SSLSocketFactory tls;

	static int status(String url, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c instanceof HttpsURLConnection)
			((HttpsURLConnection) c).setSSLSocketFactory(tls);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}

	/** Polls the URL until it answers with the code (routes are added on the extension pool). */
	static void awaitStatus(int code, String url, String... headers) throws Exception {
		for (int i = 0; i < 60 && status(url, headers) != code; i++)
			Thread.sleep(500);
		assertEquals(code, status(url, headers));
	}

	@Test
	public void webServerAndMonitoringServeTheirRoutesBehindAuthentication() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String bad = command("START", WEB, "web0", "port_number", "" + port, "authentication_type", "1");
		AgentHarness.await("ecc_queue", "sys_id=" + bad + "^state=error^error_stringLIKEsecret key", 180);

		String pw = new Encrypter().encrypt("web-pw");
		processed(command("START", WEB, "web1", "port_number", "" + port, "authentication_type", "2",
				"basic_auth_user", "webuser", "basic_auth_user_password", pw, "secret_key", "unused"));
		processed(command("START", MON, "mon1"));
		String url = "http://127.0.0.1:" + port + "/api/mid/mon/";
		String basic = "Basic " + Base64.getEncoder().encodeToString("webuser:web-pw".getBytes("UTF-8"));
		awaitStatus(200, url, "Authorization", basic);
		assertEquals(401, status(url));

		processed(command("UPDATE_PARAMETERS", WEB, "web1", "port_number", "" + port, "authentication_type", "1",
				"secret_key", "s3cret"));
		String date = Instant.now().toString();
		String sign = KeybasedAuthenticationUtil.signData("GET\n\n" + date + "\n/api/mid/mon/", "s3cret");
		awaitStatus(200, url, "Date", date, "Authorization", sign);
		assertEquals(401, status(url, "Date", date, "Authorization", "wrong"));
		refused(command("UPDATE_PARAMETERS", WEB, "web1", "port_number", "" + port, "authentication_type", "1",
				"secret_key", "other", "max_threads", "5"), "Max threads");
		awaitStatus(200, url, "Date", date, "Authorization", sign);

		Session agent = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig config) {
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/ws/events"));
		agent.getBasicRemote().sendBinary(ByteBuffer.wrap(
				"keepalive\n{\"metadata\":{\"name\":\"agent-one\"}}".getBytes("UTF-8")));
		String stats = AgentHarness.response(AgentHarness.queue("MonitoringProbe", "stats", "get_stats", "<parameters/>"))
				.get("payload");
		assertTrue(stats, stats.contains("\"agent_id\" : \"agent-one\""));
		agent.close();
		processed(command("UPDATE_PARAMETERS", WEB, "web1", "port_number", "" + port, "authentication_type", "2",
				"basic_auth_user", "webuser", "basic_auth_user_password", pw));
		awaitStatus(200, url, "Authorization", basic);
		processed(command("STOP", MON, "mon1"));
		ClientEndpointConfig withLogin = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			public void beforeRequest(Map<String, List<String>> headers) {
				headers.put("Authorization", Collections.singletonList(basic));
			}
		}).build();
		try {
			ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
				public void onOpen(Session session, EndpointConfig config) {
				}
			}, withLogin, URI.create("ws://127.0.0.1:" + port + "/ws/events")).close();
			fail("the events websocket still answers after its extension stopped");
		} catch (IOException expected) {
		}
		processed(command("STOP", WEB, "web1"));
	}

	@Test
	public void probeSimSendsItsPayloadRepeatTimesAndStops() throws Exception {
		String start = command("START", "com.quavonia.mid.extension.probesim.ProbeSim", "probesim1", "delay", "200", "repeat", "2",
				"payload", "probesim-says-hello");
		AgentHarness.await("ecc_queue", "queue=input^topic=MIDExtension:ProbeSim^payload=probesim-says-hello", 180);
		processed(start);
		String stop = command("STOP", "com.quavonia.mid.extension.probesim.ProbeSim", "probesim1");
		processed(stop);
		assertEquals(2, AgentHarness.instance().query("ecc_queue", "queue=input^topic=MIDExtension:ProbeSim").size());
	}

	@Test
	public void webServerServesHttpsFromItsKeystore() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String pw = new Encrypter().encrypt("store-pw");
		String[] https = { "port_number", "" + port, "authentication_type", "2", "basic_auth_user", "webuser",
				"basic_auth_user_password", new Encrypter().encrypt("web-pw"), "secret_key", "unused",
				"secure_connection", "true", "keystore_certificate_alias", "web" };
		String noPassword = command("START", WEB, "web3", https);
		AgentHarness.await("ecc_queue", "sys_id=" + noPassword + "^state=error^error_stringLIKEKeystore password", 180);
		String[] withPassword = java.util.Arrays.copyOf(https, https.length + 2);
		withPassword[https.length] = "keystore_password";
		withPassword[https.length + 1] = pw;
		String noFile = command("START", WEB, "web4", withPassword);
		AgentHarness.await("ecc_queue", "sys_id=" + noFile + "^state=error^error_stringLIKEKeystore file", 180);

		File store = new File(System.getProperty("MID_RUN_DIR"), "keystore/webserver_keystore.jceks");
		store.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-storetype", "jceks", "-keystore", store.getPath(), "-storepass", "store-pw", "-keypass", "store-pw")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore trusted = KeyStore.getInstance("jceks");
		try (FileInputStream in = new FileInputStream(store)) {
			trusted.load(in, "store-pw".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		tls = ssl.getSocketFactory();

		processed(command("START", WEB, "web5", withPassword));
		processed(command("START", MON, "mon5"));
		String basic = "Basic " + Base64.getEncoder().encodeToString("webuser:web-pw".getBytes("UTF-8"));
		awaitStatus(200, "https://127.0.0.1:" + port + "/api/mid/mon/", "Authorization", basic);
		processed(command("STOP", MON, "mon5"));
		processed(command("STOP", WEB, "web5"));
	}

	/** The next text message the playing agent receives that starts with the type line. */
	static String received(BlockingQueue<String> messages, String type) throws Exception {
		for (String m = messages.poll(60, TimeUnit.SECONDS); m != null; m = messages.poll(60, TimeUnit.SECONDS))
			if (m.startsWith(type + "\n"))
				return m;
		throw new AssertionError("no " + type + " message");
	}

	static String monitoring(String source, String name, String json) throws Exception {
		return AgentHarness.response(AgentHarness.queue("MonitoringProbe", name, source, "<payload>" + json + "</payload>"))
				.get("payload");
	}

	@Test
	public void monitoringProbeSourcesAndAgentEvents() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		processed(command("START", WEB, "web6", "port_number", "" + port, "authentication_type", "1", "secret_key", "s3cret"));
		processed(command("START", MON, "mon6"));
		awaitStatus(401, "http://127.0.0.1:" + port + "/api/mid/mon/");
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		Session agent = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						messages.add(message);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/ws/events"));
		String keepalive = "keepalive\n{\"metadata\":{\"name\":\"agent-two\"}}";
		agent.getBasicRemote().sendBinary(ByteBuffer.wrap(keepalive.getBytes("UTF-8")));

		String check = "{\"id\":\"c1\",\"name\":\"load\",\"command\":\"check-load\"}";
		String published = monitoring("config_publish", "publish", "{\"timestamp\":\"2026-01-01 00:00:00\",\"policies\":"
				+ "[{\"id\":\"p1\",\"name\":\"cpu\",\"checks\":[" + check + "],\"clients\":[\"agent-two\"],"
				+ "\"cis\":{\"agent-two\":{}}}]}");
		assertTrue(published, published.contains("\"agent-two\" : 1"));
		agent.getBasicRemote().sendBinary(ByteBuffer.wrap(keepalive.getBytes("UTF-8")));
		assertTrue(received(messages, "schedule").contains("check-load"));

		AgentHarness.queue("MonitoringProbe", "now", "on_demand_request", "<payload>{\"id\":\"p2\",\"checks\":["
				+ check.replace("check-load", "check-now") + "],\"clients\":[\"agent-two\"]}</payload>");
		assertTrue(received(messages, "check_request").contains("check-now"));
		String failed = monitoring("on_demand_request", "nobody", "{\"id\":\"p3\",\"checks\":[" + check
				+ "],\"clients\":[\"agent-none\"]}");
		assertTrue(failed, failed.contains("Failed operating the check"));

		monitoring("auto_mid_selection", "mids", "{\"midSelection\":[{\"agentId\":\"agent-two\",\"mids\":"
				+ "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"id\":\"mid-one\"}]}]}");
		assertTrue(received(messages, "mid").contains("mid-one"));

		AgentHarness.scriptInclude("MonitorResultParser", "Packages.com.quavonia.mid.mon.ResultQueueRegistry.getInstance().offer(checkResult);");
		AgentHarness.response(AgentHarness.queue("SystemCommand", "MonitorResultParser", "invalidate_cache",
				"<parameters><parameter name=\"type\" value=\"script_include\"/></parameters>"));
		agent.getBasicRemote().sendBinary(ByteBuffer.wrap(("event\n{\"timestamp\":1,\"check\":{\"command\":\"check-load\","
				+ "\"status\":0,\"output\":\"load-ok\",\"metadata\":{\"labels\":{\"check_full_name\":\"policy: cpu, check:load\"}}}}")
				.getBytes("UTF-8")));
		String reported = AgentHarness.await("ecc_queue", "queue=input^topic=MonitoringProbe^name=on_demand_request"
				+ "^payloadLIKEload-ok", 60).get("payload");
		assertTrue(reported, reported.contains("agent-two") && reported.contains("policy: cpu, check:load"));

		String deleted = monitoring("policy_deleted", "p1", "");
		assertTrue(deleted, deleted.contains("\"agent-two\" : 0"));
		agent.close();
		processed(command("STOP", MON, "mon6"));
		processed(command("STOP", WEB, "web6"));
	}

	static void refused(String sysId, String error) throws Exception {
		AgentHarness.await("ecc_queue", "sys_id=" + sysId + "^state=error^error_stringLIKE" + error, 180);
	}

	@Test
	public void extensionCommandsRefuseInvalidParametersAndUnknownExtensions() throws Exception {
		refused(command("TEST_PARAMETERS", "com.quavonia.mid.extension.probesim.ProbeSim", "", "delay", "-1", "repeat", "1",
				"payload", "x"), "delay was less than 0");
		refused(command("START", WEB, "web7", "port_number", "8080", "authentication_type", "3"), "AuthenticationType not found");
		refused(command("START", "com.quavonia.mid.extension.NoSuchExtension", "none1"), "was not found");
		refused(command("STOP", TRAP, "never-started"), "not currently active");
	}
}
