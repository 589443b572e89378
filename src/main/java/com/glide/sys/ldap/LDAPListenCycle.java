/*
 * Supplies the MID-side parts that the abstract listen cycle needs. These are new LDAP
 * connections, results wrapped as LDAPResult, the server config loaded through LDAPConfig.get, and
 * sys_status writes and deletes passed to LDAPUtil. Pausing is never reported, and queue-size
 * updates do nothing. The constructor builds a transform queue tied to the listen probe. It hands
 * that queue the superclass semaphore and the maximum transform thread count, so transforms are
 * throttled together with the cycle.
 */
package com.glide.sys.ldap;

import com.quavonia.mid.probe.LDAPListenProbe;

import javax.naming.NamingEnumeration;
import javax.naming.ldap.InitialLdapContext;

public class LDAPListenCycle
    extends AbstractLDAPListenCycle
{
	/**
     * Create an LDAPListenCycle instance
     * 
	 * @param serverId The server id.
	 * @param threadName The name of the thread which created this LDAPListenCycle instance
	 * @param listenProbe  The listen probe
	 */
	public LDAPListenCycle(String serverId, String threadName, LDAPListenProbe listenProbe) {
		super(serverId, threadName);
		// Runs after super(...), so the semaphore and maximum thread count passed on are whatever
		// the superclass holds at that point.
		fTransformQueue = new LDAPTransformQueue(listenProbe);
		fTransformQueue.setSemaphore(fSemaphore, fMaxTotalTransformThreads);
	}


	/**
	 * Does nothing
	 */
	@Override
	protected void updateQueueSize(){
	}


	/**
	 * Get and return a new LDAPResult
	 * 
	 * @return LDAPResult
	 */
	@Override
	protected AbstractLDAPResult getLDAPResult(AbstractLDAP ldap, InitialLdapContext ctxEvent, NamingEnumeration answer){
		return new LDAPResult((LDAP)ldap, ctxEvent, answer);
	}


    /**
     * Get a new LDAP instance.
     * 
     * @return The new AbstractLDAP instance
     */
    @Override
    protected AbstractLDAP getLDAP() 
    {
		return new LDAP();
	}


    /**
     * Get a new LDAPConfig instance. If the instance already exists, it does nothing.
     */
    @Override
    protected void setConfig() 
    {
		// The config is loaded once per cycle instance and reused on later calls.
		if(fConfig != null)
			return;
		fConfig = LDAPConfig.get(fServerID);
	}


    /**
     * Set a glide status record in the sys_status table
     * 
     * @param name the status name
     * @param data the status value
     * @param type the status type
     */
	@Override
    public void setGlideStatus(String name, String data, String type){
		LDAPUtil.setGlideStatus(name, data, type);
	}


    /**
     * Delete a record in the sys_status table by name
     * 
     * @param name The name of the record to delete
     */
    @Override
    protected void deleteGlideStatus(String name) 
    {
		LDAPUtil.deleteGlideStatus(name);
	}


    /**
     * Is Listener Paused against System DB
     * 
     * @return returns true if the listener is paused
     */
    @Override
    protected boolean isSystemPaused() {
		// Always false, so the cycle never treats this listener as paused from the system
		// database.
		return false;
	}
}
