/*
 * Logger of the monitoring (agent) extension: passes everything to the MID's common logger of the
 * class, and logs trace messages at debug level.
 */
package com.quavonia.mid.mon.util;

import com.draritra.core_automation_common.logging.LoggerFactory;

public class MonitoringLogger implements Logger {
    private final com.draritra.core_automation_common.logging.Logger fLogger;

    private MonitoringLogger(Class<?> cls) {
        fLogger = LoggerFactory.getLogger(cls);
    }

    public static Logger getLogger(Class<?> cls) {
        return new MonitoringLogger(cls);
    }

    @Override
    public boolean isDebugEnabled() { return fLogger.isDebugEnabled(); }
    @Override
    public void debug(String message, Object... args) { fLogger.debug(message, args); }
    @Override
    public void info(String message, Object... args) { fLogger.info(message, args); }
    @Override
    public void warn(String message, Object... args) { fLogger.warn(message, args); }
    @Override
    public void warn(Throwable t) { fLogger.warn(t); }
    @Override
    public void error(String message, Object... args) { fLogger.error(message, args); }
    @Override
    public void error(Throwable t) { fLogger.error(t); }
    @Override
    public void trace(String message) { fLogger.debug(message); }
    @Override
    public void trace(String message, Object... objects) { fLogger.debug(message, objects); }
}
