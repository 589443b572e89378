/*
 * Arguments of SNMP_TABLE: table entry OID, columns and optional v1/v3 contexts.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class SnmpTableCommandArguments extends BaseCommandArguments {

    private final String tableOid;
    private final String[] columns;
    private final String snmpV1Context;
    private final String snmpV3Context;

    public SnmpTableCommandArguments(ExecutionContext context, String tableOid, String[] columns) {
        this(context, tableOid, columns, null, null);
    }

    public SnmpTableCommandArguments(ExecutionContext context, String tableOid, String[] columns, String snmpV1Context, String snmpV3Context) {
        super(context);
        this.tableOid = tableOid;
        this.columns = columns;
        this.snmpV1Context = snmpV1Context;
        this.snmpV3Context = snmpV3Context;
    }

    public String getTableOid() { return tableOid; }
    public String[] getColumns() { return columns; }
    public String getSnmpV1Context() { return snmpV1Context; }
    public String getSnmpV3Context() { return snmpV3Context; }
}
