/*
 * One named element of a parsed CIM query, decorated by further tokens (a class or method token
 * of a query step carries the property token that selects what is reported).
 */
package com.quavonia.mid.probe.cim;

import java.util.ArrayList;
import java.util.List;

public class Token {

	private final String fName;
	private final List<Token> fDecorators = new ArrayList<Token>();

	public Token(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public List<Token> getDecorators() {
		return fDecorators;
	}

	public void addDecorator(Token decorator) {
		fDecorators.add(decorator);
	}

	/** The first decorator of the given type, or null. */
	public <T extends Token> T findDecorator(Class<T> type) {
		for (Token t : fDecorators)
			if (type.isInstance(t))
				return type.cast(t);
		return null;
	}

	@Override
	public String toString() {
		return fDecorators.isEmpty() ? fName : fName + fDecorators;
	}
}
