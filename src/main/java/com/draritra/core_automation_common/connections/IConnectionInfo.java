/*
 * Where a connection goes and with which credential: host, port and credential sys_id.
 */
package com.draritra.core_automation_common.connections;

public interface IConnectionInfo {
	String getCredentialSysId();

	String getHost();

	int getPort();
}
