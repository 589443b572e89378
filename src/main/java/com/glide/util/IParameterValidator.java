/*
 * Decides whether a value may be substituted for a named parameter (see ParamString).
 */
package com.glide.util;

public interface IParameterValidator {
	boolean validateParameter(String name, String value);
}
