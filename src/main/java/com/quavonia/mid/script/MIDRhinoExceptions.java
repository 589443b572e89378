/*
 * Turns errors from script evaluation into a readable log message: the error text plus the
 * script stack (file and line of each script frame) when Rhino provides one, logging it as a
 * script error.
 */
package com.quavonia.mid.script;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;

public class MIDRhinoExceptions {

	private static final Logger fLogger = LoggerFactory.getLogger(MIDRhinoExceptions.class);

	private String fLogMessage;

	public String getLogMessage() {
		return fLogMessage;
	}

	/** Logs a thrown script value with its script stack; false when there is no script stack. */
	public boolean detailTrace(String header, JavaScriptException e) {
		String stack = e.getScriptStackTrace();
		if (stack == null || stack.trim().isEmpty())
			return false;
		fLogMessage = e.details() + "\n" + stack.trim();
		fLogger.error(header + fLogMessage);
		return true;
	}

	/** Logs a Rhino error with its script stack (and the Java stack if asked); false when it has none. */
	public boolean analyzeStack(Throwable e, boolean showStack) {
		if (!(e instanceof RhinoException))
			return false;
		RhinoException re = (RhinoException) e;
		String stack = re.getScriptStackTrace();
		if (stack == null || stack.trim().isEmpty())
			return false;
		fLogMessage = re.details() + "\n" + stack.trim();
		if (showStack)
			fLogger.error(fLogMessage, e);
		else
			fLogger.error(fLogMessage);
		return true;
	}

	/** Records a syntax or evaluation error with the offending line of the script. */
	public void evalException(EvaluatorException e, String script) {
		StringBuilder sb = new StringBuilder("Script error: ").append(e.details());
		if (e.lineNumber() > 0)
			sb.append(" (line ").append(e.lineNumber()).append(")");
		String line = lineOf(e, script);
		if (line != null)
			sb.append("\n").append(line.trim());
		fLogMessage = sb.toString();
		fLogger.error(fLogMessage);
	}

	/** The source line the error points at, from Rhino or else from the script text; null if unknown. */
	static String lineOf(RhinoException e, String script) {
		String line = e.lineSource();
		if (line == null && script != null && e.lineNumber() > 0) {
			String[] lines = script.split("\n", -1);
			if (e.lineNumber() <= lines.length)
				line = lines[e.lineNumber() - 1];
		}
		return line;
	}

	public void logScriptError(Throwable e, String message) {
		fLogMessage = message;
		fLogger.error(message, e);
	}
}
