/*
 * Logger used by the analytics probes and the web server extension; passes messages on to the
 * MID's common logger of the calling class.
 */
package com.quavonia.analytics.common;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class AnalyticsLog {
    private final Logger fLogger;

    private AnalyticsLog(Class<?> cls) {
        fLogger = LoggerFactory.getLogger(cls);
    }

    public static AnalyticsLog getLogger(Class<?> cls) {
        return new AnalyticsLog(cls);
    }

    public void debug(String message) {
        fLogger.debug(message);
    }

    public void info(String message) {
        fLogger.info(message);
    }

    public void warn(String message) {
        fLogger.warn(message);
    }

    public void error(String message) {
        fLogger.error(message);
    }

    public void error(String message, Throwable t) {
        fLogger.error(message, t);
    }
}
