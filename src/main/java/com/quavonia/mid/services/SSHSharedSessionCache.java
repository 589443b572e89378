/*
 * SSH sessions shared by everyone working on the same host with the same credential: one open
 * session per pool key, used by several borrowers at once (each runs its own channels on it).
 * A borrow opens the session when there is none or it has failed; sessions nobody has used for
 * five minutes are closed on the next borrow.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SSHSharedSessionCache {
    private static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;
    private static final SSHSharedSessionCache SINGLETON = new SSHSharedSessionCache();

    private static class Entry {
        ConnectionWrapper<SNC_SSHSession> fWrapper;
        int fUsers;
    }

    private final Map<SSHSessionPoolKey, Entry> fEntries = new HashMap<SSHSessionPoolKey, Entry>();

    public static SSHSharedSessionCache get() {
        return SINGLETON;
    }

    /** A session for the parameters (source, port, credential_id ...). */
    public ConnectionWrapper<SNC_SSHSession> borrowSession(Map<String, String> parameters)
            throws AutomationIOException, AutomationAuthenticationException, UnknownException {
        try {
            return borrowSession(new SSHSessionPoolKey(parameters));
        } catch (CommandException e) {
            throw new UnknownException(e.getMessage(), e);
        }
    }

    public ConnectionWrapper<SNC_SSHSession> borrowSession(SSHSessionPoolKey key)
            throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
        // the whole cache stays locked while a session is opened, so a key never gets two
        synchronized (fEntries) {
            closeIdle();
            Entry entry = fEntries.get(key);
            if (entry != null && !usable(entry.fWrapper)) {
                if (entry.fUsers == 0)
                    close(entry.fWrapper);
                fEntries.remove(key);
                entry = null;
            }
            if (entry == null) {
                entry = new Entry();
                entry.fWrapper = SSHSessionKeyedPool.getSSHSessionFactory().getConnection(key);
                fEntries.put(key, entry);
            }
            entry.fUsers++;
            entry.fWrapper.getConnection().setLastAccessedTime(System.currentTimeMillis());
            return entry.fWrapper;
        }
    }

    public void returnSession(ConnectionWrapper<SNC_SSHSession> wrapper) {
        if (wrapper == null)
            return;
        synchronized (fEntries) {
            wrapper.getConnection().setLastAccessedTime(System.currentTimeMillis());
            for (Iterator<Entry> it = fEntries.values().iterator(); it.hasNext();) {
                Entry entry = it.next();
                if (entry.fWrapper == wrapper) {
                    if (entry.fUsers > 0)
                        entry.fUsers--;
                    return;
                }
            }
            // replaced while in use: nobody else has it any more
            close(wrapper);
        }
    }

    private void closeIdle() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry> it = fEntries.values().iterator(); it.hasNext();) {
            Entry entry = it.next();
            if (entry.fUsers == 0 && now - entry.fWrapper.getConnection().getLastAccessedTime() > IDLE_TIMEOUT_MS) {
                close(entry.fWrapper);
                it.remove();
            }
        }
    }

    private static boolean usable(ConnectionWrapper<SNC_SSHSession> wrapper) {
        SNC_SSHSession session = wrapper.getConnection();
        return session.getSession() != null && !session.getStatus().isFailure();
    }

    private static void close(ConnectionWrapper<SNC_SSHSession> wrapper) {
        if (wrapper.getConnection().getSession() != null)
            wrapper.getConnection().getSession().close();
    }
}
