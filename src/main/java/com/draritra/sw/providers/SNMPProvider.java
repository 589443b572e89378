/*
 * SNMP queries against the target: scalars, tables and walks.
 */
package com.draritra.sw.providers;

import com.draritra.sw.dto.CommandResultTable;

public interface SNMPProvider extends MIDServerDiscoveryProvider {
    CommandResultTable getTable(String tableOid, String[] columnsOid);

    CommandResultTable getTableV1Only(String tableOid, String[] columnsOid);

    boolean isCacheActive();
}
