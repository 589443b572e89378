/*
 * Runs administrative commands that the instance sends to the MID Server as probe parameters.
 * probe reads the "source" parameter and dispatches to one handler. Most handlers either fire an
 * event through Events or call into a singleton such as MIDServer, MidPatternLibrary or MIDScript.
 * The file, script and Nmap handlers build a text result with createOutputResult for the instance
 * to read. Restart, stop and rekey queue their reply before taking the service down. The static
 * helpers build the query conditions that decide which commands may still run while the MID is
 * paused.
 */
package com.quavonia.mid.queue_worker;

import com.glide.util.CommandRunner;
import com.glide.util.ILogListener;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.quavonia.mid.dist.upgrade.UpgradeException;
import com.quavonia.mid.events.AutomationEncryptionKeysReloadEvent;
import com.quavonia.mid.events.CancelCorrelatedSessionEvent;
import com.quavonia.mid.events.ClearCookiesEvent;
import com.quavonia.mid.events.ClearSenderCacheEvent;
import com.quavonia.mid.events.InstanceACLChangeEvent;
import com.quavonia.mid.events.PrivCommandReloadEvent;
import com.quavonia.mid.events.RefreshInstanceInformationEvent;
import com.quavonia.mid.events.ReloadCredentialsEvent;
import com.quavonia.mid.events.ReloadMIBsEvent;
import com.quavonia.mid.events.ResetQueryWindowEvent;
import com.quavonia.mid.events.SendStatusEvent;
import com.quavonia.mid.events.SyncedFileChangeEvent;
import com.quavonia.mid.events.UpdateConfigEvent;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.probe.caching.ProbeParametersCacheManager;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.script.MIDScriptType;
import com.quavonia.mid.services.CloudServiceAccountInfo;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.util.IOutputBuffer;
import com.quavonia.monitor.AutoUpgrade;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.discovery.ISystemCommand;
import com.draritra.sw.commands.ExtCommandWithMetaDataHolder;
import com.draritra.sw.kb.MidPatternLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.mozilla.javascript.Undefined;

/**
 * Probe that executes system commands sent from the instance
 */
public class SystemCommand extends AProbe implements IECC, IMIDConstants, ISystemCommand {

	/**
	 * Wait of 10 seconds between queuing the reply and stopping or restarting the service, so the
	 * reply is already queued when the process goes down.
	 */
	private static final int SERVICE_INTERRUPT_DELAY_MS = 10000;
	
	/**
	 * Maximum number of bytes grabLog returns when the request has no "length" parameter.
	 */
	private static final int DEFAULT_GRAB_LOG_LENGTH = 12000000;
	
	/**
	 * Maximum number of bytes grabNdl returns when the request has no "length" parameter.
	 */
	private static final int DEFAULT_GRAB_PATTERN_NDL_LENGTH = 12000000;
	
	/**
	 * Parameter names read by handleGrabFile to choose the slice of the file to return.
	 */
	public static final String LENGTH = "length";
	
	public static final String OFFSET = "offset";

	/**
	 * Constructor
	 * @param params parameters
	 */
	public SystemCommand(Map<String, String> params) {
		super(params);
	}
	
	/**
	 * Executes the system command
	 * @throws AAutomationException 
	 */
	public void probe() throws AAutomationException 
	{
		// An empty or missing source ends the probe quietly, with no log line and no result.
		String command = getParameter("source");
		if (StringUtil.nil(command))
			return;
	
		// Every command, including an unknown one, is logged remotely before dispatch.
		logRemoteInfo("Running system command: "+command);

		switch (command) {
		case "restart":
			handleRestart();
			break;
		case "restartService":
			handleRestartService();
			break;
		case "updateConfig":
			handleUpdateConfig();
			break;
		case "credentials_reload":
			handleCredentialsReload();
			break;
		case "automation_encryption_keys_reload":
			handleAutomationEncryptionKeysReload();
			break;
		case "mibs_reload":
			handleMIBsReload();
			break;
		case "stop":
			handleStop();
			break;
		case "threaddump":
			handleThreadDump();
			break;
		case "gc": 
			handleGC();
			break;
		case "grabLog":
			handleGrabLog();
			break;
		case "deleteLog":
			handleClearLog();
			break;
		case "pause":
			MIDServer.get().pauseMonitor(getParameter("name"));
			break;
		case "status":
			handleSendStatus();
			break;
		case "unpause":
			MIDServer.get().resumeMonitor(getParameter("name"));
			break;
		case "load_properties":
			handleLoadProperties();
			break;
		case "clear_queue":
			handleClearQueue();
			break;
		case "cancel_discovery":
			handleCancelDiscovery();
			break;
		case "invalidate_cache":
			handleInvalidateCache();
			break;
		case "delete_mid_keypair":
			handleRekey();
			break;
		case "script":
			handleScript(getParameter("script"));
			break;
		case "FileChange":
			handleFileChange(getParameter("name"));
			break;
		case "acls_change":
		    handleInstanceACLsChange();
			break;
		case "resetQueryWindow":
			handleResetQueryWindow();
			break;
		case "probe_cache":
			handleProbeCache();
			break;
		case "CitChanged":
			handleCitChange();
			break;
		case "trackedFileDefinitionChanged":
			handleTrackedFileDefinitionChange();
			break;
		case "CustomOperationChanged":
			handleCustomOperationChange();
			break;
		case "LibsApplCategoryChanged":
			handleLibsApplCategoryChange();
			break;
		case "PatternExtensionChanged":
			handlePatternExtensionChange();
			break;
		case "LibsDeviceInfoCategoryChanged":
			handleLibsDeviceInfoCategoryChange();
			break;
		case "CustomParsingStrategyChanged":
			handleCustomParsingStrategyChange();
			break;
		case "MetadataRulesChanged":
			handleMetadataRulesChange();
			break;
		case "ExtCommandChanged":
			handleExtCommandChange();
			break;
		case "grabNdl":
			handleGrabNdl();
			break;
		case "privileged_command_reload":
			handlePrivCommandReload();
			break;
		case "pauseMid":
			// The operational state is set to PAUSED before pauseMid runs, so the state already
			// reads PAUSED while the pause takes effect.
			MIDServer.get().setOperationalState(ECCAgentOperationalState.PAUSED);
			MIDServer.get().pauseMid();
			break;
		case "resumeMid":
			MIDServer.get().resumeMid();
			break;
		case "upgradeNow":
		// Both commands take the same path: upgrade only when the server allows it and AutoUpgrade
		// reports a newer version is needed. An UpgradeException is logged and not rethrown.
		case "autoUpgrade":
			if (MIDServer.get().canUpgrade()) {
				try {
					if (AutoUpgrade.needsUpgrade()) {
						MIDServer.get().upgradeMid();
					}
				} catch (UpgradeException e) {
					Log.error(e.getMessage());
				}
			}
			break;
		case "stop_cluster_node":
			manageClusterNode(false);
			break;
		case "start_cluster_node":
			manageClusterNode(true);
			break;
		case "clear_cookies":
			handleClearCookies();
			break;
		case "installNmap":
			handleInstallNmap();
			break;
		case "uninstallNmap":
			handleUninstallNmap();
			break;
		case "service_account_reload":
			CloudServiceAccountInfo.get().reloadDataFromInstance();
			break;
		default :
			// An unrecognised command is only logged and the probe returns normally.
			Log.error("Unknown System Command: '"+command+"'");
		}
	}

	private void handleLibsDeviceInfoCategoryChange() {
		MidPatternLibrary.get().reloadDisabledDeviceInfoLibs();
	}

	private void handleLibsApplCategoryChange() {
		MidPatternLibrary.get().reloadDisabledApplLibs();
	}

	private void handleExtCommandChange() {
		ExtCommandWithMetaDataHolder.get().reload();
	}

	private void handleCitChange() {
		// The CI type reload reads its payload from the original request parameters rather than
		// from getParameter.
		MidPatternLibrary.get().reloadCITypes(fOrigParameters.getParameter("payload".toString()));
	}

	private void handleTrackedFileDefinitionChange() {
		MidPatternLibrary.get().reloadPatterns();
	}

	private void handleCustomOperationChange() {
		MidPatternLibrary.get().reloadCustomOperationChange();
    }

	private void handleCustomParsingStrategyChange() {
		MidPatternLibrary.get().reloadCustomParsingStrategyChange();
	}

	private void handleMetadataRulesChange() {
		MidPatternLibrary.get().reloadMetadataRulesChange();
    }

	private void handlePatternExtensionChange() {
		MidPatternLibrary.get().reloadExtensions();
	}

	private void handleThreadDump()
	{
		MIDServiceWrapper.threadDump();
	}

	private void handleStop()
	{
		// The reply is queued first, because after the delay the wrapper stops the process. Unlike
		// restart, stop does not check whether the request is outdated.
		queue();
		try {
			Thread.sleep(SERVICE_INTERRUPT_DELAY_MS);
		} catch (InterruptedException e) { /* expected */ }

		MIDServiceWrapper.stop();
	}

	// make sure the sensor does not fail to match on a null sequence
	private void handleRestart()
	{
		setParameter("sensor", "var noop;");
		// queue() runs before the outdated check, so the instance gets a reply even when the
		// restart is skipped.
		queue();
		// A restart request created before the current startup time would restart a server that
		// has already restarted, so it is dropped.
		if(shouldIgnoreOutdatedRestartRequest()){
			Log.info("Ignoring outdated restart request as MID Server was recently restarted.");
			return;
		}
		try {
			Thread.sleep(SERVICE_INTERRUPT_DELAY_MS);
		} catch (InterruptedException e) { /* expected */ }

		MIDServiceWrapper.restart();
	}

	private void handleRestartService() {
		// Same sequence as handleRestart, except that the final call restarts the service through
		// MIDServiceWrapper.restartService.
		setParameter("sensor", "var noop;");
		queue();
		if(shouldIgnoreOutdatedRestartRequest()){
			Log.info("Ignoring outdated restart request as MID Server was recently restarted.");
			return;
		}
		try {
			Thread.sleep(SERVICE_INTERRUPT_DELAY_MS);
		} catch (InterruptedException e) { /* expected */ }

		MIDServiceWrapper.restartService();
	}

	/**
	 * Compare the startup time of the MID and restart request creation date to infer if the command is outdated.
	 * @return true if the restart command requested before the MID was restarted
	 */
	private boolean shouldIgnoreOutdatedRestartRequest() {
		String command = getParameter("source");
		// Only the two restart commands are judged by age. For delete_mid_keypair, which reaches
		// handleRestart through handleRekey, this returns false and the restart always goes ahead.
		if(!("restart".equals(command) || "restartService".equals(command))){
			return false;
		}
		String startup = Instances.get().getPrimaryInstance().getStartupTime();
		String requested = getParameter("sys_created_on");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date startTime = df.parse(startup);
			// The zone is set after parsing startup, so the startup time is read in the JVM
			// default zone and sys_created_on is read as UTC. For example, a startup of 10:05 and
			// a request of 10:00 return true only if both stand for the same zone.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date requestTime = df.parse(requested);
			if(startTime.after(requestTime)){
				return true;
			}
		} catch (ParseException e) {/*Fail safe, if something goes wrong return FALSE and do the restart*/}
		// Any parse failure, or a request at or after startup, falls through to false, so the
		// restart proceeds.
		return false;
	}

	private void handleLoadProperties()
	{
		Events.fire( new RefreshInstanceInformationEvent());
	}

	private void handleGC()
	{
		float before = SystemUtil.usedMemoryMB();

		logRemoteInfo("Before GC, total memory: "+SystemUtil.totalMemoryMB()+"mb, used: "+before+"mb");
		// Two collection passes with one-second pauses are run before measuring. The reclaimed
		// figure can come out negative if other threads allocate memory in the meantime.
		System.gc();
		threadSleep(1000);
		System.gc();
		threadSleep(1000);
		
		float after = SystemUtil.usedMemoryMB();
		float reclaimed = before - after;

		logRemoteInfo("After GC, total memory: "+SystemUtil.totalMemoryMB()+"mb, used: "+after+"mb, reclaimed: "+reclaimed);
	}

	private void threadSleep(long time)
	{
		try {
			// Any exception, including an interrupt, is swallowed and the sleep just ends early.
			Thread.sleep(time);
		} catch (Exception e) { /* ignore */ }
	}
	
	/**
	 * Grabs a log file
	 */
	private void handleGrabLog()
	{
		File file = FileSystem.get().getLogFile(getParameter("name"));
		// The requested name is checked to resolve inside the logs home directory before anything
		// is read, so names such as "../x" are rejected.
		if (!isInsideDirectory(FileSystem.get().getHomeFile("logs"), file)) {
			Log.error("Invalid log file name: "+getParameter("name"));
			return;
		}
		if (!file.exists()) {
			Log.error("File does not exist: "+file.getName());
			return;
		}

		// Only here, after the name and existence checks pass, is any content read.
		handleGrabFile(file, DEFAULT_GRAB_LOG_LENGTH);
	}
	
	/**
	 * Clears log files in the logs folder 
	 */
	private void handleClearLog() 
	{
		String logFileName = getParameter("name");
		if(StringUtil.nil(logFileName)){
			// An empty name clears the whole logs directory. A name clears only that file, after
			// the same containment check that grabLog uses.
			clearAllLogs();
		}else{
			deleteLog(logFileName);
		}
	}

	/**
	 * If no argument is supplied then all log files should be cleared.
	 */
	private void clearAllLogs() {
		File dir = FileSystem.get().getHomeFile("logs");
		// listFiles returns null when the directory is missing or unreadable, which is reported as
		// an error instead of being looped over.
		File[] files = dir.listFiles();
		if (files == null) {
			Log.error("Unable to locate directory: logs");
			return;
		}
		for (int i=0; i<files.length; i++) {
			// Each entry is deleted on its own, so one failure is logged and the rest are still
			// attempted. A non-empty subdirectory cannot be deleted this way and is logged as a
			// failure.
			if (!files[i].delete())
				Log.error("Unable to delete log file: "+files[i].getName());
			else
				Log.info("Deleted log file: "+files[i].getName());
		}
	}

	/**
	 * @param name the file name being checked to delete. 
	 */
    private void deleteLog(String name) {
        File file = FileSystem.get().getLogFile(name);
        // Rejects names that resolve outside the logs directory, so the delete can only reach
        // files under logs.
        if (!isInsideDirectory(FileSystem.get().getHomeFile("logs"), file)) {
            Log.error("Invalid log file name: " + name);
            return;
        }
        if (!file.exists()) {
            Log.error("File does not exist: " + file.getName());
            return;
        }
        if (!file.delete())
            Log.error("Unable to delete log file: " + name);
        else
            Log.info("Deleted log file: " + name);
    }

	/**
	 * Grabs a NDL
	 */
	private void handleGrabNdl()
	{
		File file = FileSystem.get().getWorkFile("ndl", getParameter("name"));
		// The containment base is the ndl work directory itself, obtained by asking for an empty
		// file name.
		if (!isInsideDirectory(FileSystem.get().getWorkFile("ndl", ""), file)) {
			String errorMsg = "Invalid file name: " + getParameter("name");
			Log.error(errorMsg);
			// Unlike grabLog, failures here are also recorded on the probe result through setError
			// and createErrorAttributes, so the instance sees the reason as well as the log.
			setError(errorMsg);
			createErrorAttributes();
			return;
		}
		if (!file.exists()) {
			String errorMsg = "File does not exist: " + file.getName();
			Log.error(errorMsg);
			setError(errorMsg);
			createErrorAttributes();
			return;
		}

		handleGrabFile(file, DEFAULT_GRAB_PATTERN_NDL_LENGTH);
	}
		
	private static boolean isInsideDirectory(File dir, File file)
	{
		try {
			// Canonical paths resolve "..", "." and symbolic links before the prefix test. The
			// trailing separator keeps a sibling such as "logs2/a" from matching base "logs/". The
			// directory itself never matches, since its canonical path lacks the separator.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If either path cannot be resolved, the file is treated as outside the directory.
			return false;
		}
	}

	private void handleGrabFile(File file, int defaultLength)
	{
		// offset defaults to 0, meaning the start of the file, and length defaults to the caller's
		// cap.
		int offset = getIntParameter(OFFSET, 0);
		int length = getIntParameter(LENGTH, defaultLength);
		
		// send the file's contents to the instance
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);

			// start reading at the requested position in the file
			if (offset > 0)
				fis.skip(offset);
			
			// read up to the specified length
			int size = Math.min(fis.available(), length);
			byte []buf = new byte[size];
			fis.read(buf, 0, size);
			// The bytes are decoded with the platform default charset.
			String output = new String(buf);
			buf = null;
			createOutputResult(output);
		} catch (IOException e) {
			Log.error(e);
		} finally {
			if (fis != null) {
				try {
					// The stream is closed in finally so it is released whether or not the read
					// fails.
					fis.close();
				} catch (IOException e) {
					Log.error(e);
				}
			}
		}
	}
	
	/**
	 * Cancels a discovery session
	 */
	private void handleCancelDiscovery()
	{
		// The correlator of the discovery session comes from the "agent_correlator" parameter.
		Events.fire(new CancelCorrelatedSessionEvent(getParameter("agent_correlator")));
	}

	/**
	 * Clears the sender cache
	 */
	private void handleClearQueue() 
	{
		Events.fire( new ClearSenderCacheEvent());
	}
	
	/**
	 * Changes the Mid Server's configuration
	 */
	private void handleUpdateConfig()
	{
		// The raw "update_config" parameter is passed unchanged to whoever handles
		// UpdateConfigEvent.
		Events.fire( new UpdateConfigEvent(getParameter( "update_config")));

	}
	 
	/**
	 * Invalidates the MID Server's script cache for a given type/name, type/none, or none/none
	 */
	private void handleInvalidateCache() 
	{
		String type = getParameter("type");
		String name = getParameter("name");
		
		// An empty type gives null. If MIDScriptType.get also yields null for an unknown type,
		// haveType is false and the whole cache is cleared even when a name is given.
		MIDScriptType midType = StringUtil.nil(type) ? null : MIDScriptType.get(type);
		boolean haveType = midType != null;
		boolean haveName = StringUtil.notNil(name);
		
		// invalidate by type and script names
		if (haveType && haveName) {
			MIDScript.invalidateCache(midType, name);
			// Script includes are kept in a separate cache, so a change to any script_include also
			// clears MIDScriptIncludes along with the MIDScript entry.
			if ( type.equals("script_include")) {
				MIDScriptIncludes.invalidateCache();
			}
		// invalidate by type only
		}else if (haveType){
			MIDScript.invalidateCache(midType);
			if ( type.equals("script_include")) {
				MIDScriptIncludes.invalidateCache();
			}
		}else {
			// invalidate the entire cache
			MIDScript.invalidateCache();
			MIDScriptIncludes.invalidateCache();
		}
	}
	
	/**
	 * Deletes the MID Server's key pair and restarts, or fails validation if the key pair could not be deleted
	 */
	private void handleRekey()
	{
		// After a successful delete, handleRestart queues the reply and restarts. Its outdated
		// check does not apply because source is delete_mid_keypair. If the delete fails, the
		// server is marked as failing validation instead.
		if( MIDServer.get().deleteKeyPair()) {
			handleRestart();
		}
		else {
			try {
				MIDServer.get().failValidation();
			} catch (InterruptedException e) {
				Log.warn( "Interruption while failing validation");
			}
		}
	}
	
	/**
	 * Runs an arbitrary script passed from the Instance
	 */
	private void handleScript(String script)
	{
		StringBuilder result = new StringBuilder();
		// The listener collects every log message issued while it is registered, from any thread,
		// and these messages become the script's output.
		ScriptListener listener = new ScriptListener(result);
		
		// listen for log messages during execution
		Log.addListener(listener);

		// The script runs as an AD_HOC MIDScript with a null name. A result other than Undefined
		// is logged, and through the listener it also ends up in the output.
		MIDScript ms = new MIDScript( MIDScriptType.AD_HOC, null, script);
		Object o = ms.evaluate();
		if (!(o instanceof Undefined))
			Log.info("Output: "+o);

		// The listener is removed before the result is built, so later log messages are not added
		// to the output.
		Log.removeListener(listener);

		createOutputResult(listener.toString());
	}

	/**
	 * Listens for log messages during script execution
	 */
	private static class ScriptListener implements ILogListener {
		
		/**
		 * The builder is the one created in handleScript and is passed in through the constructor.
		 */
		private StringBuilder fSB;
		
		private ScriptListener(StringBuilder sb)
		{
			fSB = sb;
		}
		
		public void logMessage(String message)
		{
			fSB.append(message);
			fSB.append("\n");
		}
		
		public String toString()
		{
			return fSB.toString();
		}
	}

	/**
	 * Try reloading the synced file of the given type
	 */
	private void handleFileChange(String type)
	{
		// The event carries the "name" parameter, which identifies which synced file type to
		// reload.
		Events.fire(new SyncedFileChangeEvent( type));
	}

	private void handleSendStatus()
	{
		Events.fire( new SendStatusEvent());
	}

	private void handleCredentialsReload() { Events.fire(new ReloadCredentialsEvent()); }
	private void handleAutomationEncryptionKeysReload() { Events.fire(new AutomationEncryptionKeysReloadEvent()); }
	private void handleMIBsReload() { Events.fire(new ReloadMIBsEvent()); }
	private void handlePrivCommandReload() { Events.fire(new PrivCommandReloadEvent()); }
	private void handleInstanceACLsChange() { Events.fire(new InstanceACLChangeEvent()); }
	private void handleResetQueryWindow() { Events.fire(new ResetQueryWindowEvent()); }
	private void handleProbeCache() { ProbeParametersCacheManager.removeProbeParametersBySysId(getParameter("name")); }

	private void handleClearCookies()
	{
		Events.fire(new ClearCookiesEvent());
	}

	protected boolean isXMLFile(File file) 
	{
		// The check is case-sensitive, so a name ending in ".XML" returns false.
		return file.getName().endsWith(".xml");
	}
	
	/*
	 * Start or stop the Ignite cluster node
	 */
	private void manageClusterNode(boolean start) {
		// The cluster manager is looked up as a MIDServer singleton, and one method chooses
		// between start and stop.
		IgniteClusterManager manager = MIDServer.getSingleton(IgniteClusterManager.class);

		if (start)
			manager.start();
		else
			manager.stop();
	}

	/**
	 * Utility to get available commands that can be used during a pause
	 * @return List of available sys_cmd for the pause command.
	 */
	public static List<String> getAvailableSysCmdForPause() {
		// A new list is built on every call, so callers may change it freely. These are the only
		// source values that the pause condition admits.
		List<String> result = new ArrayList<>();
		result.add("threaddump");
		result.add("grabLog");
		result.add("deleteLog");
		result.add("updateConfig");
		result.add("gc");
		result.add("clear_queue");
		result.add("load_properties");
		result.add("resumeMid");
		result.add("pauseMid");
		return result;
	}

	/**
	 * Utility to get available commands that can be used during a pause even if the upgrade fails
	 * @return List of available sys_cmd for the pause command if the upgrade failed.
	 */
	public static List<String> getAdditionalSysCmdForUpgradeFail() {
		// These commands are admitted only when an upgrade has failed while paused. They are
		// appended to the pause condition through getAdditionalQueryConditionForUpgradeFail.
		List<String> result = new ArrayList<>();
		result.add("upgradeNow");
		result.add("restartService");
		return result;
	}
	/**
	 * Utility method get query condition getAvailableSysCmdForPause() piped using OR
	 * @return query condition
	 */
	public static String getQueryConditionForPause() {
		StringBuilder sb = new StringBuilder();
		// The result has the form "topic=HeartbeatProbe^ORsource=threaddump^ORsource=grabLog^...",
		// ending with "^", with one OR term for each pause command.
		sb.append("topic=").append("HeartbeatProbe").append("^");
		for (String str : getAvailableSysCmdForPause()) {
			sb.append("OR").append("source=").append(str).append("^");
		}
		return sb.toString();
	}

	/**
	 * Utility method get query condition getAdditionalSysCmdForUpgradeFail() piped using OR
	 * @return query condition
	 */
	public static String getAdditionalQueryConditionForUpgradeFail() {
		StringBuilder sb = new StringBuilder();
		// Each term starts with "OR", so the string can be appended directly to the pause
		// condition. The result is "ORsource=upgradeNow^ORsource=restartService^".
		for (String str : getAdditionalSysCmdForUpgradeFail()) {
			sb.append("OR").append("source=").append(str).append("^");
		}
		return sb.toString();
	}

	/**
	 * Evaluate if a entry with the given topic and source should be executed while the MID is paused
	 * @param topic topic for the entry
	 * @param source source for the entry
	 * @return should be executed during pause
	 */
	public static boolean shouldExecuteOnPause(String topic, String source) {
		// The source must equal one of the pause commands exactly. For example, source "gc" is
		// in the pause command list, so it returns true. Upgrade-fail commands are not part of
		// this check.
		return "HeartbeatProbe".equals(topic) || getAvailableSysCmdForPause().contains(source);
	}

	private void handleInstallNmap() throws AAutomationException {
		// StringBuffer gathers installer output line by line while each line is also logged.
		StringBuffer output = new StringBuffer();
		IOutputBuffer outBuffer = s -> {
			Log.info(s);
			output.append(s + System.lineSeparator());
		};
		NmapInstaller installer = new NmapInstaller(outBuffer);
		String installerUrl = getParameter("nmap_installer_url");
		String npcapVersion = getParameter("nmap_npcap_version");
		String safeScripts = getParameter("nmap_safe_scripts");
		// The timeout defaults to the Windows probe timeout setting. A "wmi_timeout" parameter
		// overrides it.
		int defaultTimeOut = Config.get().getIntProperty(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT, CommandRunner.DEFAULT_WINDOWS_PROBE_TIMEOUT_S);
		int timeout = getIntParameter("wmi_timeout", defaultTimeOut);

		try {
			installer.install(installerUrl, npcapVersion, safeScripts, Duration.ofSeconds(timeout));
		} finally {
			createOutputResult(output.toString());
		}
	}

	private void handleUninstallNmap() throws AAutomationException {
		StringBuffer output = new StringBuffer();
		IOutputBuffer outBuffer = s -> {
			Log.info(s);
			output.append(s + System.lineSeparator());
		};
		NmapInstaller installer = new NmapInstaller(outBuffer);
		// This uses the same timeout rule as install: the Windows probe timeout, overridden by
		// "wmi_timeout".
		int defaultTimeOut = Config.get().getIntProperty(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT, CommandRunner.DEFAULT_WINDOWS_PROBE_TIMEOUT_S);
		int timeout = getIntParameter("wmi_timeout", defaultTimeOut);

		try {
			installer.uninstall(Duration.ofSeconds(timeout));
		} finally {
			createOutputResult(output.toString());
		}
	}
}
