/*
 * Auto-upgrade, in a test JVM of its own (it ends with the agent stopping for the upgrade): the
 * agent starts with installed packages and a build stamp; the instance then assigns newer
 * packages served by an HTTP server in this JVM, and SystemCommand upgradeNow runs the pre-upgrade
 * check, downloads the packages, unpacks them and hands over to the upgrade program. A package
 * that cannot be downloaded fails the upgrade first.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpgradeJobsTest {

	private static final String SUFFIX = ".linux.x86-64.zip";

	/** The upgrade program shipped in the test's upgrade package: records the arguments it was given. */
	public static class Runner {
		public static void main(String[] args) throws Exception {
			Files.write(new File(args[1], "upgrade-runner.txt").toPath(), String.join(" ", args).getBytes());
		}
	}

	@Test
	public void upgradeNowDownloadsUnpacksAndHandsOver() throws Exception {
		File home = new File(System.getProperty("MID_RUN_DIR"));
		Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = served.get(ex.getRequestURI().getPath().substring(1));
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			ex.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";

		// as soon as the harness has made the new home: release old-1 installed and assigned
		// the working directory: the build stamp, work/ for the remote properties, no keystore of a former run
		org.apache.commons.io.FileUtils.deleteDirectory(new File("keystore"));
		write(new File("properties/glide.properties"), "mid.buildstamp=old-1\n".getBytes());
		new File("work").mkdirs();
		new File(home, "config.xml").delete();
		Thread installer = new Thread(() -> {
			try {
				while (AgentHarness.started() == null || !new File(home, "config.xml").isFile())
					Thread.sleep(5);
				for (String name : new String[] { "mid-core", "mid-upgrade" }) {
					write(new File(home, "package/meta/" + name + ".meta.properties"),
							("name=" + name + "\nbuildstamp=old-1\nos=linux\narch=x86-64\n").getBytes());
					AgentHarness.started().insert("mid_package", PerlMonitorJobsTest.fields("url", base + name + ".old-1" + SUFFIX));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		installer.start();
		AgentHarness.instance();
		installer.join();
		assertEquals("old-1", AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("version"));
		String core = AgentHarness.await("mid_package", "urlLIKEmid-core", 5).get("sys_id");
		String upgrader = AgentHarness.await("mid_package", "urlLIKEmid-upgrade", 5).get("sys_id");
		// the start has finished once its monitors report
		AgentHarness.await("ecc_queue", "queue=input^topic=queue.stats", 180);

		// release new-2 is assigned; its core package cannot be downloaded yet
		served.put("mid-upgrade.new-2.preUpgradeCheck.zip", zip("test.txt",
				"Download and extraction of the test package was successful.".getBytes(), "UpgradeCheckAPI/UpgradeCheckAPI.psm1", "".getBytes()));
		served.put("mid-upgrade.new-2" + SUFFIX, zip("agent/upgrade/runner.jar", runnerJar()));
		AgentHarness.instance().update("mid_package", core, "url", base + "mid-core.new-2" + SUFFIX);
		AgentHarness.instance().update("mid_package", upgrader, "url", base + "mid-upgrade.new-2" + SUFFIX);
		AgentHarness.queue("SystemCommand", "upgradeNow", "upgradeNow", "<parameters/>");
		AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Upgrade Failed", 120);

		served.put("mid-core.new-2" + SUFFIX, zip("agent/lib/core.txt", "core new-2".getBytes()));
		AgentHarness.queue("SystemCommand", "upgradeNow", "upgradeNow", "<parameters/>");
		File handedOver = new File(home, "upgrade-runner.txt");
		for (long end = System.currentTimeMillis() + 120000; !handedOver.isFile() && System.currentTimeMillis() < end;)
			Thread.sleep(2000);
		String args = new String(Files.readAllBytes(handedOver.toPath()), StandardCharsets.UTF_8);
		assertTrue(args, args.endsWith("mid-upgrade.new-2" + SUFFIX + " " + home.getCanonicalPath() + " " + AgentHarness.NAME));
		assertEquals("Down", AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME + "^status=Down", 120).get("status"));
		http.stop(0);
	}

	private static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** A zip of the given entry names and contents. */
	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry((String) entries[i]));
				zos.write((byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] runnerJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Runner.class.getName());
		String entry = Runner.class.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
				InputStream in = UpgradeJobsTest.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new ZipEntry(entry));
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				jar.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}
}
