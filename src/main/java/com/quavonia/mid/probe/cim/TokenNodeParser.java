/*
 * Recognises one kind of step of a dot-separated CIM query and turns its text into a TokenNode.
 */
package com.quavonia.mid.probe.cim;

public interface TokenNodeParser {

	/** True when the whole text is a step of this kind. */
	boolean matches(String token);

	/** Parses a text that matches; index is the step's position in its query (0 = first). */
	TokenNode parse(String token, int index) throws CimQueryException;
}
