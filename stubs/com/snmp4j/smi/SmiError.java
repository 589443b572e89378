/*
 * Stand-in for the commercial SNMP4J SMI compiler: one error found in a MIB file.
 */
package com.snmp4j.smi;

public class SmiError {

	private final int fRow;
	private final int fColumn;
	private final String fMessage;

	SmiError(int row, int column, String message) {
		fRow = row;
		fColumn = column;
		fMessage = message;
	}

	public int getRow() {
		return fRow;
	}

	public int getColumn() {
		return fColumn;
	}

	public String getMessage() {
		return fMessage;
	}
}
