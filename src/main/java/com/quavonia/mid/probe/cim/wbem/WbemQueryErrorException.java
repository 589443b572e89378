/*
 * The CIM server answered a WBEM request with an ERROR element (a CIM status code and its
 * description) instead of a return value.
 */
package com.quavonia.mid.probe.cim.wbem;

public class WbemQueryErrorException extends WbemQueryException {

	private static final long serialVersionUID = 1L;

	private final int fCode;

	public WbemQueryErrorException(String description, Integer code) {
		super("CIM error " + code + ": " + description);
		fCode = code;
	}

	public int getCode() {
		return fCode;
	}
}
