/*
 * Starts or stops an LDAP change listener and turns reported changes into batches of XML results
 * queued back to the instance. probe runs init, which reads maximum_rows, count_rows and the
 * server config. It then retries doWork, which calls startListener with this probe when name is
 * "Start" and stopListener otherwise, and marks the topic Completed. enqueueChanges is public and
 * synchronized and takes a map from target id to DN list. It feeds each list into its LDAPTarget,
 * then reads records back in batches, each queued as one result.
 */
package com.quavonia.mid.probe;

import com.glide.sys.ldap.LDAPConfig;
import com.glide.sys.ldap.LDAPTarget;
import com.glide.util.Counter;
import com.glide.util.ILDAPConstants;
import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * Receives notifications of changes made to the LDAP server
 */
public class LDAPListenProbe extends AProbe implements IJDBC, IDataSource, ILDAPConstants {
    private static final String ECC_SEQUENCE = "ecc:sequence";
    private static final String METRIC_JDBCPROBE_EXECUTION_TIME = "ldaplistenprobe.execution.time";
    /**
     * Name of the batch-size parameter; enqueueChanges passes the same text as a literal,
     * defaulting to 1000.
     */
    private static final String LDAPLISTENPROBE_RESULT_SET_ROWS = "ldaplistenprobe_result_set_rows";
    private static final String SKIP_DISCOVERY_SENSOR = "skip_sensor";
    private static final int MAX_RETRY = 3;

    protected Connection fConnection;
    private int fMaxRows;
    private boolean fCountRows;
    /**
     * Agent name passed to queue for every batch; it is static, so all instances share it.
     */
    private static String fAgent = "LDAPListenProbeResult";
    private LDAPConfig fConfig;
    /**
     * Maximum rows per queued batch, re-read from the parameter at each enqueueChanges call.
     */
    private int fLDAPResultRows = 1000;

    public LDAPListenProbe(Map<String, String> parameters) {
        super(parameters);
        setParameter("skip_sensor", "true");
    }

    public void probe() {
        StopWatch sw = new StopWatch();

        if (!init()) {
            return;
        }

        // Only SQLException is retried; any other exception leaves probe after the finally block
        // runs.
        int retry = 0;

        do {
            if (++retry > 1)
                sleepOneSecond();
            try {
                doWork();
                break;
            } catch (SQLException e) {
                removeCachedConnection();
                setError(e);
            } finally {
                releaseCachedConnection();
                Events.fire(new GenericScalarMetricEvent(METRIC_JDBCPROBE_EXECUTION_TIME, sw.getTime()));
            }
        } while (retry <= MAX_RETRY);
    }

    public synchronized void enqueueChanges(HashMap changes) {
        this.fLDAPResultRows = getIntParameter("ldaplistenprobe_result_set_rows", 1000);
        // Resets topic from fOrigParameters rather than from the current parameters, to which
        // respondECCQCompleted has added a "Completed" suffix.
        setParameter("topic", this.fOrigParameters.get("topic"));

        Iterator it = changes.keySet().iterator();

        // total counts rows across all targets in this call and supplies row ids, so ids keep
        // rising from one target to the next.
        int total = 0;
        while (it.hasNext()) {
            String targetId = (String) it.next();

            List dnList = (List) changes.get(targetId);

            LDAPTarget ldapTarget = LDAPTarget.get(targetId);

            // The DN list becomes the target's record source; createECCQueueRowElement then pulls
            // records from it with next().
            ldapTarget.setRecordList((ArrayList) dnList);

            int indx = 0;
            // Each pass queues one batch and advances by the count it returns. For example, 2500
            // DNs with a batch size of 1000 give batches of 1000, 1000 and 500.
            while (indx < dnList.size()) {
                int sum = createECCQueueTargetElements(ldapTarget, dnList, indx, total);
                indx += sum;
                total += sum;

                // A positive fMaxRows ends this target once total reaches it, and later targets
                // add no further batches. With count_rows set, each target contributes a single
                // row.
                if (((fMaxRows > 0) && (total > (fMaxRows - 1))) || (this.fCountRows))
                    break;
            }
        }
    }

    private void doWork() throws SQLException {
        StopWatch sw = new StopWatch();

        String action = getParameter("name");
        // Any name other than exactly "Start" stops the listener.
        if ("Start".equals(action))

            fConfig.startListener(this);
        else {
            fConfig.stopListener();
        }

        // Only the response parameters are updated here; no payload is built.
        respondECCQCompleted(action);
        Events.fire(new GenericScalarMetricEvent(METRIC_JDBCPROBE_EXECUTION_TIME + ".select", sw.getTime()));
    }

    /**
     * Creates the payload for a target and queues it.
     */
    private int createECCQueueTargetElements(LDAPTarget ldapTarget, List<String> changes, int indx, int total) {
        // Each batch starts a new payload whose result element carries the target id.
        fPayload = new XMLDocument("results");
        Element r = newResult();
        r.setAttribute("target", ldapTarget.getID());

        setCurrent(r);

        int i = 0;
        boolean errorCreatingElement = false;
        // Rows are numbered total + i, so ids continue across batches and targets.
        while (indx + i < changes.size()) {
            if ((fMaxRows > 0) && (i + total > fMaxRows - 1))
                break;

            if (!createECCQueueRowElement(ldapTarget, total + i)) {
                errorCreatingElement = true;
                break;
            }

            i++;

            // The batch ends once i reaches fLDAPResultRows, or after one row when count_rows is
            // set.
            if (((fLDAPResultRows > 0) && (i > (fLDAPResultRows - 1))) || (this.fCountRows)) {
                break;
            }
        }

        pop();
        // An empty batch is not queued; the third argument is total + i, the running row count
        // after this batch.
        if (i > 0) {
            queue(fAgent, getParameter("topic"), String.valueOf(total + i), getParameter("source"), getParameter("sys_id"), Counter.next("ecc:sequence"));
        }
        // A failed row still advances the returned step, so the caller's index moves past that
        // position instead of retrying it forever.
        if (errorCreatingElement)
            i++;
        return i;
    }

    private boolean createECCQueueRowElement(LDAPTarget ldapTarget, int i) {
        Hashtable record = ldapTarget.next();
        // A null record means the target has no more entries, and no row element is created.
        if (record == null)
            return false;
        Element row = createElement("row");
        setCurrent(row);
        setAttribute("id", i + "");

        Iterator keys = record.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Element el = createElement(key, (String) record.get(key));
            el.setAttribute("type", "String");
        }
        pop();
        return true;
    }

    private void sleepOneSecond() {
        try {
            TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException localInterruptedException) {
        }
    }

    private void removeCachedConnection() {
    }

    private void releaseCachedConnection() {
    }

    private void respondECCQCompleted(String action) {
        setParameter("topic", getParameter("topic") + "Completed");
        setParameter("name", action);
        this.fSequence = Counter.next("ecc:sequence");
    }

    private boolean init() {
        // init always returns true, so probe always proceeds to doWork.
        this.fMaxRows = getIntParameter("maximum_rows");
        this.fCountRows = getBooleanParameter("count_rows");
        String serverID = getParameter("source");
        this.fConfig = LDAPConfig.get(serverID);

        return true;
    }
}
