/*
 * Starts the LDAP listeners configured for this MID server when the server starts (through
 * LDAPConfig.startLDAPListeners) and stops them on kill.
 */
package com.glide.sys.ldap;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class LDAPStartup {
    private static final Logger fLogger = LoggerFactory.getLogger(LDAPStartup.class);
    private static LDAPStartup INSTANCE;

    private LDAPStartup() {
        try {
            LDAPConfig.startLDAPListeners();
        } catch (RuntimeException e) {
            fLogger.error("Unable to start LDAP listeners", e);
        }
    }

    public static synchronized LDAPStartup get() {
        if (INSTANCE == null)
            INSTANCE = new LDAPStartup();
        return INSTANCE;
    }

    public static synchronized void kill() {
        if (INSTANCE == null)
            return;
        INSTANCE = null;
        try {
            LDAPConfig.stopLDAPListeners();
        } catch (RuntimeException e) {
            fLogger.error("Unable to stop LDAP listeners", e);
        }
    }
}
