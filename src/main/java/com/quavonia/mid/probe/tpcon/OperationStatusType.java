/*
 * Enumerates the outcome kinds an OperationStatus can wrap and print through str().
 */
package com.quavonia.mid.probe.tpcon;

public enum OperationStatusType {
	TERMINATION,
	FAILURE,
	SUCCESS,
	IRRELEVANT,
	NOP,
	MIXED,
	CANCELED,
	GRACEFUL_TERMINATION;
}
