/*
 * A connection to the target host of one kind (SSH, WMI, SNMP, port scanner) held by an
 * execution context; it records permission problems met while running commands.
 */
package com.draritra.sw.context;

import java.util.LinkedHashSet;

public interface DiscoveryProvider {
    void addPermissionProblem(String problem);

    LinkedHashSet<String> getPermissionProblems();

    void terminate();
}
