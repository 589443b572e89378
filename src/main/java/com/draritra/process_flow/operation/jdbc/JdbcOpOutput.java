/*
 * Output of a JDBC operation: the rows as JSON text, the row count and, when a schema was given,
 * the rows as a complex object.
 */
package com.draritra.process_flow.operation.jdbc;

import com.draritra.cobject.ComplexObject;

public class JdbcOpOutput {
    public static final JdbcOpOutput EMPTY = new JdbcOpOutput("[]", 0, null);

    private final String fRows;
    private final int fRowCount;
    private final ComplexObject fComplexObject;

    public JdbcOpOutput(String rows, int rowCount, ComplexObject complexObject) {
        fRows = rows;
        fRowCount = rowCount;
        fComplexObject = complexObject;
    }

    public String rows() {
        return fRows;
    }

    public int rowCount() {
        return fRowCount;
    }

    public ComplexObject complexObject() {
        return fComplexObject;
    }
}
