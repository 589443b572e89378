/*
 * Static helpers for reading JDBC result sets. getColumnValue turns one column of the current row
 * into a string; for Oracle result sets it reformats timestamps and Base64-encodes blobs. getMeta
 * maps each column label to its class name, SQL type and display size, which is where the type
 * argument of getColumnValue can come from. isJDBCCommunicationException sorts failures by
 * exception class name and message. The two date functions convert SQL values to java.util.Date
 * and return null for null input.
 */
package com.draritra.mid.jdbc;

import com.glide.util.Base64;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.jdbc.OracleResultSet;

/**
 * DB related utility functions.
 */
public class JdbcHelper {

    public static final String MY_SQL_DB = "mysql";

    public static final String MARIA_DB  = "mariadb";

    public static final String SQL_SERVER_DB = "sql server";

    public static final Function<java.sql.Date, java.util.Date> SQL_TO_JAVA_DATE = sqlDate ->
        Optional.ofNullable(sqlDate)
            .map(sqlDate2 -> new java.util.Date(sqlDate2.getTime()))
            .orElse(null);

    public static final Function<Timestamp, java.util.Date> TIMESTAMP_TO_DATE_FUNCTION  = sqlTs ->
        Optional.ofNullable(sqlTs)
            .map(sqlTs2 -> new java.util.Date(sqlTs2.getTime()))
            .orElse(null);

    /**
     * SimpleDateFormat keeps mutable state, so every use of this shared instance locks on it.
     */
    private static final SimpleDateFormat internalDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private JdbcHelper() {
        super();
    }

    public static boolean isOracle(ResultSet rs) {
        return rs instanceof OracleResultSet;
    }

    public static String getColumnValue(String columnName, int type, ResultSet rs) throws SQLException {
        String columnValue = rs.getString(columnName);
        // wasNull only reports on the getString call just above, so it must come right after it; a
        // SQL NULL returns at once and skips the Oracle handling.
        if (rs.wasNull()) {
            return columnValue;
        }
        // for oracle, format timestamps and base64 encode blobs
        if (isOracle(rs)) {
            // The result has no fractional seconds and uses the JVM's default time zone, e.g. 2.5
            // seconds past noon prints as 12:00:02.
            if (type == Types.TIMESTAMP) {
                Timestamp timestamp = rs.getTimestamp(columnName);
                synchronized (internalDateTimeFormat) {
                    columnValue = internalDateTimeFormat.format(timestamp);
                }
            } else if (type == Types.BLOB) {
                byte[] bytes = rs.getBytes(columnName);
                // A null or empty blob keeps the string that getString returned.
                if (bytes != null && bytes.length > 0) {
                    columnValue = getBase64EncodedValue(bytes);
                }
            }
        }

        return columnValue;

    }

    private static String getBase64EncodedValue(byte[] bytes) {
        return Base64.encode(bytes);
    }

    public static Map<String,ResultSetRowMeta> getMeta(ResultSet rs) throws SQLException {
        Map<String,ResultSetRowMeta> metas = Maps.newHashMap();
        ResultSetMetaData rm = rs.getMetaData();
        // JDBC column indexes start at 1 and run through getColumnCount.
        for (int i=1;i<=rm.getColumnCount();i++) {
            String name = rm.getColumnLabel(i);    // use the alias for the column instead of the actual name
            if (StringUtil.nil(name)) {
                throw new java.sql.SQLException("Please specify column name in your SQL statement");
            }
            int type = rm.getColumnType(i);
            int length = rm.getColumnDisplaySize(i);
            String className = rm.getColumnClassName(i);
            // If two columns share a label, the later column overwrites the earlier one in the
            // map.
            metas.put(name, new ResultSetRowMeta(className, type, length));
        }
        return metas;
    }

    public static boolean isJDBCCommunicationException(SQLException sqlException) {
        //workaround: there's no good way to tell if there's a communication problem using JDBC,
        //so match on the exception class name and message
        if (sqlException != null) {
            String clazz = sqlException.getClass().getName().toLowerCase();
            String message = sqlException.getMessage();
            // The checks run in order. A class name containing "communication" or "connection"
            // matches, and so does a message containing "connect" in any case, e.g. "Connection
            // refused".
            if (clazz.indexOf("communication") > -1)
                return true;
            else if (clazz.indexOf("connection") > -1)
                return true;
            else if(message != null && message.toLowerCase().indexOf("connect") > -1 )
                return true;
            else
                return false;
        }

        // A null exception is never treated as a communication failure.
        return false;
    }
}
