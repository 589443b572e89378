/*
 * Base of the probes that read from or write to an external data source (JDBC, LDAP): init runs
 * the subclass's initTry, retrying up to five times, and turns a thrown failure into the probe
 * error; sleepOneSecond spaces the retries of a failed connection.
 */
package com.quavonia.mid.probe;

import java.util.Map;

public abstract class AbstractImportExportProbe extends AProbe {

    public AbstractImportExportProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /** Reads the probe's settings and prepares the connection; false if that is not possible. */
    protected abstract boolean initTry();

    private static final int MAX_INIT_TRIES = 5;

    /**
     * Number of the current initTry attempt; initTry sets it to MAX_INIT_TRIES (5) when a retry
     * cannot help.
     */
    protected int tryCount;

    /** Runs initTry up to five times, a second apart, until it succeeds. */
    protected boolean init() {
        for (tryCount = 1; ; tryCount++) {
            try {
                if (initTry())
                    return true;
            } catch (RuntimeException e) {
                setError(e);
                return false;
            }
            if (tryCount >= MAX_INIT_TRIES)
                return false;
            sleepOneSecond();
        }
    }

    protected void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
