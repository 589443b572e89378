/*
 * Holds the MibManager used to resolve MIB definitions and fills it on a background daemon thread.
 * init starts that thread. The thread closes the gate, creates the manager on the work-directory
 * mibs folder, loads a fixed list of base and extended MIBs and then every acceptably named file
 * in that folder. It then opens the gate and wakes any waiters. getMibManager blocks on the gate,
 * so callers get the manager only after loading has finished, and a single MIB that fails to load
 * is logged without stopping the rest.
 */
package com.quavonia.monitor.snmp;

import com.glide.util.IProperties;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.probe.snmp.api.MibManager;
import com.quavonia.mid.probe.snmp.api.MibManagerException;
import com.quavonia.mid.services.FileSystem;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SNMP_MIBs implements IECC, IMIDConstants, IProperties {

	private static final String MIBS = "mibs";

	private static final Logger fLogger = LoggerFactory.getLogger(SNMP_MIBs.class);

	/**
	 * Written only by the initializer thread; readers reach it through getMibManager once the gate
	 * is open.
	 */
	private MibManager fMibManager;
	/**
	 * Non-null while a load is running; init checks it to avoid starting a second loader.
	 */
	private volatile MIBInitializer fInitializer;
	private Gate fInitializationGate = new Gate();

	public MibManager getMibManager() {
		synchronized (fInitializationGate) {
			// The gate starts closed, so a call made before init blocks until a later init
			// finishes; an interrupt returns null instead of the manager.
			while (!fInitializationGate.fGate) {
				try {
					fInitializationGate.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
		return fMibManager;
	}

	public void init() {
		// The initializer clears this field when it finishes, so a later call loads everything
		// again into a new manager.
		if (fInitializer != null) {
			return;
		}

		fInitializer = new MIBInitializer();
		fInitializer.start();
	}

	protected void loadMib(String mib) {
		try {
			// Each catch logs and returns, so one missing or broken MIB does not stop the sequence
			// in initLoader.
			fMibManager.loadMib(mib);
		} catch (FileNotFoundException e) {
			fLogger.warn("Could not load MIB: " + mib);
		} catch (IOException e) {
			fLogger.error(e);
		} catch (MibManagerException e) {
			fLogger.warn("MIB loader errors when loading MIB: " + mib +"\n" + getMIBLoaderLog(e.getErrorList()));
		}
	}

	private void initLoader() {
		fMibManager = MibManager.newInstance();
		// The manager uses the same folder that RemoteSNMP_MIBs scans for extra files.
		fMibManager.setMibsDirectory(getMIBsDir());

		// The fixed lists load first, then every file in the folder, and folder files may repeat
		// names already loaded.
		loadSelectedBaseMIBs();
		loadSelectedExtendedMIBs();
		loadAllRemoteMIBs();
	}
	
	private void loadAllRemoteMIBs() {
		// Load every MIB file found in the mibs directory
		RemoteSNMP_MIBs rm = new RemoteSNMP_MIBs(this);
		rm.loadAllMIBs();
	}

	private void loadSelectedBaseMIBs() {
		fLogger.info("Loading MIBs");
		loadMib("SNMPv2-SMI");
		loadMib("HOST-RESOURCES-MIB");
		loadMib("HOST-RESOURCES-TYPES");
		loadMib("IP-MIB");
		loadMib("RFC1213-MIB");
		loadMib("IP-FORWARD-MIB");
		fLogger.info("Base MIBS loaded");
	}

	private void loadSelectedExtendedMIBs() {
		loadMib("RMON2-MIB");
		loadMib("RFC1398-MIB");
		loadMib("EtherLike-MIB");
		loadMib("BRIDGE-MIB");
		loadMib("ENTITY-MIB");
		loadMib("SNMPv2-TC");
		loadMib("IANAifType-MIB");
		loadMib("RFC1155-SMI");
		loadMib("RFC-1212");
		loadMib("RFC-1215");

		loadMib("RFC1406-MIB");
		loadMib("ISDN-MIB");
		loadMib("FRAME-RELAY-DTE-MIB");
		loadMib("RSVP-MIB");
		loadMib("IPMROUTE-STD-MIB");
		loadMib("DISMAN-EVENT-MIB");
		loadMib("ATM-MIB");

		loadMib("Printer-MIB");
		loadMib("IANA-ADDRESS-FAMILY-NUMBERS-MIB");
		loadMib("IPV6-MIB");
		loadMib("UPS-MIB");
		fLogger.info("Extended MIBS loaded");
	}

	protected File getMIBsDir() {
		// The folder is created if it is missing before it is handed to the manager and the
		// scanner.
		File md = FileSystem.get().getWorkFile(MIBS);
		if (!md.exists()) {
			md.mkdir();
		}

		return md;
	}
	
	private String getMIBLoaderLog(List<String> mll) {
		StringBuilder sb = new StringBuilder();
		
		// Each loader error becomes one newline-terminated line; an empty list yields an empty
		// string.
		for ( String line : mll ) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	private class MIBInitializer extends Thread {

		private static final String THREAD_NAME = "MIB Initializer";

		private MIBInitializer() {
			setName(THREAD_NAME);
			// A daemon thread, so a load still in progress does not keep the JVM running.
			setDaemon(true);
		}

		@Override
		public void run() {
			// Closes the gate in case an earlier run had opened it, so getMibManager waits for
			// this load.
			synchronized (fInitializationGate) {
				fInitializationGate.fGate = false;
			}
			initLoader();
			synchronized (fInitializationGate) {
				// notifyAll wakes every caller blocked in getMibManager.
				fInitializationGate.fGate = true;
				fInitializationGate.notifyAll();
			}
			// Cleared last, which lets init start another load.
			fInitializer = null;
		}
	}

	/**
	 * Monitor object for the initialization handshake; fGate is read and written only while its
	 * lock is held.
	 */
	private static class Gate {

		private boolean fGate;
	}
}
