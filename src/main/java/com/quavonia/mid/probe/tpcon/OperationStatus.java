/*
 * Wraps one OperationStatusType; success() and failure() build the two common outcomes, and str()
 * returns the constant's name, or "null" if built with null.
 */
package com.quavonia.mid.probe.tpcon;

public class OperationStatus {

	private OperationStatusType fType;

	public OperationStatus(OperationStatusType type) {
		fType = type;
	}

	public static OperationStatus success() {
		return new OperationStatus(OperationStatusType.SUCCESS);
	}

	public static OperationStatus failure() {
		return new OperationStatus(OperationStatusType.FAILURE);
	}

	public String str() {
		return String.valueOf(fType);
	}
}
