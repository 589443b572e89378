/*
 * A MIB file known to the MID Server: its name, last modification time and size.
 */
package com.quavonia.monitor.snmp;

import java.util.Date;

public class MIB {

	private final String fName;
	private final Date fLastModified;
	private final long fSize;

	public MIB(String name, Date lastModified, long size) {
		fName = name;
		fLastModified = lastModified;
		fSize = size;
	}

	public String getName() {
		return fName;
	}

	public Date getLastModified() {
		return fLastModified;
	}

	public long getSize() {
		return fSize;
	}
}
