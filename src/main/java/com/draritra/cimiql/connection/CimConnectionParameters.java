/*
 * Connection defaults shared by the CIM transports.
 */
package com.draritra.cimiql.connection;

public final class CimConnectionParameters {
    /** Namespaces where CIM servers commonly keep their interop (profile registration) classes. */
    public static final String[] DEFAULT_INTEROP_NAMESPACES = { "interop", "root/interop", "root/PG_InterOp", "root/pg_interop" };

    private CimConnectionParameters() {
    }
}
