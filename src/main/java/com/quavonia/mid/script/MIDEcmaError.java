/*
 * A script error raised by Rhino, wrapped with the script it came from (cache key and source) so
 * the log tells which script and line failed.
 */
package com.quavonia.mid.script;

import org.mozilla.javascript.EcmaError;

public class MIDEcmaError extends RuntimeException {

	private final String fLogMessage;

	public MIDEcmaError(EcmaError error, String scriptKey, String script) {
		super(error.getMessage(), error);
		StringBuilder sb = new StringBuilder();
		sb.append(error.getName()).append(": ").append(error.getErrorMessage());
		sb.append(" (").append(scriptKey == null ? "script" : scriptKey);
		if (error.lineNumber() > 0)
			sb.append("; line ").append(error.lineNumber());
		sb.append(")");
		String line = MIDRhinoExceptions.lineOf(error, script);
		if (line != null)
			sb.append("\n").append(line.trim());
		fLogMessage = sb.toString();
	}

	public String getLogMessage() {
		return fLogMessage;
	}
}
