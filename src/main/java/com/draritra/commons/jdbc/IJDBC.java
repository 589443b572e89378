/*
 * A JDBC-based reader. The date format is used to render date values; only row sets that keep one
 * override the defaults.
 */
package com.draritra.commons.jdbc;

import java.text.SimpleDateFormat;

public interface IJDBC {
    default SimpleDateFormat getDateFormat() {
        return null;
    }

    default void setDateFormat(SimpleDateFormat dateFormat) {
    }

    /** True when connected to an Oracle database. */
    default boolean isOracle() {
        return false;
    }
}
