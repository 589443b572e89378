/*
 * Walks an SNMP agent's OID tree. A caller thread sends the first request through the public
 * sendPDU and then waits on a semaphore. On another thread, the client's handler callbacks check
 * each response, pass it to the registered IWalkListener instances and send the next GETNEXT from
 * the returned OID. Every handled response or timeout releases one permit, and markReceived(true)
 * also raises fAllReceived, which ends the caller's wait. Unanswered requests are resent here
 * until the stopwatch, started at the original send, passes fTimeoutMS. Callbacks and sends lock
 * on the client object, so a response and a timeout for one session never interleave.
 */
package com.quavonia.monitor.snmp;

import com.glide.util.StopWatch;
import com.quavonia.mid.probe.snmp.OID;
import com.quavonia.mid.probe.snmp.api.AsnType;
import com.quavonia.mid.probe.snmp.api.PeerParameters;
import com.quavonia.mid.probe.snmp.api.SnmpClient;
import com.quavonia.mid.probe.snmp.api.SnmpClientResponseHandler;
import com.quavonia.mid.probe.snmp.api.SnmpPdu;
import com.quavonia.mid.probe.snmp.api.SnmpPdu.Type;
import com.quavonia.mid.probe.snmp.api.SnmpPdu.VarBind;
import com.quavonia.mid.probe.snmp.api.SnmpVersion;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class gets SNMP data from the device and reports it to the registered listeners. It does the heavy-lifting of
 * initiating getnext requests and listening for responses.
 */
public class SNMPWalk implements SnmpClientResponseHandler {

    private static final Logger fLogger = LoggerFactory.getLogger(SNMPWalk.class);

    /**
     * Replaces fTimeoutMS once the first valid response arrives; it can be changed through
     * setEstSessTimeout.
     */
    private static final int DEFAULT_ESTABLISHED_SESSION_TIMEOUT_MS = 15 * 1000;
    // After sending an SNMP request we wait this many milliseconds for a response prior to retrying and when we do retry, this is 
    // the default amount of time we wait for a response prior to trying again...
    private static final int DEFAULT_REQUEST_PACKET_INTERVAL_MS = 250;

    /**
     * Equals 0xFFFFFFFF: the largest int shifted left by one, with the low bit then set, leaves
     * all 32 low bits set.
     */
    private static final long INT_MASK = (long) Integer.MAX_VALUE << 1 | 1;
    private static final long OVERFLOW_WINDOW = 1000;

    private boolean fQuiet = false;
    /**
     * Raw list of IWalkListener objects; they are notified in registration order on the thread
     * that delivers responses.
     */
    private ArrayList fListeners = new ArrayList();

    private int fPort = -1;
    private String fHost = "127.0.0.1";
    private String fStartOid = ".1.3";
    private SnmpVersion fVersion = SnmpVersion.V1;
    private String fCommunity;
    /**
     * Total milliseconds one request may take, counting resends; it stays -1 until init sets it.
     */
    private int fTimeoutMS = -1;

    /**
     * Milliseconds since the current request was first sent; it is refreshed from fStopWatch on
     * each timeout.
     */
    private int fRequestTimeoutAccumMS = 0;
    private int fRequestIntervalMS = DEFAULT_REQUEST_PACKET_INTERVAL_MS;
    /**
     * Pause applied before every send, resends included; zero means no pause.
     */
    private int fRequestDelayMS;
    private int fEstSessTimeout = DEFAULT_ESTABLISHED_SESSION_TIMEOUT_MS;
    /**
     * When set, the walk ends as soon as a response OID sorts after this one.
     */
    private OID fStopOid;

    private boolean fTimedOut;
    private boolean fSingleOIDRequest;
    private boolean fDebugging;
    private StopWatch fStopWatch = new StopWatch();
    /**
     * Highest request ID accepted so far, as an unsigned value; the starting -1 lets the first
     * response through.
     */
    private long fLastPDURequestID = -1;
    private SnmpPdu fLastPDUReceived;
    private boolean fGotValidOID;
    /**
     * ID of the request being awaited; resends keep it because they reuse the same PDU.
     */
    private long fLastSentPDURequestID = -1;
    /**
     * Written on the handler thread and read in the wait loop of the public sendPDU, which is why
     * it is volatile.
     */
    private volatile boolean fAllReceived;
    private Semaphore fReceivingSemaphore;

    public SNMPWalk() {
    }

    /**
     * Sets the client's per-attempt timeout from fRequestIntervalMS, which is read at this point,
     * so setRequestIntervalMS only affects the client if it is called before init.
     */
    public void init(SnmpClient session, int timeout) {
        fTimeoutMS = timeout;
        fRequestTimeoutAccumMS = 0;

        PeerParameters peer = session.getPeerParams();

        // Set the time the client waits for each response
        peer.setTimeoutMs(fRequestIntervalMS);

        // Resending after a timeout is handled by this class
        peer.setRetryCount(1);
    }

    // These methods are called by the SNMP session on another thread...
    @Override
    public void snmpInternalError(final SnmpClient client, final Exception e) {
        // Ends the walk without setting fTimedOut, so isTimedOut stays false after an internal
        // error.
        markReceived(true);
        fLogger.error("An unexpected error occured with the SNMP Session, code = " + e);
    }

    @Override
    public void snmpTimeout(final SnmpClient client, final SnmpPdu pdu) {
        // Returns without calling markReceived, so the waiting caller gets no permit from this
        // callback.
        if (client == null) {
            return;
        }

        synchronized (client) {
            // Alert user that we timed out and that this is usually caused by either the wrong SNMP V1/V2c community string
            // or unsupported SNMP V2C MIB tables, so we timed out when asking for MIB values which aren't stored on the device.
            if (!fQuiet) {
                fLogger.info("The session timed out trying to communicate with the remote host " + client.getPeerParams().getAddress() + ", "
                        + "probably wrong community string or unsupported MIB");
            }

            // A REPORT carrying one of these SNMPv3 OIDs ends the walk as timed out.
            if (pdu.getType() == Type.REPORT) {
                List<VarBind> vbs = pdu.getVarBinds();
                String oidStr = new String();
                for (int i = 0; i < vbs.size(); i++) {
                    oidStr = vbs.get(i).getName().toNumericString();
                    if (oidStr.equals("1.3.6.1.6.3.15.1.1.3.0") || oidStr.equals("1.3.6.1.6.3.15.1.1.1.0")) {
                        fTimedOut = true;
                        markReceived(true);
                        return;
                    }
                }
            }

            // The stopwatch is not restarted by resends, so this value covers every attempt at the
            // same request. Example: with fTimeoutMS 1000 and a 250 ms interval, resends go on
            // until more than 1000 ms have passed, which is roughly four attempts.
            fRequestTimeoutAccumMS = (int) fStopWatch.getTime();

            // First we check if our request timed out, and if not then we retry it (the default behavior)
            if (fRequestTimeoutAccumMS > fTimeoutMS) {
                debug("SNMP response was not received within the total timeout of " + fTimeoutMS
                    + " milliseconds. It took a total " + fRequestTimeoutAccumMS + " milliseconds... Timing out");
                fTimedOut = true;
                markReceived(true);
                return;
            } else if (pdu.getType() != Type.GET_REQUEST && pdu.getType() != Type.GET_NEXT_REQUEST) {
                debug("SNMP response not received within " + fRequestIntervalMS
                    + " milliseconds, and we'd like to retry, but the thing we got isn't a request PDU");
                markReceived(true);
            } else {
                // Otherwise, our request didn't time-out and we got a valid PDU, so we need to resend the PDU....
                debug("SNMP response was not received within " + fRequestIntervalMS
                    + " milliseconds... Resending request (" + "Total timeout limit: " + fTimeoutMS + "ms. "
                    + "(Accumulative time so far: " + fRequestTimeoutAccumMS + "ms)");
                // Releases a permit without ending the walk, which restarts the caller's wait
                // before the same PDU goes out again as a retry.
                markReceived(false);
                sendPDU(client, pdu, true);
            }
        }
    }

    @Override
    public void snmpReceivedPdu(final SnmpClient client, final SnmpPdu pdu) {
        // Exceptions from receivePDU, including ones thrown by listeners, are caught and logged
        // here so they never reach the client's callback thread.
        try {
            receivePDU(client, pdu);
        } catch (Exception e) {
            fLogger.warn("Exception while handling SNMP PDU", e);
        }
    }

    private void receivePDU(SnmpClient session, SnmpPdu pdu) {

        if (!checkValidPDU(session, pdu)) {
            return;
        }

        // Only the first varbind is read, matching sendNextRequest, which adds exactly one.
        VarBind vb = pdu.getVarBindAt(0);
        OID oid = vb.getName();
        String name = oid.toNameString();
        String value = vb.getValue();

        if (!checkSession(session, vb, value)) {
            return;
        }

        // Responses that arrive after a timeout are dropped and release no permit.
        if (isTimedOut()) {
            return;
        }
        // Responses and timeouts for the same session are handled one at a time
        synchronized (session) {
            // Late answers to an earlier request ID are dropped without a permit, so the caller
            // keeps waiting for the current request.
            if (!checkDesiredRequest(pdu, vb)) {
                return;
            }
            if (!checkDuplicatePDU(pdu, vb)) {
                // A duplicate response is ignored without ending the walk
                markReceived(false);
                return;
            }
            // Reaching the end of the range finishes the walk, and that response is not passed to
            // listeners.
            if (!checkEndOfRequestRange(vb, pdu)) {
                return;
            }

            try {
                // Recorded before listeners are notified; a GETNEXT send in handleFinalActions
                // clears it again.
                fLastPDUReceived = pdu;
                // After the first valid response the established-session timeout applies
                adjustTimeoutOnFirstOID(session);
                handleValidResponse(vb, name, value, pdu);
            } finally {
                // Runs even if a listener throws, so the walk still advances or ends and the
                // caller is still released.
                handleFinalActions(session, pdu);
                // Set only after the first pass, so adjustTimeoutOnFirstOID changes the timeout
                // just once.
                fGotValidOID = true;
            }
        }
    }

    private void adjustTimeoutOnFirstOID(SnmpClient session) {
        // By this time the connection should be established, so lower the amount of time such a check may take before being intepreted as a failure
        if (!fGotValidOID) {
            fTimeoutMS = fEstSessTimeout;
            debug("Got first SNMP response, setting timeout to " + fEstSessTimeout + " milliseconds");
        }
    }

    private boolean checkDesiredRequest(SnmpPdu pdu, VarBind vb) {
        // Both IDs are compared as unsigned values, so an ID that wrapped to a negative int still
        // matches.
        long rid = getRequestID(pdu);
        if (rid != fLastSentPDURequestID) {
            debug("Ignoring received packet with request ID (" + rid + ") "
                + "different than outstanding request's ID (" + fLastSentPDURequestID + "), for OID: "
                + vb.getName().toString());
            return false;
        }

        return true;
    }

    private boolean checkDuplicatePDU(SnmpPdu pdu, VarBind vb) {
        long rid = getRequestID(pdu);
        // Only responses with a request ID above the last accepted one (or just past it after the
        // ID wraps), carrying a new OID, are accepted
        if (rid > fLastPDURequestID || rid + INT_MASK + 1 - fLastPDURequestID <= OVERFLOW_WINDOW) {
            // Every GETNEXT send clears fLastPDUReceived, so this OID comparison only applies when
            // the last request sent was not a GETNEXT.
            if (fLastPDUReceived != null) {
                OID lastOID = fLastPDUReceived.getVarBindAt(0).getName();
                OID thisOID = vb.getName();
                if (lastOID.equals(thisOID)) {
                    debug("Ignoring received packet with duplicate response OID: " + fLastPDURequestID + ", OID: "
                        + vb.getName().toString());
                    return false;
                }
            }

            // Example: with 41 accepted, a response carrying ID 42 is accepted and becomes the new
            // mark, and a second response with 42 is then rejected.
            fLastPDURequestID = rid;
            return true;
        }

        debug("Ignoring received packet with duplicate request ID: " + fLastPDURequestID + ", OID: "
            + vb.getName().toString());
        return false;
    }

    private boolean checkSession(SnmpClient session, VarBind vb, String value) {
        if (session != null) {
            return true;
        }

        debug("Received packet with null session: " + vb.getName().toString() + " = " + value);
        return false;
    }

    private boolean checkEndOfRequestRange(VarBind vb, SnmpPdu pdu) {
        // The walk ends past the stop OID or when the device returns an exception value
        // (including "no more objects").
        if (fStopOid != null && fStopOid.compareTo(vb.getName()) < 0) {
            fLogger.debug("Hit end of request, received: " + vb.getName() + ", request ID " + getRequestID(pdu));
            markReceived(true);
            return false;
        } else if (AsnType.isException(vb.getType())) {
            fLogger.debug("Received " + vb.getType() + " at: " + vb.getName() + ", request ID " + getRequestID(pdu));
            markReceived(true);
            return false;
        }
        return true;
    }

    private boolean checkValidPDU(SnmpClient session, SnmpPdu pdu) {
        // A non-RESPONSE PDU or a nonzero error status ends the walk as finished rather than timed
        // out.
        if (pdu.getType() != Type.RESPONSE) {
            debug("Error: received non-response packet");
            markReceived(true);
            return false;
        }

        int status = pdu.getErrorStatus();
        if (status != 0) {
            markReceived(true);
            debug("Received PDU with error status " + status);
            return false;
        }

        return true;
    }

    private void handleValidResponse(VarBind vb, String name, String value, SnmpPdu pdu) {
        String modName = name;
        if (modName == null) {
            modName = vb.getName().toString();
        }

        // Stopped here so the debug line shows the time from send to response; the next send
        // starts it again.
        fStopWatch.stop();
        debug("Received: " + vb.getName() + " = " + value + ", request ID " + getRequestID(pdu) + " in "
            + fStopWatch.toString());
        // Listeners run on the client's thread while the session lock is held.
        tellListeners(vb);
    }

    private void handleFinalActions(SnmpClient session, SnmpPdu responsePdu) {
        // A single-OID request ends after its first accepted response.
        if (fSingleOIDRequest) {
            markReceived(true);
        } else {
            // Otherwise request the next OID
            markReceived(false);
            sendNextRequest(session, responsePdu);
        }
    }

    private void sendNextRequest(SnmpClient session, SnmpPdu responsePdu) {
        // The GETNEXT asks for the OID that follows the one just received, which is how the walk
        // moves forward.
        SnmpPdu newReq = new SnmpPdu(Type.GET_NEXT_REQUEST, session.getPeerParams());
        newReq.addVarBind(responsePdu.getVarBindAt(0).getName());
        // A new request ID makes checkDesiredRequest ignore late answers to the previous request.
        newReq.setReqId(session.nextRequestId());

        // The engine context ID and context name are copied from the response, so SNMPv3 requests
        // stay in the same context.
        newReq.setEngineContextId(responsePdu.getEngineContextId());
        newReq.setContextName(responsePdu.getContextName());

        sendPDU(session, newReq, false);
    }

    // Sends the request and blocks the calling thread until the walk has finished or the
    // overall timeout has passed. Responses arrive on the session thread, which sends the follow-up requests.
    public void sendPDU(SnmpClient session, SnmpPdu request) {
        // Released by the session thread each time a response or timeout has been handled
        fReceivingSemaphore = new Semaphore(1);
        // Takes the only permit, so the loop below blocks until a handler calls markReceived.
        fReceivingSemaphore.acquireUninterruptibly();
        fAllReceived = false;

        sendPDU(session, request, false);
        // Each wait allows 10% more than the total timeout plus one interval; for example, 750 ms
        // and 250 ms give 1100 ms. Every released permit starts a new wait, so this limits the gap
        // between handled events, not the length of the whole walk.
        int semaphoreTimeout = (int)Math.ceil(1.1 * (double)(fTimeoutMS + fRequestIntervalMS));

        boolean timedOut = false;
        // A permit released while fAllReceived is still false just loops back to wait for the next
        // event.
        while (!fAllReceived && !timedOut) {
            try {
                timedOut = !fReceivingSemaphore.tryAcquire(semaphoreTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait is treated as a timeout
                timedOut = true;
            }
        }

        if (timedOut) {
            // Locked so the flag and the elapsed time are not changed while a handler runs for
            // this session.
            synchronized (session) {
                fTimedOut = true;
                fRequestTimeoutAccumMS = (int) fStopWatch.getTime();
            }
            debug("SNMP internal response not received within " + semaphoreTimeout
                + " milliseconds. It took " + fRequestTimeoutAccumMS + " milliseconds... Timing out...");
        }
    }

    private void sendPDU(SnmpClient session, SnmpPdu req, boolean isRetry) {
        // The sleep happens outside the session lock, so handlers are not blocked during the
        // delay.
        if (fRequestDelayMS != 0) {
            try {
                Thread.sleep(fRequestDelayMS);
            } catch (InterruptedException e) {
            }
        }

        synchronized (session) {
            Type cmdType = req.getType();
            String cmdStr = cmdType == Type.GET_NEXT_REQUEST ? "GETNEXT" : cmdType == Type.GET_REQUEST ? "GET" : "UNKNOWN";
            VarBind vb = req.getVarBindAt(0);
            debug((isRetry ? "Resending: " : "Sending: ") + cmdStr + " " + vb.getName() + ", request ID: "
                + getRequestID(req));

            session.sendPdu(req);
            // Resends keep the ID and start time of the original send, so checkDesiredRequest
            // still matches and snmpTimeout measures all attempts together.
            if (!isRetry) {
                fLastSentPDURequestID = getRequestID(req);
                fStopWatch.start();
                fRequestTimeoutAccumMS = 0;
            }
            // This runs on every GETNEXT send, resends included.
            if (cmdType == Type.GET_NEXT_REQUEST) {
                fLastPDUReceived = null;
            }
        }
    }

    /**
     * Every call releases one permit to wake the waiting caller; it relies on the public sendPDU
     * having already created fReceivingSemaphore.
     */
    private void markReceived(boolean allReceived) {
        if (allReceived) {
            fAllReceived = true;
        }
        fReceivingSemaphore.release();
    }

    private long getRequestID(SnmpPdu req) {
        // The request ID is treated as an unsigned int, so it is returned in a long
        return (long)req.getReqId() & INT_MASK;
    }

    private void tellListeners(VarBind vb) {
        for (int i = 0; i < fListeners.size(); i++) {
            IWalkListener listener = (IWalkListener) fListeners.get(i);
            listener.addWalkResult(this, vb);
        }
    }

    private void debug(String msg) {
        // Debug messages go out at info level with a prefix, and only while fDebugging is set.
        if (!fDebugging) {
            return;
        }
        fLogger.info("DEBUG: " + msg);
    }

    public void registerWalkListener(IWalkListener listener) {
        fListeners.add(listener);
    }

    public void setCommunity(String community) {
        fCommunity = community;
    }

    public void setVersion(SnmpVersion version) {
        fVersion = version;
    }

    public void setPort(int port) {
        fPort = port;
    }

    public void setHost(String host) {
        fHost = host;
    }

    public void setStartOid(String startOid) {
        fStartOid = startOid;
    }

    public SnmpVersion getVersion() {
        return fVersion;
    }

    public String getCommunity() {
        return fCommunity;
    }

    public void setStopOid(String stopAt) {
        // Parses the dotted string into an OID for the comparison in checkEndOfRequestRange.
        fStopOid = new OID(stopAt);
    }

    public void setStopOid(OID stopAt) {
        fStopOid = stopAt;
    }

    public int getPort() {
        return fPort;
    }

    public int getTimeout() {
        return fTimeoutMS;
    }

    public String getHost() {
        return fHost;
    }

    public String getStartOid() {
        return fStartOid;
    }

    public Object getStopOid() {
        return fStopOid;
    }

    public boolean isTimedOut() {
        return fTimedOut;
    }

    public boolean isQuiet() {
        return fQuiet;
    }

    public void setQuiet(boolean pQuiet) {
        fQuiet = pQuiet;
    }

    public boolean isSingleOIDRequest() {
        return fSingleOIDRequest;
    }

    public void setSingleOIDRequest(boolean singleOIDRequest) {
        fSingleOIDRequest = singleOIDRequest;
    }

    public boolean isDebugging() {
        return fDebugging;
    }

    public void setDebugging(boolean debugging) {
        fDebugging = debugging;
    }

    /**
     * @return the requestInterval
     */
    public int getRequestIntervalMS() {
        return fRequestIntervalMS;
    }

    /**
     * @param requestIntervalMS the requestInterval to set
     */
    public void setRequestIntervalMS(int requestIntervalMS) {
        // Read by init and by the public sendPDU, so change it before calling either one.
        fRequestIntervalMS = requestIntervalMS;
    }

    public int getEstSessTimeout() {
        return fEstSessTimeout;
    }

    /**
     * Applied once, when the first response is accepted.
     */
    public void setEstSessTimeout(int estSessTimeout) {
        fEstSessTimeout = estSessTimeout;
    }

    /**
     * Applied before every send, resends included.
     */
    public void setRequestDelayMS(int requestDelayMS) {
        fRequestDelayMS = requestDelayMS;
    }
}
