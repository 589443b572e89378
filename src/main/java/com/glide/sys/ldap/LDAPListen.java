/*
 * Runs one daemon thread per listener name and tracks them in a static map from name to thread,
 * accessed through synchronized helpers. addListener starts the thread before registering it.
 * stopListener sets the thread's shutdown flag, stops its current cycle and unregisters it. run
 * repeatedly marks "<name>.active" true in sys_status, runs one LDAPListenCycle pass, releases
 * resources and sleeps for the cycle's connect wait. It stops on shutdown, when a pass reports
 * shutdown, or on an exception.
 */
package com.glide.sys.ldap;

import com.glide.script.IScriptConstants;
import com.glide.util.ILDAPConstants;
import com.quavonia.mid.probe.LDAPListenProbe;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;

public class LDAPListen
	extends Thread
	implements ILDAPConstants, IScriptConstants
{
	private static HashMap<String, LDAPListen> fMap = new HashMap<String, LDAPListen>();

	private volatile boolean fShutdown;
	private String fThreadName;
	private String fThreadNameActive;
	private String fServerID;
	private LDAPListenCycle listenCycle = null;
	private LDAPListenProbe fListenProbe;

	private static final Logger fLogger = LoggerFactory.getLogger(LDAPListen.class);
	

	public synchronized static void addListener(LDAPListenProbe listenProbe, String name, String serverID) {
		LDAPListen ll = getListener(name);
		if (ll != null){
            fLogger.info("LDAP listener is already running with name: " + name);
			return;
		}
		ll = new LDAPListen(listenProbe);
		ll.setDaemon(true);
		ll.setThreadName(name);
		ll.setServerID(serverID);
		// The thread starts before it enters the map, so setThreadName and setServerID must come
		// first, because run reads both.
		ll.start();
		addListener(name, ll);
	}

	public static void stopListener(String name){
		LDAPListen ll = getListener(name);
		if (ll != null){
			ll.shutdown();
			removeListener(name);
		}
	}

	/**
     * Create an LDAPListen Thread
     * 
     * @param listenProbe The listen probe
     */
    public LDAPListen(LDAPListenProbe listenProbe) {
		fListenProbe = listenProbe;
	}


	public void setThreadName(String name){
		fThreadName = name;
		// Derives the sys_status name for the running flag; a thread named ldap1 uses
		// ldap1.active.
		fThreadNameActive = fThreadName + "." + "active";
	}


	public void setServerID(String sid){
		fServerID = sid;
	}


    /**
     * Sets the listenProbe for this LDAPListen Thread
     * 
     * @param listenProbe The listen probe
     */
    public void setListenProbe(LDAPListenProbe listenProbe) {
		fListenProbe = listenProbe;
	}


    /**
     * Poll the LDAP server and send its results somewhere else. This is a
     * top-level run-loop that mainly handles setting up the LDAP server
     * connection and starting up other threads for handling results.
     */
    @Override
    public void run() {
		// Applies the listener name to this thread, so it has to run inside run rather than when
		// the object is built.
		setName(fThreadName);

		try {
			listenCycle = new LDAPListenCycle(fServerID,fThreadName,fListenProbe);
			while (!fShutdown) {

				if (fShutdown){
					return;
				}

				LDAPUtil.setGlideStatus(fThreadNameActive,"true", LDAPUtil.INFO);
				// A true result ends run at once, skipping the resource release inside the loop;
				// the finally block still releases resources.
				boolean shutdown = listenCycle.ldapListen();
				if (shutdown) {
					return;
				}	
				CommonLDAPUtil.releaseResources();
				// A zero connect wait starts the next pass immediately, with no sleep.
				if (listenCycle.getConnectWait() != 0) {
					try {
						sleep(listenCycle.getConnectWait());
					} 
					catch (InterruptedException e) {
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			CommonLDAPUtil.releaseResources();
			removeListener(fThreadName, this);
			// Termination is written only when the name is no longer registered, for example after
			// stopListener removed it. A thread that ends by itself first unregisters itself; a newer
			// listener registered under the same name keeps its status untouched.
			if (getListener(fThreadName) == null){
				LDAPUtil.setGlideStatus(fThreadName,"Listener terminated", LDAPUtil.INFO);
				LDAPUtil.setGlideStatus(fThreadNameActive,"false", LDAPUtil.INFO);
			}
		}
	}


    /**
     * Shutdown this Thread which stops all other related Threads
     */
    public void shutdown() {
		fShutdown=true;

		// listenCycle is null if shutdown comes before run has built it; then only the flag stops
		// the loop.
		if (listenCycle != null){
			listenCycle.shutdown();
		}
	}
	
	
	private synchronized static LDAPListen getListener(String name){
		return (LDAPListen)fMap.get(name);
	}
	
	
	private synchronized static void removeListener(String name){
		fMap.remove(name);
	}
	
	
	private synchronized static void removeListener(String name, LDAPListen ll){
		if (fMap.get(name) == ll){
			fMap.remove(name);
		}
	}
	
	
	private synchronized static void addListener(String name, LDAPListen ll){
		fMap.put(name,ll);
	}
}
