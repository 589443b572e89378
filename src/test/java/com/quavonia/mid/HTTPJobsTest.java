/*
 * HTTP, file, REST and event jobs against a small HTTP server in the test JVM (127.0.0.1, port 0):
 * HTTPProbe, HTTPClassyProbe, ReceiveFile, SendFile, RESTProbe, AWSRESTProbe and SNEventSender.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draritra.commons.eventmgmt.Event;
import com.quavonia.mid.probe.event.SNEventSender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HTTPJobsTest {

	private static HttpServer sServer;
	private static String sBase;

	@BeforeClass
	public static void start() throws Exception {
		AgentHarness.instance();
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.createContext("/", HTTPJobsTest::handle);
		sServer.start();
		sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
		credential("cred-classy", "basic_auth", "classy", "pw");
		credential("cred-aws", "aws", "AKIDTEST", "secret-key");
		AgentHarness.response(AgentHarness.queue("SystemCommand", "credentials_reload", "credentials_reload", "<parameters/>"));
	}

	private static void credential(String id, String type, String user, String password) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("sys_id", id);
		row.put("name", id);
		row.put("type", type);
		row.put("user_name", user);
		row.put("password", password);
		AgentHarness.instance().insert("discovery_credentials", row);
	}

	@AfterClass
	public static void stop() {
		sServer.stop(0);
	}

	/**
	 * Echoes method, path, the X-Test header and the body; /missing answers 404, /secure 401 without
	 * the basic login classy:pw, /aws 403 without a signed (AWS4-HMAC-SHA256) authorization.
	 */
	private static void handle(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream is = ex.getRequestBody();
		for (int b; (b = is.read()) != -1;)
			in.write(b);
		String path = ex.getRequestURI().getPath();
		byte[] out = ("echo " + ex.getRequestMethod() + " " + path + " x-test=" + ex.getRequestHeaders().getFirst("X-Test")
				+ " body=" + in.toString("UTF-8")).getBytes("UTF-8");
		ex.getResponseHeaders().set("Server", "TestServer/1.0");
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		int status = path.startsWith("/missing") ? 404 : path.startsWith("/secure") && !auth.equals("Basic Y2xhc3N5OnB3") ? 401
				: path.startsWith("/aws") && !auth.startsWith("AWS4-HMAC-SHA256 Credential=AKIDTEST/") ? 403 : 200;
		ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!"HEAD".equals(ex.getRequestMethod()))
				os.write(out);
		}
	}

	static String params(String... pairs) {
		StringBuilder sb = new StringBuilder("<parameters>");
		for (int i = 0; i < pairs.length; i += 2)
			sb.append("<parameter name=\"").append(pairs[i]).append("\" value=\"")
					.append(pairs[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
		return sb.append("</parameters>").toString();
	}

	static String answer(String topic, String name, String source, String payload) throws Exception {
		return AgentHarness.response(AgentHarness.queue(topic, name, source, payload)).get("payload");
	}

	@Test
	public void httpProbeReadsServerHeaderAndRunsMethods() throws Exception {
		String port = String.valueOf(sServer.getAddress().getPort());
		String server = answer("HTTPProbe", "127.0.0.1", "127.0.0.1", params("port", port));
		assertTrue(server, server.contains("version=\"TestServer/1.0\""));

		String post = answer("HTTPProbe", sBase, "127.0.0.1",
				params("url", sBase + "/items", "method", "post", "headers", "X-Test=one", "body", "hello-body"));
		assertTrue(post, post.contains("response=\"200\""));
		assertTrue(post, post.contains("echo POST /items x-test=one body=hello-body"));

		String missing = answer("HTTPProbe", sBase, "127.0.0.1", params("url", sBase + "/missing", "method", "delete"));
		assertTrue(missing, missing.contains("response=\"404\""));
		assertTrue(missing, missing.contains("echo DELETE /missing"));
	}

	@Test
	public void httpClassyProbeMatchesWithBasicAuth() throws Exception {
		String dto = "[{\"protocol\":\"http\",\"path\":\"secure/status\",\"ports\":[\"" + sServer.getAddress().getPort()
				+ "\"],\"classifiers\":[{\"operator\":\"starts_with\",\"value\":\"nope\",\"sysId\":\"c1\"},"
				+ "{\"operator\":\"contains\",\"value\":\"GET /secure/status\",\"sysId\":\"c2\"}]}]";
		String payload = answer("HTTPClassyProbe", "127.0.0.1", "127.0.0.1",
				params("port", String.valueOf(sServer.getAddress().getPort()), "HTTPClassyDTO", dto));
		assertTrue(payload, payload.contains("<output>c2</output>"));
	}

	@Test
	public void receiveFileDownloadsOrReportsFailure() throws Exception {
		File dir = Files.createTempDirectory("recv").toFile();
		String ok = answer("ReceiveFile", sBase + "/files/a.txt", "127.0.0.1", params("output", dir.getPath()));
		assertTrue(ok, ok.contains("downloaded=\"true\""));
		assertTrue(new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8").startsWith("echo GET /files/a.txt"));
		String query = answer("ReceiveFile", sBase + "/files/c.txt?x=1", "127.0.0.1", params("output", dir.getPath()));
		assertTrue(query, query.contains("downloaded=\"true\"") && new File(dir, "c.txt").isFile());

		String missing = answer("ReceiveFile", sBase + "/missing/b.txt", "127.0.0.1", params("output", dir.getPath()));
		assertTrue(missing, missing.contains("error_string=\"Unable to download\""));
	}

	@Test
	public void sendFileServesItsFileOnce() throws Exception {
		File file = File.createTempFile("send", ".txt");
		Files.write(file.toPath(), "file-to-send".getBytes("UTF-8"));
		Set<Integer> before = listeningPorts();
		String id = AgentHarness.queue("SendFile", file.getPath(), "127.0.0.1", "<parameters/>");
		// Other programs on the machine may open ports meanwhile: the file's server is the new port that sends it.
		int port = -1;
		for (int i = 0; i < 600 && port < 0; i++, Thread.sleep(250)) {
			Set<Integer> opened = listeningPorts();
			opened.removeAll(before);
			for (int candidate : opened) {
				java.net.URLConnection c = new URL("http://127.0.0.1:" + candidate + "/other").openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(2000);
				try (InputStream in = c.getInputStream()) {
					assertEquals("file-to-send", new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
					port = candidate;
				} catch (java.io.IOException e) {
					before.add(candidate);
				}
			}
		}
		String payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("listening=\"true\"") && payload.contains("port=\"" + port + "\""));
	}

	/** The TCP ports in LISTEN state on this machine (Linux /proc). */
	private static Set<Integer> listeningPorts() throws Exception {
		Set<Integer> ports = new HashSet<Integer>();
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 3 && f[3].equals("0A"))
					ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
			}
		return ports;
	}

	@Test
	public void restProbeSendsRequestAndReportsErrorStatus() throws Exception {
		String ok = answer("RESTProbe", "rest", "127.0.0.1", params("rest_endpoint", sBase + "/api/items", "http_method", "put",
				"headers", "{\"X-Test\":\"rest\"}", "content", "rest-body"));
		assertTrue(ok, ok.contains("<status_code>200</status_code>"));
		assertTrue(ok, ok.contains("echo PUT /api/items x-test=rest body=rest-body"));

		String missing = answer("RESTProbe", "rest", "127.0.0.1", params("rest_endpoint", sBase + "/missing"));
		assertTrue(missing, missing.contains("<status_code>404</status_code>") && missing.contains("HTTP 404"));
	}

	@Test
	public void awsRestProbeSignsItsRequest() throws Exception {
		String payload = answer("AWSRESTProbe", "aws", "127.0.0.1", params("rest_endpoint", sBase + "/aws/?Action=List",
				"aws_region", "us-east-1", "aws_service", "ec2", "credential_id", "cred-aws"));
		assertTrue(payload, payload.contains("<status_code>200</status_code>"));
		assertTrue(payload, payload.contains("echo GET /aws/"));
	}

	@Test
	public void eventSenderPostsToTheInstance() throws Exception {
		Event event = new Event();
		event.setSource("HTTPJobsTest");
		event.setText("event-from-sender");
		assertTrue(new SNEventSender().sendEvent(event));
		Map<String, String> row = AgentHarness.await("em_event", "description=event-from-sender", 30);
		assertEquals("HTTPJobsTest", row.get("source"));
	}
}
