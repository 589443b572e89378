/*
 * Supplies the SOAP ACLs of a table, which RemoteGlideRecord checks before each operation.
 */
package com.glide.communications;

public interface ISOAPACLGetter {
	SOAP_TableACLs getTableACLs(String tableName);
}
