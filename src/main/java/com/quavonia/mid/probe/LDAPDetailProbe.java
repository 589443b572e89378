/*
 * Fetches one LDAP record identified by the "value" parameter and returns its attributes as a
 * single XML row. The constructor sets skip_sensor to "true" on the probe's parameters. probe runs
 * the private init, which reads value and source and checks that LDAP.setup yields an environment,
 * then retries doWork up to four times. doWork loads the record into fRecord, and
 * createECCQueueRowElement reads that field, so it must run after the record is loaded.
 */
package com.quavonia.mid.probe;

import com.glide.sys.ldap.LDAP;
import com.glide.util.Counter;
import com.glide.util.ILDAPConstants;
import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * Class LDAPDetailProbe. Returns details of a particular record.
 */
public class LDAPDetailProbe extends AProbe implements ILDAPConstants, IDataSource, IJDBC {
    private static final Logger fLogger = LoggerFactory.getLogger(LDAPDetailProbe.class);
    protected static final String ECC_SEQUENCE = "ecc:sequence";
    protected static final String METRIC_LDAP_PROBE_EXECUTION_TIME = "ldap_detail_probe.execution.time";
    protected static final String SKIP_DISCOVERY_SENSOR = "skip_sensor";
    protected static final int MAX_RETRY = 3;

    protected String fLDAPServerId;
    protected Hashtable fLDAPEnv;
    protected String fValue;
    /**
     * Record loaded by the last doWork; its keys and values are cast to String when the row is
     * built.
     */
    protected Hashtable fRecord;

    public LDAPDetailProbe(Map<String, String> parameters) {
        super(parameters);
        setParameter(SKIP_DISCOVERY_SENSOR, "true");
    }

    public void probe() {
        StopWatch sw = new StopWatch();
        // Calls the private init below, which fails only when LDAP.setup returns null.
        if (!init()) {
            setError("Environment not set, missing server URL");
            return;
        }

        // retry may reach MAX_RETRY + 1, so up to four attempts run, with a one-second pause
        // before each retry.
        int retry = 0;
        do {
            if (++retry > 1)
                sleepOneSecond();
            try {
                doWork();
                break;
            } catch (Exception e) {
                setError(e);
            } finally {
                Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME, sw.getTime()));
            }
        } while (retry <= MAX_RETRY);
    }

    protected void doWork() throws Exception {
        StopWatch sw = new StopWatch();
        LDAP ldap = new LDAP();
        ldap.setConfigID(fLDAPServerId);
        // Uses a fresh LDAP object configured with the same server id; the environment computed in
        // init is not used here.
        this.fRecord = ldap.getLDAPRecord(fValue, false);

        createECCQueueRowElement();
        Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME + ".DETAIL", sw.getTime()));
    }

    private void sleepOneSecond() {
        try {
            // An interruption cuts the pause short and is swallowed, so the next attempt starts at
            // once.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException localInterruptedException) {
        }
    }

    @SuppressWarnings("unchecked")
    protected void createECCQueueRowElement() {
        fPayload = new XMLDocument("results");
        Element r = newResult();

        setCurrent(r);

        setParameter("topic", getParameter("topic"));
        // Set before the row is built, so a failure while building the row still sends a response
        // with name "true".
        setParameter("name", "true");
        setParameter("agent_correlator", getParameter("agent_correlator"));

        try {
            Element row = this.createElement("row");
            setCurrent(row);

            // If fRecord is null, the exception is logged and the payload is still sent with an
            // empty row.
            Iterator keys = this.fRecord.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Element el = createElement(key, (String) this.fRecord.get(key));
                el.setAttribute("type", "String");
            }

            pop();
        } catch (Exception e) {
            fLogger.error("LDAP exception processing results", e);
        }
        // The payload is set and given a sequence number even when row building failed.
        setPayload(fPayload);
        fSequence = Counter.next("ecc:sequence");
    }

    private boolean init() {
        this.fValue = getParameter("value");
        this.fLDAPServerId = getParameter("source");

        LDAP ldap = new LDAP();
        ldap.setConfigID(fLDAPServerId);
        this.fLDAPEnv = ldap.setup();

        if (fLDAPEnv == null) {
            return false;
        }

        fLogger.debug("LDAP is ready for getting details for: " + this.fValue);
        return true;
    }
}
