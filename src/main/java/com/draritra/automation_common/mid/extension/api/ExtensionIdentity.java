/*
 * What an extension reports about itself: its context sys_id, author, description and version.
 */
package com.draritra.automation_common.mid.extension.api;

public class ExtensionIdentity {
	private final String fSysId;
	private final String fAuthor;
	private final String fDescription;
	private final String fVersion;

	public ExtensionIdentity(String sysId, String author, String description, String version) {
		fSysId = sysId;
		fAuthor = author;
		fDescription = description;
		fVersion = version;
	}

	@Override
	public String toString() {
		return fDescription + " " + fVersion + " by " + fAuthor + " (" + fSysId + ")";
	}
}
