/*
 * Holds one process-wide SNMP4J session on an ephemeral UDP port that handles v1, v2c and v3
 * messages, plus the USM user table shared by all v3 requests. getInstance builds the session
 * lazily and, on its first call, registers a listener that empties the user table when credentials
 * are reloaded. send and close run under the class lock and a one-permit semaphore. Sent request
 * ids are recorded and cleared through pduReceived, and close leaves the session open while any id
 * is pending. After a close, the next getInstance builds a new session.
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.ReloadCredentialsEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Snmp4jClient {
    private static final Logger fLogger = LoggerFactory.getLogger(Snmp4jClient.class);

    private static Snmp snmp = null;
    /**
     * Created once, with a fresh local engine ID and zero engine boots; it outlives close, so
     * registered users persist across sessions until cleared.
     */
    private static USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(
	    MPv3.createLocalEngineID()), 0);
    private static TransportMapping transport = null;
    /**
     * Request ids that were sent but not yet reported through pduReceived; a non-empty list makes
     * close return without closing anything.
     */
    private static ArrayList pendingPdus = new ArrayList();
    private static boolean fDebug = Config.get().getBooleanProperty(MIDConfigParameter.DEBUG, false);
    private static Semaphore sem = new Semaphore(1);
    private static boolean isInitialized = false;

    private Snmp4jClient() {
    }

    public synchronized static Snmp getInstance() {
	if (!isInitialized) {
	    Events.registerListener(new CredentialReloadEventListener());
	}
	if (snmp == null) {
	    // Registers privacy protocols, including 3DES and the AES192/AES256 3DES-key-extension
	    // variants, on the shared SecurityProtocols instance that the USM was built with, before
	    // the v3 model is created.
	    addSecurityProtocols();

	    try {
		transport = new DefaultUdpTransportMapping(new UdpAddress(UdpAddress.ANY_IPADDRESS, 0));
		MessageDispatcher dispatcher = new MessageDispatcherImpl();

		dispatcher.addMessageProcessingModel(new MPv3(usm));
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv1());

		snmp = new Snmp(dispatcher, transport);
		snmp.listen();
	    } catch (IOException e) {
		debug("Transport is already listening on " + transport.getListenAddress().toString(), e);
	    }
	}
	isInitialized = true;
	return snmp;
    }

    private static void addSecurityProtocols() {
	SecurityProtocols.getInstance().addDefaultProtocols();
	SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
	SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
	SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
    }

    public static class CredentialReloadEventListener implements IMIDServerEventListener {

	@Override
	public void onMIDServerEvent(AMIDServerEvent event) {
	    if (event instanceof ReloadCredentialsEvent) {
		debug("Clearing SNMP4j USM user table", null);
		clearUsm();
	    }
	}

    }

    public static USM getUsm() {
	return usm;
    }

    public static void addUsmUser(final UsmUser user) {
	synchronized (usm) {
	    usm.addUser(user);
	}
    }

    /**
     * Does nothing when engineId is null; otherwise removes every user with that security name for
     * that engine.
     */
    public static void removeUsmUser(final OctetString secName, final OctetString engineId) {
	synchronized (usm) {
	    if (engineId != null) {
		usm.removeAllUsers(secName, engineId);
	    }
	}
    }

    public static void clearUsm() {
	synchronized (usm) {
	    usm.removeAllUsers();
	}
    }

    public static void cancel(PDU request, ResponseListener listener) {
	getInstance().cancel(request, listener);
    }

    public static int getNextRequestId() {
	return getInstance().getNextRequestID();
    }

    public static synchronized void send(PDU libPdu, Target target, SnmpPdu pdu,
	    ResponseListener listener) {
	try {
	    // Held across both the send and the recording of its id, so a close waiting on the same
	    // permit cannot run between the two.
	    sem.acquireUninterruptibly();
	    getInstance().send(libPdu, target, pdu, listener);
	    // The id is recorded only after the send returns without an IOException; a failed send is
	    // logged under debug and is not tracked.
	    pduSent(new Integer32(pdu.getReqId()));
	} catch (IOException e) {
	    debug("Problem sending PDU: ", e);
	} finally {
	    sem.release();
	}
    }

    public static synchronized void close() {
	try {
	    sem.acquireUninterruptibly();
	    synchronized (pendingPdus) {
		if (pendingPdus.size() != 0) {
		    debug("SNMP walks currently in flight: " + pendingPdus.size(), null);

		    pendingPdus.trimToSize();
		    return;
		}
	    }

	    try {
		if (snmp != null) {
		    debug("Closing UdpTransport: " + transport.getListenAddress().toString(), null);
		    getInstance().close();
		}
	    } catch (IOException e) {
		debug("Transport already closed: ", e);
	    } finally {
		// Cleared even when closing fails, so the next getInstance builds a fresh transport and
		// session.
		snmp = null;
	    }
	} finally {
	    sem.release();
	}
    }

    public static void pduSent(Integer32 pduId) {
	synchronized (pendingPdus) {
	    pendingPdus.add(pduId);
	}
    }

    /**
     * Removes the first entry equal to pduId; an id that was never recorded leaves the list
     * unchanged.
     */
    public static void pduReceived(Integer32 pduId) {
	synchronized (pendingPdus) {
	    pendingPdus.remove(pduId);
	}
    }

    private static void debug(String msg, Exception e) {
	if (fDebug) {
	    if (e == null) {
		fLogger.info("DEBUG: " + msg);
	    } else {
		fLogger.error(msg, e);
	    }
	}
    }
}
