/*
 * Adds trace-level logging methods, plain and with extra object arguments, to the common logger
 * interface.
 */
package com.quavonia.mid.mon.util;

public interface Logger extends com.draritra.core_automation_common.logging.Logger {
    void trace(String message);
    void trace(String message, Object... objects);
}
