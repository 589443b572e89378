/*
 * Keeps the running monitors and drives their lifecycle from server events. Instance-defined
 * monitors are keyed by ecc_mi sys_id and internal ones by class name. On startup it loads this
 * agent's ecc_mi monitors and then the built-in internal monitors; a refresh event reloads only
 * the instance ones, starting, stopping or recreating each to match its record. Monitors are built
 * either as a JavascriptMonitor from a record's script or reflectively from a class name, always
 * with (String, Hashtable, int) arguments, and are started before being stored. Shutdown stops
 * every monitor and empties the map.
 */
package com.quavonia.mid.services;

import com.glide.util.ClassUtil;
import com.glide.util.IGlideRecord;
import com.glide.util.ObjectUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CheckMonitorParameterChangeEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.events.MIDServerStartupEvent;
import com.quavonia.mid.events.PauseMonitorEvent;
import com.quavonia.mid.events.RefreshInstanceInformationEvent;
import com.quavonia.mid.events.UnpauseMonitorEvent;
import com.quavonia.monitor.AMonitor;
import com.quavonia.monitor.JavascriptMonitor;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Monitors implements  IMIDServerEventListener, IMainConstants, IMIDConstants {
	
	private static final String COM_SERVICE_NOW_MONITOR_PERL_MONITOR = "com.quavonia.monitor.perl.Monitor";
	private		static final String PERL  = "perl";
	private 	static final String USE_SCRIPT = "use_script";
	private     static final Logger fLogger = LoggerFactory.getLogger( Monitors.class );
	private 	static Monitors INSTANCE;
	
	/**
	 * Maps monitor id to AMonitor. Entries are added only after a monitor is started, so the
	 * create paths add nothing for a monitor that failed to build.
	 */
	private		Map 		fMonitors;

	private Monitors(){
		fMonitors = new HashMap();
		Events.registerListener( this );
	}
	
	private void start(MIDServerStartupEvent event) {
		loadInstanceMonitors();
		// Instance monitors load first; internal monitors then skip any name already present in
		// the map.
		loadInternalMonitors(event.canUpgrade());
	}
	
	private void loadInstanceMonitors() {
		// With DISABLE_MONITORS set, no instance monitors are loaded or reconciled, on startup or
		// on refresh events.
		if (Config.get().getBooleanProperty(MIDConfigParameter.DISABLE_MONITORS, false))
			return;
		IGlideRecord eccMiGr = Instances.get().newGlideRecord("ecc_mi");
		//no ecc_mi table in this instance
		if (!eccMiGr.isValid()) return;
		
		eccMiGr.addQuery("agent", Config.get().getProperty(MIDConfigParameter.MID_SYS_ID));
		eccMiGr.query();
		// A query error aborts the whole pass, so nothing is started, stopped or recreated from a
		// failed read.
		if (eccMiGr.getLastErrorMessage() != null) {
			fLogger.error("Could not retrieve MID instance definitions: " + eccMiGr.getLastErrorMessage());
			return;
		}
		
		while(eccMiGr.next()) {
			loadInstanceMonitor(eccMiGr);
		}
	}
	
	/**
	 * Reconciles one ecc_mi record with the map. Missing and active starts it; missing and
	 * inactive does nothing; present and inactive stops and removes it. Present and active but not
	 * equal to the record (AMonitor.equals is given the record itself) is stopped and recreated;
	 * otherwise it is left running.
	 */
	private void loadInstanceMonitor (IGlideRecord eccMiGr) {	
		String sysid = eccMiGr.getValue("sys_id");
		boolean active = eccMiGr.getBooleanValue("active");
		AMonitor monitor = (AMonitor) fMonitors.get(sysid);
		     
		//start new
		if(monitor == null && active) {
			createMonitor(eccMiGr);
			return;
		}
		
		//assume does not exist
		if (monitor == null)
			return;

		//needs to be terminated
		if (!active) {
			disableMonitor(sysid, monitor);
			return;
		}
			
		if (!monitor.equals(eccMiGr)) {
			fLogger.info("Recreating monitor because parameters or poll time changed");
			disableMonitor(sysid, monitor);
			createMonitor(eccMiGr);
			return;
			
		}
			
	}
	
	/**
	 * Poll times go to the same seconds parameter that instance monitors receive from
	 * getDurationSeconds. For example, ECCQueueMonitor uses MID_POLL_TIME and StatusMonitor uses
	 * MID_METRICS_INTERVAL. AutoUpgrade loads only when the startup event allows upgrades.
	 */
	private void loadInternalMonitors(boolean canUpgrade) {
		loadInternalMonitor("RefreshMonitor", Config.get().getRefreshRate());
		loadInternalMonitor("ECCQueueMonitor", Config.get().getIntProperty(MIDConfigParameter.MID_POLL_TIME, DEFAULT_POLL_TIME_SEC));
		loadInternalMonitor("ECCSender", 1);
		loadInternalMonitor("LogStatusMonitor", 60);
		if (!Config.get().getBooleanProperty(MIDConfigParameter.DISABLE_STATUS, false)) 
			loadInternalMonitor("StatusMonitor", Config.get().getIntProperty(MIDConfigParameter.MID_METRICS_INTERVAL, DEFAULT_METRICS_INTERVAL));
		if (canUpgrade)
			loadInternalMonitor("AutoUpgrade", 3600);
		if ( Config.get().getBooleanProperty( MIDConfigParameter.ENABLE_IDLE_CONNECTION_MONITOR , true) ) {
			loadInternalMonitor("IdleConnectionMonitor", Config.get().getIntProperty(MIDConfigParameter.IDLE_CONNECTION_CHECK_INTERVAL_SECS, 5));
		}		
	}

	/**
	 * Starts the FileSyncer internal monitor; calls after it is in the map are ignored.
	 */
	public void startFileSyncer() {
		loadInternalMonitor("FileSyncer", 1);
	}	

	/**
	 * The name serves as both map key and class name passed to createMonitor, and the monitor
	 * receives the full config properties as its parameters.
	 */
	private void loadInternalMonitor(String name, int pollTime) {
		if (fMonitors.get(name) != null)
			return;
		
		createMonitor(name, name, Config.get().getProperties(), pollTime);
	}
	
	private void createMonitor (IGlideRecord eccMiGr) {
		String sysid = eccMiGr.getValue("sys_id");
		String monitorId = eccMiGr.getValue("ecc_monitor");
		
		Hashtable parameters = getInstanceMonitorParameters(sysid);
		// poll_time is a duration string converted to whole seconds.
		int pollTimeSecs = AMonitor.getDurationSeconds(eccMiGr.getValue("poll_time"));
		
		boolean useScript = eccMiGr.getBooleanValue(USE_SCRIPT);
		if (useScript) {
			String script = eccMiGr.getValue("script");
			// An empty script creates nothing and leaves the record unmapped, so the next reload
			// tries again.
			if (StringUtil.nil(script))
				return;
			createJavascriptMonitor(sysid, pollTimeSecs, parameters, script);
		} else {
			IGlideRecord mGR = getInstanceMonitorRecord(monitorId);
			// Null when the referenced ecc_monitor record is missing; getInstanceMonitorRecord has
			// already logged that.
			if (mGR == null)
				return;
			String monitorClass = mGR.getValue("java_class");
			String monitorType = mGR.getValue("monitor_type");
			// Perl-type monitors ignore java_class and always use the Perl monitor class.
			if (PERL.equals(monitorType))
				monitorClass = initPerlscriptMonitor(parameters, mGR);
			createMonitor(sysid, monitorClass, parameters, pollTimeSecs);
		}

	}
	
	private String initPerlscriptMonitor(Hashtable parameters, IGlideRecord mGR) {
		String monitorClass = COM_SERVICE_NOW_MONITOR_PERL_MONITOR;
		String script = mGR.getValue("perl_script");
		// An empty perl_script leaves parameters without a script key.
		if (!StringUtil.nil(script))
			parameters.put("script", script);
		return monitorClass;
	}

	
	private void createJavascriptMonitor (String sysid, int pollTime, Hashtable parameters, String script) {
		JavascriptMonitor am = new JavascriptMonitor(sysid, parameters, pollTime);
		am.setScript(script);
		am.start();
		// As on the reflective path, the monitor is started before it is stored.
		fMonitors.put(sysid, am);
	}
	
	private void createMonitor (String monitorID, String monitorClass, Hashtable parameters, int pollTime)
	{
		AMonitor am = null;
		ClassLoader cl = this.getClass().getClassLoader();
		Class[] ctorParamTypes = new Class[3];
		ctorParamTypes[0] = String.class;
		ctorParamTypes[1] = Hashtable.class;
		ctorParamTypes[2] = int.class;
		Object[] ctorParams = new Object[3];
		ctorParams[0] = monitorID;
		ctorParams[1] = parameters;
		ctorParams[2] = new Integer(pollTime);
		// Instantiates monitorClass through ClassUtil with MID_SERVER_PACKAGES and the three
		// constructor arguments. A null result leaves the monitor neither started nor stored.
		am = (AMonitor) ClassUtil.newInstance(cl, monitorClass, AMonitor.class, MID_SERVER_PACKAGES, ctorParamTypes, ctorParams);
		
		if (am != null) {
			am.start();
			fLogger.info("Enabling monitor: " + monitorClass);
			fMonitors.put(monitorID, am);
		}
	}
	
	private void disableMonitor(String sysid, AMonitor monitor) {
		fLogger.info("Disabling monitor: " + monitor.getMonitorName());
		// Stops before removing, so this path never drops a map entry while its monitor is still
		// running.
		monitor.stop();
		remove(sysid);
	}
	
	/**
	 * Unknown names are ignored; resume behaves the same way.
	 */
	private void pause (String monitorName) {
		AMonitor monitor = getMonitor(monitorName);
		if (monitor != null)
			monitor.pause();
	}
	
	private void resume (String monitorName) {
		AMonitor monitor = getMonitor(monitorName);
		if (monitor != null)
			monitor.resume();
	}

	private void remove (String monitorInstance)
	{
		fMonitors.remove(monitorInstance);
	}

	public AMonitor getMonitor(String name)
	{
		return (AMonitor)fMonitors.get(name);
	}

	private void shutdown() {
		Iterator it = fMonitors.entrySet().iterator();
		Map.Entry	e;
		AMonitor	m;

		while (it.hasNext())
		{
			e = (Map.Entry) it.next();
			m = (AMonitor) e.getValue();
			m.stop();
		}
		// Replacing the map after stopping everything leaves it empty, so a later startup creates
		// every monitor afresh.
		fMonitors = new HashMap();

	}
	
	private IGlideRecord getInstanceMonitorRecord(String sys_id) {
		IGlideRecord eccMoGr = Instances.get().newGlideRecord("ecc_monitor");
		eccMoGr.addQuery("sys_id", sys_id);
		eccMoGr.query();
		if (eccMoGr.next())
			return eccMoGr;
		fLogger.error("Monitor not found: " + sys_id);
		return null;
	}

	/**
	 * Collects non-empty name/value pairs from ecc_mi_parameter. If at least one exists, the MID
	 * server name is added under "name"; a record with no parameters gets an empty table, not one
	 * holding only the name. checkInstanceParameters compares against this same shape.
	 */
	private Hashtable getInstanceMonitorParameters(String sysid) {
		Hashtable parameters = new Hashtable();
		IGlideRecord eccPGr = Instances.get().newGlideRecord("ecc_mi_parameter");
		eccPGr.addQuery("ecc_mi", sysid);
		eccPGr.query();
		while(eccPGr.next()) {
			String name = eccPGr.getValue("name");
			String value = eccPGr.getValue("value");
			if (!StringUtil.nil(value) && !StringUtil.nil(name))
				parameters.put(name, value);
		}
		if (!parameters.isEmpty()) {
			parameters.put("name", Config.get().getProperty(MIDConfigParameter.MID_NAME));
		}
		return parameters;
	}
	
	/**
	 * Compares the running monitor's parameters with a fresh read. On any difference it marks the
	 * event changed and drops the map entry, so the next load treats the active record as new and
	 * creates it again.
	 */
	private void checkInstanceParameters (CheckMonitorParameterChangeEvent event) {
		AMonitor monitor = (AMonitor) fMonitors.get(event.getMonitorID());
		if (monitor == null)
			return;
		Hashtable currentParams = monitor.getParameters();
		Hashtable instanceParams = getInstanceMonitorParameters(event.getMonitorID());
		// A Perl-type monitor also holds its ecc_monitor's perl_script, which no ecc_mi_parameter gives
		if (COM_SERVICE_NOW_MONITOR_PERL_MONITOR.equals(monitor.getClass().getName()) && currentParams.get("script") != null)
			instanceParams.put("script", currentParams.get("script"));
		
		boolean same = ObjectUtil.areEqual(currentParams, instanceParams);
		if (same)
			return;
		event.setChanged(true);
		remove(event.getMonitorID());		
	}

	public void onMIDServerEvent(AMIDServerEvent event)
	{
		if (event instanceof MIDServerStartupEvent)
			start((MIDServerStartupEvent)event);
		else if (event instanceof MIDServerShutdownEvent)
			shutdown();
		else if (event instanceof PauseMonitorEvent)
			pause((((PauseMonitorEvent)event).getMonitorName()));
		else if (event instanceof UnpauseMonitorEvent)
			resume((((UnpauseMonitorEvent)event).getMonitorName()));
		else if (event instanceof CheckMonitorParameterChangeEvent)
			checkInstanceParameters((CheckMonitorParameterChangeEvent)event);
		else if (event instanceof RefreshInstanceInformationEvent)
			loadInstanceMonitors();
	}
	
	/**
	 * Lazy singleton; constructing it registers the listener.
	 */
	public static Monitors get() {
		if (INSTANCE == null)
			INSTANCE = new Monitors();
		return INSTANCE;
	}
	
	public static void kill() {
		Events.unregisterListener(INSTANCE);
		INSTANCE = null;
	}
	
	public static Monitors restart() {
		INSTANCE = new Monitors();
		return INSTANCE;
	}

}
