/*
 * The installer wizard (InstallerUI) under Xvfb: started by its main from a working directory that
 * holds the shipped home files, config.xml and the wrapper configuration, then driven
 * page by page on the EDT against an instance stand-in. Runs in a test JVM of its own (see pom.xml),
 * with that directory as its working directory.
 */
package com.quavonia.mid;

import static com.quavonia.mid.installer.MIDInstallUIConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.quavonia.mid.installer.InstallerUI;
import com.quavonia.mid.installer.MessageLabelPanel;

import instance.InstanceStandIn;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerJobsTest {

	private static final File HOME = new File(System.getProperty("user.dir"));
	private static InstanceStandIn sInstance;
	private static Frame sFrame;

	@BeforeClass
	public static void startWizard() throws Exception {
		sInstance = new InstanceStandIn("mid_user", "mid_pw");
		int port = sInstance.start(0);
		FileUtils.cleanDirectory(HOME);
		FileUtils.copyDirectory(new File(System.getProperty("basedir"), "home"), HOME);
		new File(HOME, "start.sh").setExecutable(true);
		// left from a test whose config.xml was moved aside: main puts it back
		FileUtils.writeStringToFile(new File(HOME, "BACKUP_config.xml"), "<parameters>\n"
				+ "<parameter name=\"url\" value=\"http://127.0.0.1:" + port + "/\"/>\n"
				+ "<parameter name=\"mid.instance.username\" value=\"mid_user\"/>\n"
				+ "<parameter name=\"mid.instance.password\" value=\"\"/>\n<parameter name=\"name\" value=\"\"/>\n"
				+ "<parameter name=\"mid_sys_id\" value=\"\"/>\n<parameter name=\"mid.disable_amb\" value=\"true\"/>\n"
				+ "</parameters>\n", StandardCharsets.UTF_8);
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		FileUtils.writeStringToFile(new File(HOME, "conf/wrapper-override.conf"), "# wrapper settings\n#\n"
				+ "wrapper.name=snc_mid\nwrapper.displayname=MID Server\nwrapper.java.classpath.1=" + cp + "\n",
				StandardCharsets.UTF_8);
		InstallerUI.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.isVisible())
				sFrame = f;
	}

	@AfterClass
	public static void stop() throws Exception {
		File pid = new File(HOME, "agent.pid");
		if (pid.isFile())
			new ProcessBuilder("kill", FileUtils.readFileToString(pid, StandardCharsets.UTF_8).trim()).start().waitFor();
		sInstance.stop();
	}

	/** Main restores config.xml from its BACKUP_ copy; page 1 shows its URL and user. */
	@Test
	public void a_startRestoresConfigAndFillsPage1() throws Exception {
		assertTrue(new File(HOME, "config.xml").isFile());
		assertTrue(text(SN_INSTANCE_URL).startsWith("http://127.0.0.1:"));
		assertEquals("mid_user", text(SN_MID_USERNAME));
	}

	/** The proxy box and help button show their images; empty mandatory fields and a non-numeric port are refused. */
	@Test
	public void b_emptyFieldsAreRefused() throws Exception {
		String url = text(SN_INSTANCE_URL);
		setText(SN_INSTANCE_URL, "");
		assertEquals(MANDATORY_URL_MSG, testConnection());
		setText(SN_INSTANCE_URL, url);
		assertEquals(MANDATORY_PASSWORD_MSG, testConnection());
		setText(SN_MID_PASSWORD, "x");
		click(USE_PROXY);
		AbstractButton box = button(USE_PROXY);
		assertTrue(box.getIcon().getIconWidth() > 0 && box.getSelectedIcon().getIconWidth() > 0
				&& button("Help").getIcon().getIconWidth() > 0);
		assertEquals(MANDATORY_PROXY_HOST_MSG, testConnection());
		setText(PROXY_HOST, "127.0.0.1");
		setText(PROXY_PORT, "80a");
		assertEquals(PROXY_PORT_NUM_MSG, testConnection());
		click(USE_PROXY);
		assertFalse(button(NEXT_TEXT).isEnabled());
	}

	/** A wrong password: the stand-in refuses every request, and the page shows the code's error. */
	@Test
	public void c_wrongPasswordShowsItsError() throws Exception {
		setText(SN_MID_PASSWORD, "wrong");
		assertEquals("Unable to connect to instance.", testConnection());
		assertFalse(button(NEXT_TEXT).isEnabled());
		assertTrue(new File(HOME, "config.xml").isFile());
		assertFalse(new File(HOME, "BACKUP_config.xml").exists());
	}

	/** Through tinyproxy (.ci/hosts/tinyproxy.sh), whose log shows the request, the right password passes. */
	@Test
	public void d_connectionTestPassesThroughProxy() throws Exception {
		setText(SN_MID_PASSWORD, "mid_pw");
		click(USE_PROXY);
		setText(PROXY_HOST, "127.0.0.1");
		setText(PROXY_PORT, "8899");
		setText(PROXY_USERNAME, "proxy_user");
		setText(PROXY_PASSWORD, "proxy_pw");
		assertEquals(SUCCESFUL_CONNECTION_MSG, testConnection());
		assertTrue(button(NEXT_TEXT).isEnabled());
		String log = FileUtils.readFileToString(new File("/tmp/mid-tinyproxy/tinyproxy.log"), StandardCharsets.UTF_8);
		assertTrue(log.contains("POST " + text(SN_INSTANCE_URL)));
	}

	/** Page 2 allows Next once a name is typed; page 3 sums up the entered values. */
	@Test
	public void e_namePageAndSummary() throws Exception {
		click(NEXT_TEXT);
		assertFalse(button(NEXT_TEXT).isEnabled());
		setText(MID_NAME, "inst_mid");
		onEdt(() -> {
			Component name = find(sFrame, MID_NAME);
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_D, 'd'));
			return null;
		});
		assertTrue(button(NEXT_TEXT).isEnabled());
		click(NEXT_TEXT);
		String summary = onEdt(() -> ((JTextPane) find(sFrame, SN_INSTANCE_URL, JTextPane.class)).getText());
		assertTrue(summary, summary.contains("mid_user") && summary.contains("inst_mid"));
	}

	/** Page 4 saves config.xml and the wrapper configuration; a failed save keeps Start disabled. */
	@Test
	public void f_savesConfigAndWrapper() throws Exception {
		File wrapperFile = new File(HOME, "conf/wrapper-override.conf");
		File aside = new File(HOME, "wrapper.aside");
		assertTrue(wrapperFile.renameTo(aside) && wrapperFile.mkdir());
		click(NEXT_TEXT);
		assertTrue(onEdt(() -> ((JTextPane) find(sFrame, null, JTextPane.class)).getText()).contains("error while attempting to save"));
		assertFalse(button(START_MID_BUTTON_TEXT).isEnabled());
		assertTrue(wrapperFile.delete() && aside.renameTo(wrapperFile));
		click(PREV_TEXT);
		click(NEXT_TEXT);
		assertTrue(button(START_MID_BUTTON_TEXT).isEnabled());
		String config = FileUtils.readFileToString(new File(HOME, "config.xml"), StandardCharsets.UTF_8);
		assertTrue(config, config.contains("name=\"name\" value=\"inst_mid\"")
				&& config.contains("name=\"mid.instance.password\" value=\"mid_pw\"")
				&& config.contains("name=\"mid.proxy.use_proxy\" value=\"true\"")
				&& config.contains("name=\"mid.proxy.host\" value=\"127.0.0.1\"")
				&& config.contains("name=\"mid.proxy.port\" value=\"8899\"")
				&& config.contains("name=\"mid.proxy.username\" value=\"proxy_user\"")
				&& config.contains("name=\"mid.proxy.password\" value=\"proxy_pw\""));
		List<String> wrapper = FileUtils.readLines(wrapperFile, StandardCharsets.UTF_8);
		assertEquals("# This file was updated by the MID installer.", wrapper.get(0));
		assertEquals("wrapper.name=snc_mid", wrapper.get(2));
	}

	/** Start MID Server runs start.sh: without it the page says so; with it the agent registers Up. */
	@Test
	public void g_startsTheAgent() throws Exception {
		File script = new File(HOME, "start.sh");
		File aside = new File(HOME, "start.sh.aside");
		assertTrue(script.renameTo(aside));
		click(START_MID_BUTTON_TEXT);
		assertEquals(MID_UNABLE_START_MSG, message());
		assertTrue(aside.renameTo(script));
		click(PREV_TEXT);
		click(NEXT_TEXT);
		click(START_MID_BUTTON_TEXT);
		assertEquals(MID_SERVER_START_MSG, message());
		Map<String, String> agent = await("ecc_agent", "name=inst_mid^status=Up", 120);
		assertEquals("inst_mid", agent.get("name"));
	}

	private static Map<String, String> await(String table, String query, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			List<Map<String, String>> rows = sInstance.query(table, query);
			if (!rows.isEmpty())
				return rows.get(0);
			Thread.sleep(1000);
		}
		throw new AssertionError("no " + table + " row matching " + query);
	}

	/** Clicks Test your connection and returns the message once the test has finished. */
	private static String testConnection() throws Exception {
		click(TEST_CONNECTION_BUTTON_TEXT);
		Thread.sleep(300);
		long end = System.currentTimeMillis() + 60000;
		while (!button(TEST_CONNECTION_BUTTON_TEXT).isEnabled() || message().startsWith(TESTING_CONNECTION)
				|| message().isEmpty()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("connection test still running: " + message());
			Thread.sleep(200);
		}
		return message();
	}

	private static String message() throws Exception {
		return onEdt(() -> {
			Container panel = (Container) find(sFrame, null, MessageLabelPanel.class);
			return ((JTextPane) find(panel, null, JTextPane.class)).getText();
		});
	}

	private static AbstractButton button(String name) throws Exception {
		return onEdt(() -> (AbstractButton) find(sFrame, name));
	}

	private static void click(String name) throws Exception {
		onEdt(() -> {
			((AbstractButton) find(sFrame, name)).doClick();
			return null;
		});
	}

	private static String text(String name) throws Exception {
		return onEdt(() -> ((JTextField) find(sFrame, name)).getText());
	}

	private static void setText(String name, String text) throws Exception {
		onEdt(() -> {
			((JTextField) find(sFrame, name)).setText(text);
			return null;
		});
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** The showing button or text field whose accessible name (a button's text) starts so. */
	private static Component find(Container root, String name) {
		Component c = find(root, name, AbstractButton.class);
		return c != null ? c : find(root, name, JTextField.class);
	}

	/** The first showing component of this type whose accessible name starts so (any, if null). */
	private static Component find(Container root, String name, Class<?> type) {
		for (Component c : root.getComponents()) {
			if (!c.isShowing())
				continue;
			if (type.isInstance(c) && (name == null || String.valueOf(c.getAccessibleContext().getAccessibleName()).startsWith(name)))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, name, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
