/*
 * Browses an LDAP directory one level at a time and returns the entries it finds as rows of an XML
 * results payload. probe calls the inherited init, which runs initTry to read the server, type,
 * value and chars parameters and load the connection environment. It then retries doWork up to
 * four times, pausing one second between attempts. In doWork, processReq chooses between a
 * top-level search and a drill-down into the node named by chars, and createECCQueueRowElement
 * turns each returned record into a row. Failures inside doWork become an error payload through
 * respondECCQError.
 */
package com.quavonia.mid.probe;

import com.glide.sys.ldap.LDAP;
import com.glide.sys.ldap.LDAPResult;
import com.glide.util.Counter;
import com.glide.util.GlideProperties;
import com.glide.util.ILDAPConstants;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Class LDAPBrowseProbe. Browses LDAP servers
 */
public class LDAPBrowseProbe extends AbstractImportExportProbe implements ILDAPConstants, IDataSource, IJDBC {
    private static final Logger fLogger = LoggerFactory.getLogger(LDAPBrowseProbe.class);
    /**
     * Fired after every attempt in probe; doWork fires a ".BROWSE" variant timing only its own
     * work.
     */
    protected static final String METRIC_LDAP_PROBE_EXECUTION_TIME = "ldap_browse_probe.execution.time";

    protected String fLDAPServerId;
    /**
     * Node to drill into; the literal text "null" or "*" selects the top of the tree instead.
     */
    protected String fChars;
    protected String fType;
    protected String fValue;
    int fMaxRecords = GlideProperties.getInt("glide.ldap.max_browse_records", 1000);
    protected Hashtable fLDAPEnv;
    /**
     * Number of leading non-null records that createECCQueueRowElement drops; it stays 0 here, so
     * nothing is skipped.
     */
    private int fSkipCount = 0;

    public LDAPBrowseProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Run the LDAP probe
     */
    public void probe() {

        StopWatch sw = new StopWatch();
        // The generic message is used only when initTry has not already set a more specific error.
        if (!init()) {
            if (StringUtil.nil(fErrorString))
                setError("Failed to set the connection. Check configuration.");
            return;
        }

        // The loop continues while retry is at most 3 after incrementing, so attempts 1 to 4 are
        // possible, and the one-second sleep precedes attempts 2, 3 and 4 only.
        int retry = 0;
        do {
            if (++retry > 1)
                sleepOneSecond();

            try {
                doWork();
                // Success ends the loop, but the finally block still fires the metric first. Its
                // time runs from the start of probe, so the value is cumulative across attempts.
                break;
            } catch (Exception e) {
                setError(e);
            } finally {
                Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME, sw.getTime()));
            }

        } while (retry <= 3);
    }

    protected void doWork() throws Exception {

        StopWatch sw = new StopWatch();
        try {
            // Adds a 10000 ms connect timeout to the environment that LDAP.setup returned during
            // initTry.
            fLDAPEnv.put("com.sun.jndi.ldap.connect.timeout", "10000");
            LDAPResult lr = processReq();

            this.createECCQueueRowElement(lr);

        } catch (Exception ex) {
            // Exceptions from processReq or row building are turned into an error payload here
            // instead of reaching the retry loop in probe.
            this.respondECCQError(ex.getMessage());
        }
        Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME + ".BROWSE", sw.getTime()));
    }

    private LDAPResult processReq() {
        String rdn = null;

        String serverID = this.fLDAPServerId;

        LDAPResult lr;
        // if chars is "null" or "*", this is the top of the tree. otherwise fChars
        // contains the rdn of a node we want to drill into

        if (fChars.equals("null") || "*".equals(fChars)) {
            lr = getFirstLevel(serverID);
        } else {
            rdn = fChars;
            LDAP l = new LDAP();
            l.setConfigID(serverID);
            l.setAttributes("ou,cn");
            // A drill-down searches under the given rdn with a match-all filter, passes true as
            // the third argument, and asks only for the ou and cn attributes.
            lr = (LDAPResult) l.getMatchingAllAttrs(rdn, "(objectclass=*)", true);
        }
        return lr;
    }

    private LDAPResult getFirstLevel(String serverID) {
        boolean oneLevel = false;
        // With no value filter, the search matches every object class and oneLevel becomes true;
        // an explicit value is used as given with oneLevel false. fValue itself is overwritten, so
        // a later call on this instance sees the default filter.
        if (StringUtil.nil(fValue)) {
            fValue = "(objectclass=*)";
            oneLevel = true;
        }

        // A blank type is normalised to null before the search.
        if (StringUtil.nil(fType))
            this.fType = null;

        LDAP l = new LDAP();
        l.setConfigID(serverID);
        l.setAttributes("ou,cn");
        return (LDAPResult) l.getMatchingAllAttrs(fType, fValue, oneLevel);

    }

    @SuppressWarnings("unchecked")
    protected int createECCQueueRowElement(LDAPResult lr) {
        // Replaces any previous payload, so each call starts a fresh results document whose single
        // result element becomes the current node.
        fPayload = new XMLDocument("results");
        Element r = newResult();

        setCurrent(r);

        Hashtable record = null;
        int i = 0;
        try {
            int count = 0;
            // count numbers every non-null record, while i numbers only emitted rows. With
            // fSkipCount 2, records 1 and 2 are dropped and record 3 becomes row id 0.
            while (lr.hasMore()) {
                record = lr.next();
                if (record != null) {
                    count++;
                    if (this.fSkipCount > 0 && count <= fSkipCount)
                        continue;
                    createECCQueueRowElement(record, i++);
                }
            }
        } catch (Exception e) {
            // An exception partway through keeps the rows already added and returns their count
            // instead of failing the probe.
            fLogger.error("LDAP exception processing results", e);
        }

        return i;
    }

    private void createECCQueueRowElement(Hashtable record, int i) {
        // The row is current while its attribute elements are created under it; pop then restores
        // the parent, so the next row is a sibling.
        Element row = createElement("row");
        setCurrent(row);
        setAttribute("id", i + "");

        // add the record to the row
        Iterator keys = record.keySet().iterator();
        while (keys.hasNext()) {
            // Keys and values are cast to String, so a record holding other types throws
            // ClassCastException here.
            String key = (String) keys.next();
            Element el = createElement(key, (String) record.get(key));
            el.setAttribute("type", "String");
        }
        pop();
    }

    /**
     * We couldn't process the results successfully, so we need to send an error
     * response back to the ECC queue
     */
    protected void respondECCQError(String message) {

        fPayload = new XMLDocument("results");
        Element r = newResult();

        setCurrent(r);

        // Appends the message to the existing error text rather than replacing it.
        setError(getError() + message);

        setParameter("topic", getParameter("topic"));
        // The name parameter is set to "false" only here; the success path in doWork does not
        // touch it.
        setParameter("name", "false");
        setParameter("agent_correlator", getParameter("agent_correlator"));
        setPayload(fPayload);
        // Takes the next value of the shared ecc:sequence counter for this response.
        fSequence = Counter.next("ecc:sequence");
    }

    @Override
    protected boolean initTry() {
        try {
            fLDAPServerId = getParameter("source");

            LDAP ldap = new LDAP();
            ldap.setConfigID(fLDAPServerId);
            fLDAPEnv = ldap.setup();
            if (fLDAPEnv == null)
                return false;
            fType = getParameter("type");
            fValue = getParameter("value");
            // The filter arrives URL-encoded and is decoded as UTF-8. A null value skips decoding,
            // and getFirstLevel later substitutes the match-all filter.
            if (fValue != null)
                fValue = URLDecoder.decode(fValue, "UTF-8");

            fChars = getParameter("chars");

            fLogger.debug("LDAP is ready for browsing for: " + fChars);
            return true;

        } catch (UnsupportedEncodingException e) {
            fLogger.error(e);
            setError("Error decoding filter: " + fValue);
            tryCount = 5;
            return false;
        }

    }

}
