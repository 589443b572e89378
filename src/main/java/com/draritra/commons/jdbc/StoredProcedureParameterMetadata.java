/*
 * What the driver reports about a stored procedure parameter: its Java class and SQL type.
 */
package com.draritra.commons.jdbc;

public class StoredProcedureParameterMetadata {
    private final String fClassName;
    private final int fType;

    public StoredProcedureParameterMetadata(String className, int type) {
        fClassName = className;
        fType = type;
    }

    public String getClassName() {
        return fClassName;
    }

    public int getType() {
        return fType;
    }
}
