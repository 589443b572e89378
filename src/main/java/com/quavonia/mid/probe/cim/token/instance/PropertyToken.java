/*
 * The last element of a CIM query when it names a property (no underscore, unlike CIM class
 * names): only that property of the found instances is reported.
 */
package com.quavonia.mid.probe.cim.token.instance;

import com.quavonia.mid.probe.cim.Token;

import java.util.regex.Pattern;

public class PropertyToken extends Token {

	public PropertyToken(String name) {
		super(name);
	}

	public static class Parser {

		private static final Pattern PROPERTY = Pattern.compile("[A-Za-z][A-Za-z0-9]*");

		public boolean matches(String token) {
			return token != null && PROPERTY.matcher(token.trim()).matches();
		}

		public PropertyToken parse(String token) {
			return new PropertyToken(token.trim());
		}
	}
}
