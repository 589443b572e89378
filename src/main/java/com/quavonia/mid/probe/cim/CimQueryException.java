/*
 * A CIM query of the legacy CIM probe that cannot be parsed or run; the message names the query
 * and the token concerned where they are known.
 */
package com.quavonia.mid.probe.cim;

public class CimQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public CimQueryException(String message) {
		super(message);
	}

	public CimQueryException(String query, String token, String message) {
		super(message + " Query: `" + query + "`, token: `" + token + "`");
	}

	public CimQueryException(String query, String token, Throwable cause) {
		super(cause.getMessage() + " Query: `" + query + "`, token: `" + token + "`", cause);
	}

	public CimQueryException(TokenNode node, String message) {
		this(node.getQuery(), node.getName(), message);
	}

	public CimQueryException(TokenNode node, String message, Throwable cause) {
		super(message + " " + cause.getMessage() + " Query: `" + node.getQuery() + "`, token: `" + node.getName() + "`", cause);
	}

	/** The message alone, as the probe reports it. */
	@Override
	public String toString() {
		return getMessage();
	}
}
