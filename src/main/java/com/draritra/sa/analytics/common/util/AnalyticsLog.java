/*
 * Logger of the analytics probes; passes messages on to the analytics logger of the calling class.
 */
package com.draritra.sa.analytics.common.util;

public class AnalyticsLog {
    private final com.quavonia.analytics.common.AnalyticsLog fLog;

    private AnalyticsLog(Class<?> cls) {
        fLog = com.quavonia.analytics.common.AnalyticsLog.getLogger(cls);
    }

    public static AnalyticsLog getLogger(Class<?> cls) {
        return new AnalyticsLog(cls);
    }

    public void debug(String message) {
        fLog.debug(message);
    }

    public void warn(String message) {
        fLog.warn(message);
    }

    public void error(String message) {
        fLog.error(message);
    }
}
