/*
 * The outcome of one statement: its name (may be null), the executed statement text, the
 * instances found, the selected property (null for whole instances) and the error, if it failed.
 */
package com.draritra.cimiql.result;

import java.util.ArrayList;
import java.util.List;

public class CimResult {
    private final String fName;
    private final String fStatement;
    private final String fProperty;
    private final List<CimInstance> fInstances = new ArrayList<CimInstance>();
    private String fError;

    public CimResult(String name, String statement, String property) {
        fName = name;
        fStatement = statement;
        fProperty = property;
    }

    public String getName() { return fName; }
    public String getStatement() { return fStatement; }
    public String getProperty() { return fProperty; }
    public List<CimInstance> getInstances() { return fInstances; }
    public String getError() { return fError; }
    public void setError(String error) { fError = error; }
}
