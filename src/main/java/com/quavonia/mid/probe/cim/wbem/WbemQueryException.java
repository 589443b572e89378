/*
 * A WBEM request that could not be completed: HTTP failure, CIM error header, no credential that
 * the server accepted, or a reply that is not CIM-XML.
 */
package com.quavonia.mid.probe.cim.wbem;

public class WbemQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public WbemQueryException(String message) {
		super(message);
	}
}
