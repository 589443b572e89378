/*
 * LDAP helpers shared by the LDAP classes: contexts opened on a thread are registered here and
 * closed together by releaseResources; DN helpers.
 */
package com.glide.sys.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

public class CommonLDAPUtil {
    private static final ThreadLocal<List<InitialLdapContext>> CONTEXTS = new ThreadLocal<List<InitialLdapContext>>() {
        @Override
        protected List<InitialLdapContext> initialValue() {
            return new ArrayList<InitialLdapContext>();
        }
    };

    static void register(InitialLdapContext ctx) {
        CONTEXTS.get().add(ctx);
    }

    /** Closes every context opened on this thread since the last call. */
    public static void releaseResources() {
        for (InitialLdapContext ctx : CONTEXTS.get()) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // already closed or broken: nothing more to release
            }
        }
        CONTEXTS.get().clear();
    }

    /** The DN of rdn below base: base alone for an empty rdn, rdn as is when it already ends with base. */
    public static String fullDN(String rdn, String base) {
        if (rdn == null || rdn.trim().isEmpty())
            return base == null ? "" : base;
        if (base == null || base.isEmpty() || rdn.toLowerCase().endsWith(base.toLowerCase()))
            return rdn;
        return rdn + "," + base;
    }
}
