/*
 * HTTP, file, DNS, REST and script jobs against a small HTTP server in the test JVM (127.0.0.1,
 * port 0) and names from this machine's resolver.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
	}

	@AfterClass
	public static void stop() {
		sServer.stop(0);
	}

	/** Echoes method, the X-Test header and the body; /missing answers 404. */
	private static void handle(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream is = ex.getRequestBody();
		for (int b; (b = is.read()) != -1;)
			in.write(b);
		String path = ex.getRequestURI().getPath();
		byte[] out = ("echo " + ex.getRequestMethod() + " " + path + " x-test=" + ex.getRequestHeaders().getFirst("X-Test")
				+ " body=" + in.toString("UTF-8")).getBytes("UTF-8");
		ex.getResponseHeaders().set("Server", "TestServer/1.0");
		ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, "HEAD".equals(ex.getRequestMethod()) ? -1 : out.length);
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
}
