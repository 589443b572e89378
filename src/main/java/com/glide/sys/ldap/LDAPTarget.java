/*
 * One OU of an LDAP server (ldap_ou_config: ou as the rdn, filter, active, table, server). next()
 * walks its entries: the entries of a given DN list when one was set (changes found by a
 * listener), otherwise the subtree search of the OU with its filter.
 */
package com.glide.sys.ldap;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.services.Instances;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class LDAPTarget {
    private final LDAPConfig fConfig;
    private final String fID;
    private final String fRDN;
    private final String fFilter;
    private final boolean fActive;
    private AbstractLDAPResult fResult;
    private Iterator<?> fRecordList;

    public static LDAPTarget get(String id) {
        IGlideRecord ou = Instances.get().newGlideRecord("ldap_ou_config");
        if (!ou.get(id))
            return null;
        return new LDAPTarget(LDAPConfig.get(ou.getValue("server")), ou);
    }

    public LDAPTarget(LDAPConfig config, IGlideRecord ou) {
        fConfig = config;
        fID = ou.getValue("sys_id");
        fRDN = ou.getValue("ou");
        fFilter = ou.getValue("filter");
        fActive = ou.getBooleanValue("active");
    }

    public LDAPConfig getConfig() {
        return fConfig;
    }

    public String getID() {
        return fID;
    }

    public String getRDN() {
        return fRDN;
    }

    public boolean active() {
        return fActive;
    }

    /** The search filter of the OU (all objects when empty). */
    public String getInitialQuery() {
        return fFilter == null || fFilter.trim().isEmpty() ? "(objectclass=*)" : fFilter;
    }

    /** Makes next() read these DNs instead of searching the OU. */
    @SuppressWarnings("rawtypes")
    public void setRecordList(ArrayList dns) {
        fRecordList = dns == null ? null : dns.iterator();
    }

    /** The next entry, or null when there are no more. */
    public Hashtable<String, String> next() {
        LDAP ldap = fConfig.getLDAP();
        if (fRecordList != null) {
            // An entry that cannot be read (removed since it changed, say) is skipped.
            while (fRecordList.hasNext()) {
                try {
                    return ldap.getLDAPRecord(String.valueOf(fRecordList.next()), false);
                } catch (RuntimeException e) {
                    // next DN
                }
            }
            return null;
        }
        if (fResult == null)
            fResult = ldap.getMatchingAllAttrs(fRDN, getInitialQuery(), false);
        return fResult.next();
    }
}
