/*
 * Collects the changed entries (target id and DN) found by a listen pass and hands them on in
 * batches; transform sends the current batch, transformAndWait does so and waits. Transforms share
 * a semaphore that limits how many run at once.
 */
package com.glide.sys.ldap;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public abstract class AbstractLDAPTransformQueue {
    protected ArrayList<String[]> fRecords = new ArrayList<String[]>();
    protected Semaphore fSemaphore;
    protected int fMaxThreads;
    protected String fServerID;
    protected boolean fWait;

    public void setSemaphore(Semaphore semaphore, int maxThreads) {
        fSemaphore = semaphore;
        fMaxThreads = maxThreads;
    }

    public void setServerID(String serverID) {
        fServerID = serverID;
    }

    public void add(String targetId, String dn) {
        fRecords.add(new String[] { targetId, dn });
    }

    /** Sends what has been collected (if anything) and starts a new batch. */
    public void flush() {
        if (fRecords.isEmpty())
            return;
        if (fWait)
            transformAndWait();
        else
            transform();
        fRecords = new ArrayList<String[]>();
    }

    protected abstract void transform();

    protected abstract void transformAndWait();

    public abstract void setSynchronous();
}
