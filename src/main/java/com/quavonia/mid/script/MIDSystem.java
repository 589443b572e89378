/*
 * Helper object for MID Rhino scripts that covers script logging, config lookups, MID identity and
 * script-include loading. It also holds a process-wide repository of named objects, each guarded
 * by its own exclusive lock. A script creates an item by name, acquireRepositoryItem blocks until
 * no other holder has that item, and releaseRepositoryItem must follow to free it and wake one
 * waiter.
 */
package com.quavonia.mid.script;

import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class MIDSystem implements IMIDConstants, IMainConstants {
    private final static String SCRIPT_LOG_PREFIX = "*** Script: ";
    /**
     * Static, so items are shared by every MIDSystem object. Creating under an existing name
     * replaces the entry without releasing or waking holders of the old item.
     */
    private static final Map fRepository = Collections.synchronizedMap(new HashMap());
    /**
     * Uses the item's own monitor as a simple mutex: fInUse marks a holder, waiters loop on wait
     * until it clears, and release clears it and notifies one waiter. The lock is not tied to a
     * thread, so any caller holding the item may release it.
     */
    public static class RepositoryItem {
        private boolean fInUse;
        private Object  fItem;
        private RepositoryItem(Object item) {
            fItem = item;
        }
        private void acquire() {
            synchronized(this) {
                while (fInUse) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("Repository item acquire interrupted, caused by: "+e.getMessage(), e);
                    }
                }
                fInUse = true;
            }
        }
        private void release() {
            synchronized(this) {
                fInUse = false;
                this.notify();
            }
        }
        public Object getItem() { return fItem; }
        public void setItem(Object item) { fItem = item; }
    }

    private final static Logger fLogger =
            LoggerFactory.getLogger(MIDSystem.class);

    public void log(String message) {
        fLogger.info(SCRIPT_LOG_PREFIX + message);
    }

    public void breaker(Object o) {
        this.hashCode();
    }

    public String getConfigParameter(String paramName) {
        return Config.get().getProperty(paramName);
    }

    /**
     * Checks the known include names first, so an unknown name is logged as a script message and
     * returns false without any load attempt.
     */
    public boolean include(String scriptInclude) {
        MIDScriptIncludes msi = new MIDScriptIncludes();
        if ( !msi.isScriptInclude(scriptInclude) ) {
            log("Attempted to include non-existent script include: " + scriptInclude);
            return false;
        } else {
            return msi.include(scriptInclude);
        }
    }

    public String getName() {
        return Config.get().getProperty(MIDConfigParameter.MID_NAME);
    }

    /**
     * Wraps the configured sys_id string as a Rhino object in the current controller's scope, so
     * scripts receive a JavaScript object rather than a raw Java string.
     */
    public Scriptable getSysID() {
        return toJavaScript(Config.get().getProperty(MIDConfigParameter.MID_SYS_ID));
    }

    private Scriptable toJavaScript(Object value) {
        MIDController rc = new MIDController();
        Scriptable scope = rc.getRhinoScope();
        return Context.toObject(value, scope);
    }

    public void createRepositoryItem(String name, Object obj) {
        RepositoryItem item = new RepositoryItem(obj);
        fRepository.put(name, item);
    }

    /**
     * Returns null for an unknown name. Otherwise it blocks until the item is free, and the caller
     * then holds it until releaseRepositoryItem.
     */
    public RepositoryItem acquireRepositoryItem(String name) {
        RepositoryItem result = (RepositoryItem)fRepository.get(name);
        if (result == null) {
            return null;
        }
        result.acquire();
        return result;
    }

    /**
     * Expects an item returned by acquireRepositoryItem; passing null throws NullPointerException.
     */
    public void releaseRepositoryItem(RepositoryItem item) {
        item.release();
    }
}
