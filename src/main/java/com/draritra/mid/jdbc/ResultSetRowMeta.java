/*
 * The class name, SQL type and display length of one result set column.
 */
package com.draritra.mid.jdbc;

public class ResultSetRowMeta {
    private final String fClassName;
    private final int fType;
    private final int fLength;

    public ResultSetRowMeta(String className, int type, int length) {
        fClassName = className;
        fType = type;
        fLength = length;
    }

    public String getClassName() {
        return fClassName;
    }

    public int getType() {
        return fType;
    }

    public int getLength() {
        return fLength;
    }
}
