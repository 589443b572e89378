/*
 * Parameter modes and SQL type names of stored procedure parameters.
 */
package com.draritra.commons.jdbc;

import java.sql.Types;

public interface IStoredProcedureConstants {
    String MODE_IN = "IN";
    String MODE_OUT = "OUT";
    String MODE_INOUT = "INOUT";
    /** The type code Oracle uses for a cursor returned through an output parameter. */
    int ORACLE_CURSOR = -10;

    /**
     * The java.sql.Types code for a type name such as "VARCHAR" or "integer"; "CURSOR" is the
     * Oracle cursor type, and a decimal number is taken as the code itself.
     */
    static int getSQLTypeFromName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing SQL type name");
        }
        String n = name.trim().toUpperCase();
        if ("CURSOR".equals(n)) {
            return ORACLE_CURSOR;
        }
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            // not a number: look the name up below
        }
        try {
            return Types.class.getField(n).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unknown SQL type `" + name + "`");
        }
    }
}
