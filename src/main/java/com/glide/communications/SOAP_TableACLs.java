/*
 * The SOAP operations the instance allows on one table, read from a <table> element whose
 * attributes read, write, create and delete are "true" or "false" (a missing attribute allows).
 * DEFAULT_ALLOW_ACL allows everything; it is used when strict security is off.
 */
package com.glide.communications;

import org.w3c.dom.Element;

public class SOAP_TableACLs {
	public static final SOAP_TableACLs DEFAULT_ALLOW_ACL = new SOAP_TableACLs(true, true, true, true);

	private final boolean fRead;
	private final boolean fWrite;
	private final boolean fCreate;
	private final boolean fDelete;

	private SOAP_TableACLs(boolean read, boolean write, boolean create, boolean delete) {
		fRead = read;
		fWrite = write;
		fCreate = create;
		fDelete = delete;
	}

	public SOAP_TableACLs(Element table) {
		this(allows(table, "read"), allows(table, "write"), allows(table, "create"), allows(table, "delete"));
	}

	private static boolean allows(Element e, String name) {
		return !"false".equalsIgnoreCase(e.getAttribute(name).trim());
	}

	public boolean canRead() {
		return fRead;
	}

	public boolean canWrite() {
		return fWrite;
	}

	public boolean canCreate() {
		return fCreate;
	}

	public boolean canDelete() {
		return fDelete;
	}
}
