/*
 * A thread that passes one batch of changed entries to the listen probe, which queues them (per
 * target) to the instance. It holds a permit of the shared semaphore while it works.
 */
package com.glide.sys.ldap;

import com.quavonia.mid.probe.LDAPListenProbe;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class LDAPListenTransform implements Runnable {
    private static final Logger fLogger = LoggerFactory.getLogger(LDAPListenTransform.class);

    private final LDAPListenProbe fListenProbe;
    private List<String[]> fList = new ArrayList<String[]>();
    private Semaphore fSemaphore;

    public LDAPListenTransform(LDAPListenProbe listenProbe) {
        fListenProbe = listenProbe;
    }

    public void setList(List<String[]> list) {
        fList = new ArrayList<String[]>(list);
    }

    public void setSemaphore(Semaphore semaphore) {
        fSemaphore = semaphore;
    }

    public Thread startThread(String name) {
        Thread t = new Thread(this, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void run() {
        boolean acquired = false;
        try {
            if (fSemaphore != null) {
                fSemaphore.acquire();
                acquired = true;
            }
            HashMap changes = new HashMap();
            for (String[] r : fList) {
                List dns = (List) changes.get(r[0]);
                if (dns == null) {
                    dns = new ArrayList();
                    changes.put(r[0], dns);
                }
                dns.add(r[1]);
            }
            fListenProbe.enqueueChanges(changes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            fLogger.error("LDAP listen transform failed", e);
        } finally {
            if (acquired)
                fSemaphore.release();
        }
    }
}
