/*
 * A stored procedure call that was given invalid input, reported like a database error.
 */
package com.draritra.commons.jdbc.sp.utils;

import java.sql.SQLException;

public class StoredProcedureException extends SQLException {
    private static final long serialVersionUID = 1L;

    public StoredProcedureException(String message) {
        super(message);
    }
}
