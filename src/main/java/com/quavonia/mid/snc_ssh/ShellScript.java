/*
 * One script referenced from an SSH command: the text that referenced it in the command (e.g.
 * "sh ${file:probe.sh}"), the interpreter to run it with, its name and its body. The body is kept
 * as the builder given (or a copy of the text), so later edits through getScript() are seen by
 * whoever renders it.
 */
package com.quavonia.mid.snc_ssh;

public class ShellScript {
	private final String fOriginalMatch;
	private final String fExecutable;
	private final String fName;
	private final StringBuilder fScript;

	public ShellScript(String originalMatch, String executable, String name, CharSequence script) {
		fOriginalMatch = originalMatch;
		fExecutable = executable;
		fName = name;
		fScript = script instanceof StringBuilder ? (StringBuilder) script : new StringBuilder(script == null ? "" : script);
	}

	public String getOriginalMatch() {
		return fOriginalMatch;
	}

	public String getExecutable() {
		return fExecutable;
	}

	public String getName() {
		return fName;
	}

	public StringBuilder getScript() {
		return fScript;
	}
}
