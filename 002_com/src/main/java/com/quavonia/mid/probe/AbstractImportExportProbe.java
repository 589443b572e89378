/*
 * Base of the probes that read from or write to an external data source (JDBC, LDAP): init runs
 * the subclass's initTry and turns any failure into the probe error, and sleepOneSecond spaces the
 * retries of a failed connection.
 */
package com.quavonia.mid.probe;

import java.util.Map;

public abstract class AbstractImportExportProbe extends AProbe {

    public AbstractImportExportProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /** Reads the probe's settings and prepares the connection; false if that is not possible. */
    protected abstract boolean initTry();

    protected boolean init() {
        try {
            return initTry();
        } catch (RuntimeException e) {
            setError(e);
            return false;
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
