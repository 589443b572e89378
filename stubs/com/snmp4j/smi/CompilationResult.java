/*
 * Stand-in for the commercial SNMP4J SMI compiler: the outcome of compiling one MIB file.
 */
package com.snmp4j.smi;

import java.util.List;

public class CompilationResult {

	private final String fFileName;
	private final List<SmiError> fErrors;

	CompilationResult(String fileName, List<SmiError> errors) {
		fFileName = fileName;
		fErrors = errors;
	}

	public String getFileName() {
		return fFileName;
	}

	public List<SmiError> getSmiErrorList() {
		return fErrors;
	}
}
