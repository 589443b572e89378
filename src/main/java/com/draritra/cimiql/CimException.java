/*
 * A CIM query failed: connection, authentication, protocol or CIM error.
 */
package com.draritra.cimiql;

public class CimException extends Exception {
    private static final long serialVersionUID = 1L;

    public CimException(String message) {
        super(message);
    }

    public CimException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public CimException(String message, Throwable cause) {
        super(message, cause);
    }
}
