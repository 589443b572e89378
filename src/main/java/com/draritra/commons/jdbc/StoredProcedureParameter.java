/*
 * One parameter of a stored procedure call: name, mode (IN, OUT or INOUT), SQL type and value as
 * text. After the call, output parameters carry the returned value and the driver's metadata.
 */
package com.draritra.commons.jdbc;

public class StoredProcedureParameter {
    private String fName;
    private String fMode = IStoredProcedureConstants.MODE_IN;
    private int fSQLType = java.sql.Types.VARCHAR;
    private String fValue;
    private StoredProcedureParameterMetadata fMetadata;

    public String getName() { return fName; }
    public void setName(String name) { fName = name; }
    public String getValue() { return fValue; }
    public void setValue(String value) { fValue = value; }
    public int getSQLType() { return fSQLType; }
    public void setSQLType(int sqlType) { fSQLType = sqlType; }

    /** Takes a type name, see IStoredProcedureConstants.getSQLTypeFromName. */
    public void setSQLType(String sqlTypeName) {
        fSQLType = IStoredProcedureConstants.getSQLTypeFromName(sqlTypeName);
    }

    /** A missing mode means IN. */
    public void setMode(String mode) {
        fMode = mode == null || mode.trim().isEmpty() ? IStoredProcedureConstants.MODE_IN : mode.trim().toUpperCase();
    }

    public boolean isInput() {
        return !IStoredProcedureConstants.MODE_OUT.equals(fMode);
    }

    public boolean isOutput() {
        return IStoredProcedureConstants.MODE_OUT.equals(fMode) || IStoredProcedureConstants.MODE_INOUT.equals(fMode);
    }

    /** An output parameter that returns a result set (a cursor). */
    public boolean isResultSet() {
        return isOutput() && (fSQLType == IStoredProcedureConstants.ORACLE_CURSOR || fSQLType == java.sql.Types.REF_CURSOR);
    }

    public StoredProcedureParameterMetadata getMetadata() { return fMetadata; }
    void setMetadata(StoredProcedureParameterMetadata metadata) { fMetadata = metadata; }
}
