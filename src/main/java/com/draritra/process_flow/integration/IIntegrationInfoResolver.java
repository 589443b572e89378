/*
 * Finds the integration info (connection details) for a connection alias or an inline connection.
 */
package com.draritra.process_flow.integration;

import com.draritra.core_automation_common.connections.IConnectionInfo;

public interface IIntegrationInfoResolver {
    IntegrationInfo getIntegrationInfo(String aliasID);

    IntegrationInfo getIntegrationInfo(IConnectionInfo connInfo);
}
