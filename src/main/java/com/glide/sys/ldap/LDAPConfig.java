/*
 * Wraps one ldap_server_config record, reading its active, listener and map fields up front and
 * querying its OU records on demand. The static helpers act on every active, listener-enabled
 * config assigned to this MID server. Starting does not start threads directly: it queues an ECC
 * output record whose probe later calls startListener. Stopping calls LDAPListen directly, using
 * each config's thread name.
 */
package com.glide.sys.ldap;

import com.glide.util.Guid;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.ILDAPConstants;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.probe.LDAPListenProbe;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class LDAPConfig 
    extends AbstractLDAPConfig
	implements ILDAPConstants, IConstants, IECC
{
	/**
	 * Key used to read this MID server's sys_id from Config, which limits listener start and stop
	 * to configs bound to this server.
	 */
	private static final String MID_SYS_ID = "mid_sys_id";

    public static final String MID_SERVER_NAME_PREFIX = "mid.server.";

    private static final Logger fLogger = LoggerFactory.getLogger(LDAPConfig.class);

    
	public static LDAPConfig get(String id)
	{
		IGlideRecord dsgr = Instances.get().newGlideRecord("ldap_server_config");
		dsgr.get(id);

		// The result of dsgr.get(id) is not checked, so the constructor reads fields from whatever
		// state the record holds.
		return new LDAPConfig(dsgr, id);
	}
	
	public LDAPConfig(IGlideRecord config, String id)
	{
		super();
		fConfig = config;
		fActive = fConfig.getBooleanValue("active");
		fWantsListener = fConfig.getBooleanValue("listener");
		fID = id;
		fMappingID = fConfig.getValue("map");
	}

	
	@Override
    protected void getOURecords() {
		// Replaces fOU with a query over only the active OUs of this server, leaving it positioned
		// for the caller to iterate.
		fOU = Instances.get().newGlideRecord("ldap_ou_config");
		fOU.addQuery("server", fID);
		fOU.addQuery("active", new Boolean(true));
		fOU.query();
	}

	
	/**
	 * Gets an LDAPTarget from this LDAPConfig
	 *
	 * @param table -- the target table
	 * @param rdn -- the unique identifier for a specific target
	 *
	 * @return LDAPTarget
	 */
	@Override
    public LDAPTarget getTarget(String table, String rdn) {
		// Reuses the fOU field, so this call discards any query left there by getOURecords. Unlike
		// that query, it does not filter on active.
		fOU = Instances.get().newGlideRecord("ldap_ou_config");
		fOU.addQuery("server", fID);
		fOU.addQuery("ou", rdn);
		fOU.addQuery("table", table);
		fOU.query();

		// Returns null when no OU matches the rdn and table; when several match, only the first is
		// used.
		if (!fOU.next())
			return null;

		return new LDAPTarget(this, fOU);
	}

	
   	/**
	 * Get the LDAP object
	 * 
	 * @return LDAP object
	 */
	@Override
	public LDAP getLDAP()
	{
		// Created on first call and bound to this config; later calls return the same object.
		if(fLDAP == null){
			fLDAP = new LDAP();
			fLDAP.setConfig(this);
		}

		return (LDAP)fLDAP;
	}

	
	/**
	 * Returns a new LDAPMapping Object
	 * 
	 * @return a new LDAPMapping Object
	 */
	@Override
    protected AbstractLDAPMapping getLDAPMapping() {
		return new LDAPMapping();
	}

	
	public static void startLDAPListeners(){
		IGlideRecord gr = Instances.get().newGlideRecord("ldap_server_config");
		// When the record reports itself invalid, nothing is queued.
		if(!gr.isValid())
			return;
		gr.addQuery("active",new Boolean(true));
		gr.addQuery("mid_server", Config.get().getProperty(MID_SYS_ID));
		gr.addQuery("listener",new Boolean(true));
		gr.query();
		
		while (gr.next()){
            fLogger.info("Starting LDAP Listener for: " + gr.getValue("name"));

			//create the ecc entry, delegate to startListener
			IGlideRecord egr = Instances.get().newGlideRecord("ecc_queue");
			egr.initialize();
			// The agent is the prefix plus this MID's name, so a MID named m1 gives mid.server.m1.
			egr.setValue("agent",MID_SERVER_NAME_PREFIX + Config.get().getProperty("name"));
			egr.setValue("topic","LDAPListenProbe");
			egr.setValue("name","Start");
			// The config's sys_id goes in source so that the LDAPListenProbe run from this record
			// knows which server to listen to.
			egr.setValue("source",gr.getValue("sys_id"));
			egr.setValue("queue","output");
			egr.setValue("state","ready");
			egr.setValue("agent_correlator",Guid.generate(egr));
			egr.insert();

		}
	}

	public static void stopLDAPListeners(){
		IGlideRecord gr = Instances.get().newGlideRecord("ldap_server_config");
		if(!gr.isValid())
			return;
		gr.addQuery("active",new Boolean(true));
		gr.addQuery("mid_server",Config.get().getProperty(MID_SYS_ID));
		gr.addQuery("listener",new Boolean(true));
		gr.query();

		while (gr.next()){
            fLogger.info("Stoping LDAP Listener for: " + gr.getValue("name"));
			// Each config is reloaded by sys_id so that stopListener derives the same thread name
			// that was used at start.
			LDAPConfig ldapConfig = LDAPConfig.get(gr.getValue("sys_id"));
			ldapConfig.stopListener();
		}
	}

	/**
	 * Start LDAP listener.
	 *
	 * For each listener thread there is a glide status record in sys_status
     * named after the thread plus ".active" whose value says whether the
     * thread is running or not
     * 
     * @param listenProbe The listen probe which invoked this method
	 */
	@Override
    public void startListener(LDAPListenProbe listenProbe) {
		// Does nothing unless the config is both active and has listener enabled.
		if (!wantsListener() || !active())
			return;

		String threadName = getThreadName();
		// A name that is already registered is logged and left running, so repeated start records
		// do not create duplicate threads.
		LDAPListen.addListener(listenProbe, threadName, getServerID());
	}


	public void stopListener(){
		LDAPListen.stopListener(getThreadName());
	}

}
