/*
 * An ArrayList of strings, buildable straight from an array or a list of values.
 */
package com.glide.collections;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public static StringList asList(String... values) {
		return new StringList(values);
	}
}
