/*
 * Script jobs: JavascriptProbe (inline script, a MID script include from the instance, a script
 * error), GroovyScriptRunner (a script from the agent's scripts/Groovy folder) and MultiProbe
 * (sub-probes run in order, payloads merged).
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptJobsTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	@Test
	public void javascriptProbeRunsInlineScriptsAndReportsErrors() throws Exception {
		String ok = HTTPJobsTest.answer("JavascriptProbe", "inline", "127.0.0.1",
				HTTPJobsTest.params("script", "'js-' + (6 * 7) + '-' + probe.getParameter('source')"));
		assertTrue(ok, ok.contains("<output>js-42-127.0.0.1</output>"));

		String bad = HTTPJobsTest.answer("JavascriptProbe", "inline", "127.0.0.1",
				HTTPJobsTest.params("script", "throw new Error('script-broke')"));
		assertTrue(bad, bad.contains("Evaluation error: ") && bad.contains("script-broke") && bad.contains("error=\""));

		// 'Aa' and 'BB' hash alike; the second source must still be the one that runs
		HTTPJobsTest.answer("JavascriptProbe", "same-name", "127.0.0.1", HTTPJobsTest.params("script", "'Aa'"));
		String redefined = HTTPJobsTest.answer("JavascriptProbe", "same-name", "127.0.0.1", HTTPJobsTest.params("script", "'BB'"));
		assertTrue(redefined, redefined.contains("<output>BB</output>"));
	}

	@Test
	public void javascriptProbeRunsScriptInclude() throws Exception {
		AgentHarness.scriptInclude("TestProbeInclude", "function TestProbeInclude(probe) { this.probe = probe; }\n"
				+ "TestProbeInclude.prototype.run = function() { this.probe.createOutputResult('include-ran'); };");
		AgentHarness.response(AgentHarness.queue("SystemCommand", "TestProbeInclude", "invalidate_cache",
				HTTPJobsTest.params("type", "script_include")));
		String payload = HTTPJobsTest.answer("JavascriptProbe", "TestProbeInclude", "127.0.0.1", "<parameters/>");
		assertTrue(payload, payload.contains("<output>include-ran</output>"));
	}

	@Test
	public void groovyScriptRunnerReturnsResultOrError() throws Exception {
		File dir = new File(System.getProperty("MID_RUN_DIR"), "scripts/Groovy");
		dir.mkdirs();
		Files.write(new File(dir, "echo.groovy").toPath(), "'groovy-' + fParameters.get('source')".getBytes("UTF-8"));
		Files.write(new File(dir, "fail.groovy").toPath(), "throw new IllegalStateException('groovy-broke')".getBytes("UTF-8"));

		String ok = HTTPJobsTest.answer("GroovyScriptRunner", "echo", "127.0.0.1", HTTPJobsTest.params("script", "echo.groovy"));
		assertTrue(ok, ok.contains("name=\"groovy_result\" value=\"groovy-127.0.0.1\""));

		String bad = HTTPJobsTest.answer("GroovyScriptRunner", "fail", "127.0.0.1", HTTPJobsTest.params("script", "fail.groovy"));
		assertTrue(bad, bad.contains("groovy-broke"));
	}

	@Test
	public void multiProbeRunsSubProbesInOrder() throws Exception {
		String payload = "<probes><parameters><parameter name=\"shared\" value=\"both\"/></parameters>"
				+ probe("second", 2, "'two-' + probe.getParameter('shared')") + probe("first", 1, "'one'") + "</probes>";
		String answer = HTTPJobsTest.answer("MultiProbe", "multi", "127.0.0.1", payload);
		int one = answer.indexOf("<output>one</output>"), two = answer.indexOf("<output>two-both</output>");
		assertTrue(answer, one > 0 && two > one && answer.contains("id=\"second\""));
	}

	private static String probe(String id, int order, String script) {
		return "<probe topic=\"JavascriptProbe\" name=\"" + id + "\" order=\"" + order + "\" id=\"" + id + "\">"
				+ HTTPJobsTest.params("script", script) + "</probe>";
	}
}
