/*
 * JDBC helpers shared by the row sets.
 */
package com.draritra.commons.jdbc;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class JDBCUtil {
    private static final Set<String> BINARY_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            String.valueOf(Types.BINARY), String.valueOf(Types.VARBINARY),
            String.valueOf(Types.LONGVARBINARY), String.valueOf(Types.BLOB))));

    private JDBCUtil() {
    }

    /** The java.sql.Types codes of binary columns, as decimal strings. */
    public static Set<String> getBinaryTypes() {
        return BINARY_TYPES;
    }
}
