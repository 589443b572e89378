/*
 * Receives the messages of the CIM query library.
 */
package com.draritra.cimiql.log;

public interface ICimLogger {

    /** Message levels, least severe first. */
    enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    void log(Level level, String message, Throwable e);
}
