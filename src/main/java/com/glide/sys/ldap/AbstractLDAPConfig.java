/*
 * One LDAP server config record with its OU (target) records, its connection object and mapping,
 * and the listener settings (active, listener flag, listen_interval in minutes).
 */
package com.glide.sys.ldap;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.probe.LDAPListenProbe;

public abstract class AbstractLDAPConfig {
    protected IGlideRecord fConfig;
    protected boolean fActive;
    protected boolean fWantsListener;
    protected String fID;
    protected String fMappingID;
    protected IGlideRecord fOU;
    protected AbstractLDAP fLDAP;
    private AbstractLDAPMapping fMapping;

    protected abstract void getOURecords();

    public abstract LDAPTarget getTarget(String table, String rdn);

    public abstract AbstractLDAP getLDAP();

    protected abstract AbstractLDAPMapping getLDAPMapping();

    public abstract void startListener(LDAPListenProbe listenProbe);

    public String getValue(String field) {
        return fConfig == null ? null : fConfig.getValue(field);
    }

    public String getName() {
        return getValue("name");
    }

    public String getServerID() {
        return fID;
    }

    public boolean active() {
        return fActive;
    }

    public boolean wantsListener() {
        return fWantsListener;
    }

    /** Name of the listener thread (and its sys_status entries) of this server. */
    public String getThreadName() {
        return "LDAPListener." + (getName() == null ? fID : getName());
    }

    /** The active OU records of this server, queried afresh and positioned before the first. */
    public IGlideRecord getOUs() {
        getOURecords();
        return fOU;
    }

    public AbstractLDAPMapping getMapping() {
        if (fMapping == null) {
            fMapping = getLDAPMapping();
            fMapping.setID(fMappingID);
        }
        return fMapping;
    }

    /** Milliseconds between listen passes (listen_interval minutes, default 1). */
    public long getListenInterval() {
        String v = getValue("listen_interval");
        long minutes = v != null && v.trim().matches("\\d+") ? Long.parseLong(v.trim()) : 1L;
        return Math.max(minutes, 1L) * 60000L;
    }
}
