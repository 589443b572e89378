/*
 * A HashMap from string keys to string values, optionally filled from another map.
 */
package com.glide.collections;

import java.util.HashMap;
import java.util.Map;

public class StringMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public StringMap() {
	}

	public StringMap(Map<String, String> values) {
		super(values);
	}
}
