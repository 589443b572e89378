/*
 * Properties that switch on extra debug logging for one area; see DebugLogger.
 */
package com.glide.util;

public enum DebugLogProperty {
	IMPORT_DEBUG_PROPERTY("mid.import.debug");

	private final String fName;

	DebugLogProperty(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}
