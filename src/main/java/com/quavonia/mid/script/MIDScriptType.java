/*
 * The kinds of script the MID Server runs; the name is the cache key prefix and what the instance
 * names in cache invalidation commands.
 */
package com.quavonia.mid.script;

public enum MIDScriptType {
	AD_HOC("ad_hoc"), MONITOR("monitor"), PROBE("probe"), SCRIPT_INCLUDE("script_include");

	private final String fName;

	MIDScriptType(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	/** The type with this name (or constant name), or null when there is none. */
	public static MIDScriptType get(String name) {
		for (MIDScriptType t : values())
			if (t.fName.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name))
				return t;
		return null;
	}
}
