/*
 * The library's log: registered loggers get every message at or above the level they were
 * registered with; transaction loggers registered at DEBUG also get each transaction.
 */
package com.draritra.cimiql.log;

import com.draritra.cimiql.log.transaction.Transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CimLog {
    private static final Map<ICimLogger, ICimLogger.Level> LOGGERS = new ConcurrentHashMap<ICimLogger, ICimLogger.Level>();

    private CimLog() {
    }

    public static void registerLogger(ICimLogger.Level level, ICimLogger logger) {
        LOGGERS.put(logger, level);
    }

    public static void log(ICimLogger.Level level, String message, Throwable e) {
        for (Map.Entry<ICimLogger, ICimLogger.Level> l : LOGGERS.entrySet())
            if (level.compareTo(l.getValue()) >= 0)
                l.getKey().log(level, message, e);
    }

    public static void debug(String message) {
        log(ICimLogger.Level.DEBUG, message, null);
    }

    public static void warn(String message, Throwable e) {
        log(ICimLogger.Level.WARNING, message, e);
    }

    public static void transaction(Transaction transaction) {
        for (Map.Entry<ICimLogger, ICimLogger.Level> l : LOGGERS.entrySet())
            if (l.getKey() instanceof ICimTransactionLogger && l.getValue() == ICimLogger.Level.DEBUG)
                ((ICimTransactionLogger) l.getKey()).logTransaction(transaction);
    }
}
