/*
 * The standard output and standard error text a script run produced.
 */
package com.draritra.automation_common.mid.toolkit.api;

public class ScriptResult {
	private final String fStandardOutput;
	private final String fStandardError;

	public ScriptResult(String standardOutput, String standardError) {
		fStandardOutput = standardOutput;
		fStandardError = standardError;
	}

	public String getStandardOutput() {
		return fStandardOutput;
	}

	public String getStandardError() {
		return fStandardError;
	}
}
