/*
 * Turns a JDBC ResultSet into the output of a JDBC operation, in one of two modes. In test mode
 * each row becomes a JSON object keyed by column label, holding that column's class, type, length
 * and value, and the rows are gathered into a JSON array. Otherwise each row becomes a
 * ComplexObject record that must match the record schema found under "Records" in a given output
 * value, and the finished list is stored back on that root object. The constructor prepares the
 * schema first. Then createOutput loads the column metadata once and walks the rows, stopping at a
 * row limit and throwing once a payload size limit is passed.
 */
package com.draritra.process_flow.operation.jdbc;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexObjectSchema;
import com.draritra.mid.jdbc.JdbcHelper;
import com.draritra.mid.jdbc.ResultSetRowMeta;
import com.draritra.process_flow.exception.OpException;
import com.draritra.process_flow.val.OutVal;
import com.draritra.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JdbcOutputMapper {

    /**
     * Fully qualified Java class names, compared against the class name in each column's
     * ResultSetRowMeta by both the type-mapping switch and the value-reading switch.
     */
    private final static String INTEGER_TYPE = "java.lang.Integer";
    private final static String LONG_TYPE = "java.lang.Long";
    private final static String FLOAT_TYPE = "java.lang.Float";
    private final static String DOUBLE_TYPE = "java.lang.Double";

    private final static String STRING_TYPE = "java.lang.String";
    private final static String BOOLEAN_TYPE = "java.lang.Boolean";

    private final static String BIG_INTEGER = "java.math.BigInteger";
    private final static String BIG_DECIMAL = "java.math.BigDecimal";

    private final static String DATE_TYPE = "java.util.Date";
    private final static String SQL_DATE_TYPE = "java.sql.Date";
    private final static String TIMESTAMP_TYPE = "java.sql.Timestamp";

    /**
     * Keys of the per-column JSON object built in test mode; ID holds the 1-based row number.
     */
    private final static String CLASS = "class";
    private final static String TYPE = "type";
    private final static String LENGTH = "length";
    private final static String VALUE = "value";
    private final static String ID = "id";

    private ResultSet fResultSet;

    /**
     * Zero or negative turns off the row limit in createRows; the constructor always replaces the
     * initial 10.
     */
    private int fMaximumRows = 10;
    private int fMaximumPayloadSize;

    /**
     * Counted in both modes: createRow increments it itself, and the record branch of createRows
     * increments it after each record.
     */
    private int fRowCount = 0;

    private JSONArray fRows = new JSONArray();
    private Map<String, ResultSetRowMeta> fRowsMetaData;

    private ComplexObject fComplexObjectRoot;
    private ComplexObjectSchemaType fRecordSchema;
    private List<ComplexObject> fRecords;

    private boolean fIsTest;
    /**
     * A running byte estimate, updated only in record mode, from per-column sizes plus each
     * record's serialized JSON length; it stays 0 in test mode.
     */
    private int fPayloadSize;


    public JdbcOutputMapper(ResultSet resultSet, int maximumAllowedRows, int maximumAllowedPayloadSize, OutVal complexObjectOutVal, boolean isTest) throws OpException {
        super();
        this.fResultSet = resultSet;
        this.fMaximumPayloadSize = maximumAllowedPayloadSize;
        this.fMaximumRows = maximumAllowedRows;
        this.fIsTest = isTest;

        // Test mode needs no schema, so the output value is not read at all.
        if (!fIsTest) {
            if (complexObjectOutVal == null || (complexObjectOutVal.value()) == null)
                throw new OpException("Complex Object Schema is null. Please run test step.");

            this.initComplexObject(complexObjectOutVal);
        }
    }

    private void initComplexObject(OutVal outVal) throws OpException {
        try {
            // Walks from the root object to its "Records" field, then that collection's element
            // schema type, then its schema; any failed cast or null along the way becomes the same
            // OpException.
            fComplexObjectRoot = (ComplexObject) outVal.value();

            IComplexObjectSchema schema = fComplexObjectRoot.getSchema();

            IComplexObjectField recordsField = schema.getField("Records");

            ComplexObjectCollectionType recordsType = (ComplexObjectCollectionType) recordsField.getType();

            ComplexObjectSchemaType recordType = (ComplexObjectSchemaType) recordsType.getElementType();

            fRecordSchema = recordType.getType();

            fRecords = new ArrayList<>();

        } catch (Exception ex) {
            throw new OpException("Invalid Complex Object Schema detected. Please run test step.");
        }
    }

    public JdbcOpOutput createOutput() throws SQLException, JSONException, OpException,IOException {

        // A null ResultSet skips metadata and row reading entirely.
        if (fResultSet == null)
            return JdbcOpOutput.EMPTY;

        // Must run before createRows, because both row builders look up every column label in
        // fRowsMetaData.
        initializeRowsMetaData();
        createRows();

        // fComplexObjectRoot is null in test mode, and fRows is an empty array in record mode.
        return new JdbcOpOutput(fRows.toString(), fRowCount, fComplexObjectRoot);
    }

    /*
     * Initialize the metadata about the resultSet returned by the query.
     */
    private void initializeRowsMetaData() throws SQLException {
        fRowsMetaData = JdbcHelper.getMeta(fResultSet);
    }

    private void createRows() throws SQLException, JSONException, OpException, IOException {

        while (fResultSet.next()) {

            if(fIsTest){
                JSONObject row = createRow();
                fRows.put(row);
            }else{
                createComplexObjectRecord();
                fRowCount++;
            }

            // Checked after the row is added, so with a limit of 10 exactly 10 rows are read and
            // an 11th is never fetched.
            if (fMaximumRows > 0 && fRowCount >= fMaximumRows)
                break;

            // The first test covers record mode; the second covers test mode, where the whole
            // array is re-serialized as UTF-8 on each row. Integer division sets the KB figure in
            // the message, so a 1500-byte limit shows as 1 KB.
            if (fPayloadSize > fMaximumPayloadSize || fRows.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > fMaximumPayloadSize)
                throw new OpException("Size of the rows retrieved exceeded maximum payload size , Please reduce maximum rows or increase maximum payload size from " + (fMaximumPayloadSize / 1024) + " KB.");
        }

        // Records are attached only after the loop ends, so an exception in the loop leaves the
        // root without them.
        if(!fIsTest)
            fComplexObjectRoot.setValue("Records", fRecords);
    }

    private JSONObject createRow() throws SQLException, JSONException {

        JSONObject row = new JSONObject();

        // Pre-increment makes the first row's id 1.
        row.put(ID, ++fRowCount);
        ResultSetMetaData rsMetadata = getResultSetMetaData();

        for (int j = 1; j <= rsMetadata.getColumnCount(); j++) {
            String columnName = rsMetadata.getColumnLabel(j);
            ResultSetRowMeta rowMeta = fRowsMetaData.get(columnName);
            String columnValue = JdbcHelper.getColumnValue(columnName, rowMeta.getType(), fResultSet);

            // Columns sharing a label map to the same key, so the later column's value replaces
            // the earlier one.
            row.put(columnName, createRowData(rowMeta, columnValue));
        }

        return row;
    }

    private void createComplexObjectRecord() throws SQLException, JSONException, OpException, IOException {

        ResultSetMetaData rsMetadata = getResultSetMetaData();

        // Every column must match a field of the record schema by normalized name and mapped type,
        // or the whole operation fails. Schema fields with no matching column raise no error.
        ComplexObject rowObject = new ComplexObject(fRecordSchema);

        Collection<IComplexObjectField> fieldsList = fRecordSchema.getSchema().getDeclaredFields();

        for (int j = 1; j <= rsMetadata.getColumnCount(); j++) {
            String columnName = rsMetadata.getColumnLabel(j);
            ResultSetRowMeta rowMeta = fRowsMetaData.get(columnName);

            String complexObjectFieldName = createLegalColumnName(columnName);

            ComplexObjectType columnCOType = getCOTypeFromClass(rowMeta.getClassName());

            if(!isValidComplexObjectField(fieldsList, complexObjectFieldName, columnCOType)){
                throw new OpException("Schema did not match. If the table schema is altered on the target database, please test the JDBC step.");
            }

            setColumnValueToComplexObjectField(rowObject, complexObjectFieldName, columnName, rowMeta.getClassName());
        }

        fRecords.add(rowObject);

        // The serialized JSON length is added on top of the per-column sizes already counted, so
        // each value counts both raw and in JSON form.
        fPayloadSize = fPayloadSize + rowObject.serialize().getJson().length();
    }

    /**
     * Linear search that needs both the field name and the ComplexObjectType to be equal.
     */
    private boolean isValidComplexObjectField(Collection<IComplexObjectField> fieldsList, String columnName, ComplexObjectType columnCOType) {
        boolean isValid = false;

        for(IComplexObjectField coField: fieldsList){
            if(coField.getName().equals(columnName) && coField.getType().equals(columnCOType)){
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    private String createLegalColumnName(String columnName) {
        if (columnName != null) {
            columnName = columnName.toLowerCase();
            columnName = columnName.trim();
            columnName = columnName.replaceAll("\\s+/g", "_");
            // Each run of non-word characters or underscores becomes one "_". For example,
            // "Total-Amount (USD)" becomes "total-amount (usd)" after lowercasing, then
            // "total_amount_usd_". A null name passes through unchanged.
            columnName = columnName.replaceAll("[\\W_]+", "_");
        }

        return columnName;

    }

    private ComplexObjectType getCOTypeFromClass(String str) {
        switch (str) {
            case INTEGER_TYPE:
            case LONG_TYPE:
            case BIG_INTEGER:
                return ComplexObjectNamespace.INTEGER;
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
            case BIG_DECIMAL:
                return ComplexObjectNamespace.NUMBER;
            case BOOLEAN_TYPE:
                return ComplexObjectNamespace.BOOLEAN;
            case DATE_TYPE:
            case SQL_DATE_TYPE:
            case TIMESTAMP_TYPE:
                return ComplexObjectNamespace.DATE;
            case STRING_TYPE:
            // Unlisted classes map to STRING. This matches the default branch of
            // setColumnValueToComplexObjectField, which stores those values as strings.
            default:
                return ComplexObjectNamespace.STRING;
        }
    }

    private void setColumnValueToComplexObjectField(ComplexObject object, String complexObjectFieldName, String columnName, String javaClass) throws SQLException {

        // Each branch reads the value with a typed getter and adds a fixed size: 8 bytes for
        // dates, timestamps, doubles and longs, 4 for floats and ints, 1 for booleans.
        switch (javaClass) {

            case DATE_TYPE:
            case SQL_DATE_TYPE:
                object.setValue(complexObjectFieldName, JdbcHelper.SQL_TO_JAVA_DATE.apply(fResultSet.getDate(columnName)));
                fPayloadSize = fPayloadSize + 8;
                break;
            case TIMESTAMP_TYPE:
                object.setValue(complexObjectFieldName, JdbcHelper.TIMESTAMP_TO_DATE_FUNCTION.apply(fResultSet.getTimestamp(columnName)));
                fPayloadSize = fPayloadSize + 8;
                break;
            case FLOAT_TYPE:
                // wasNull reports on the most recent read, so nullIfWasNull must follow the getter
                // at once. The primitive getters return 0 or false for SQL NULL, and this call
                // turns that back into null.
                object.setValue(complexObjectFieldName, nullIfWasNull(fResultSet.getFloat(columnName)));
                fPayloadSize = fPayloadSize + 4;
                break;
            case DOUBLE_TYPE:
            case BIG_DECIMAL:
                object.setValue(complexObjectFieldName, nullIfWasNull(fResultSet.getDouble(columnName)));
                fPayloadSize = fPayloadSize + 8;
                break;
            case LONG_TYPE:
            case BIG_INTEGER:
                object.setValue(complexObjectFieldName, nullIfWasNull(fResultSet.getLong(columnName)));
                fPayloadSize = fPayloadSize + 8;
                break;
            case INTEGER_TYPE:
                object.setValue(complexObjectFieldName, nullIfWasNull(fResultSet.getInt(columnName)));
                fPayloadSize = fPayloadSize + 4;
                break;
            case BOOLEAN_TYPE:
                object.setValue(complexObjectFieldName, nullIfWasNull(fResultSet.getBoolean(columnName)));
                fPayloadSize = fPayloadSize + 1;
                break;
            default:
                // The string is read through the column's metadata type. Its size uses the
                // platform default charset, and nil values add nothing.
                String columnValue = JdbcHelper.getColumnValue(columnName, fRowsMetaData.get(columnName).getType(), fResultSet);
                object.setValue(complexObjectFieldName, columnValue);
                if (StringUtil.notNil(columnValue)) {
                    fPayloadSize = fPayloadSize + (columnValue.getBytes()).length;
                }
                break;
        }

    }

    private ResultSetMetaData getResultSetMetaData() throws SQLException {
        return fResultSet.getMetaData();
    }

    private Object nullIfWasNull(Object value) throws SQLException {
        return fResultSet.wasNull() ? null : value;
    }


    /**
     * Builds the per-column test-mode entry, for example
     * {"class":"java.lang.String","type":…,"length":…,"value":"abc"}, using values taken straight
     * from the column metadata.
     */
    private JSONObject createRowData(ResultSetRowMeta rowMetaData, String columnValue) throws JSONException {

        JSONObject colValObject = new JSONObject();
        colValObject.put(CLASS, rowMetaData.getClassName());
        colValObject.put(TYPE, rowMetaData.getType());
        colValObject.put(LENGTH, rowMetaData.getLength());
        colValObject.put(VALUE, columnValue);

        return colValObject;
    }
}
