/*
 * One pass of an LDAP change listener: for each active OU of the server it searches the entries
 * modified since the previous pass (modifyTimestamp), queues their DNs to the transform queue and
 * sends them on; status and errors are written as glide status entries named after the thread.
 * The first pass only sets the starting time.
 */
package com.glide.sys.ldap;

import com.glide.util.IGlideRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public abstract class AbstractLDAPListenCycle {
    protected final String fServerID;
    protected final String fThreadName;
    protected AbstractLDAPConfig fConfig;
    protected AbstractLDAPTransformQueue fTransformQueue;
    protected int fMaxTotalTransformThreads = 5;
    protected Semaphore fSemaphore = new Semaphore(fMaxTotalTransformThreads);
    private volatile boolean fShutdown;
    private Date fLastPoll;

    protected AbstractLDAPListenCycle(String serverID, String threadName) {
        fServerID = serverID;
        fThreadName = threadName;
    }

    protected abstract void updateQueueSize();

    protected abstract AbstractLDAPResult getLDAPResult(AbstractLDAP ldap, InitialLdapContext ctxEvent, NamingEnumeration answer);

    protected abstract AbstractLDAP getLDAP();

    protected abstract void setConfig();

    public abstract void setGlideStatus(String name, String data, String type);

    protected abstract void deleteGlideStatus(String name);

    protected abstract boolean isSystemPaused();

    /** Runs one pass; true when the listener has been shut down. */
    public boolean ldapListen() {
        setConfig();
        if (fShutdown)
            return true;
        if (isSystemPaused() || fConfig == null || !fConfig.active())
            return fShutdown;
        Date now = new Date();
        if (fLastPoll == null) {
            fLastPoll = now;
            setGlideStatus(fThreadName, "Listening since " + now, LDAPUtil.INFO);
            return fShutdown;
        }
        SimpleDateFormat gt = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        gt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String since = gt.format(fLastPoll);
        AbstractLDAP ldap = getLDAP();
        ldap.setConfig(fConfig);
        fTransformQueue.setServerID(fServerID);
        try {
            InitialLdapContext ctx = ldap.connect();
            IGlideRecord ou = fConfig.getOUs();
            int count = 0;
            while (ou.next() && !fShutdown) {
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(new String[] { "modifyTimestamp" });
                String filter = ou.getValue("filter");
                String f = "(&" + (filter == null || filter.trim().isEmpty() ? "(objectclass=*)" : filter.replaceAll("[\r\n]", ""))
                        + "(modifyTimestamp>=" + since + "))";
                AbstractLDAPResult result = getLDAPResult(ldap, ctx,
                        ctx.search(ldap.getSearchRDN(ou.getValue("ou")), f, ctls));
                for (java.util.Hashtable<String, String> r = result.next(); r != null; r = result.next()) {
                    fTransformQueue.add(ou.getValue("sys_id"), r.get("dn"));
                    count++;
                }
                fTransformQueue.flush();
                // A search that broke off has not read every change, so the pass fails and the
                // next one starts from the same time.
                if (result.getError() != null)
                    throw result.getError();
            }
            updateQueueSize();
            fLastPoll = now;
            setGlideStatus(fThreadName, "Last poll " + now + ": " + count + " changes", LDAPUtil.INFO);
        } catch (NamingException e) {
            setGlideStatus(fThreadName, "LDAP listen error: " + e.getMessage(), LDAPUtil.ERROR);
        }
        return fShutdown;
    }

    /** Milliseconds to wait between passes. */
    public long getConnectWait() {
        return fConfig == null ? 60000L : fConfig.getListenInterval();
    }

    public void shutdown() {
        fShutdown = true;
    }
}
