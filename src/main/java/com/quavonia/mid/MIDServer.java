/*
 * Runs the MID server as a process-wide singleton: run builds a Guice injector from a fresh Config
 * and event service, starts MIDServerState, then polls it every 100 ms until it reaches the exit
 * state, tearing the injector down at the end. Other code reaches services through getSingleton,
 * which returns null while no injector exists. Pause, resume and upgrade requests become events,
 * and the operational state is mirrored to the primary instance's agent record. restart rebuilds
 * the injector, so every service bound by MIDModule is recreated.
 */
package com.quavonia.mid;

import com.glide.script.RhinoEnvironment;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.google.inject.Binding;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.quavonia.mid.creds.provider.MIDCredentialsConfigProvider;
import com.quavonia.mid.events.MIDServerPauseEvent;
import com.quavonia.mid.events.MIDServerResumeEvent;
import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.events.PauseMonitorEvent;
import com.quavonia.mid.events.UnpauseMonitorEvent;
import com.quavonia.mid.events.UpgradeNowEvent;
import com.quavonia.mid.keypairs.provider.KeyPairs;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.time.Duration;

import org.tanukisoftware.wrapper.WrapperManager;

public class MIDServer implements IMainConstants, IMIDConstants
{
	/**
	 * Created when the class loads; the private constructor renames whichever thread triggers that
	 * load.
	 */
	private static MIDServer fMIDServer = new MIDServer();
	private static Module fModule;
	private static Injector fInjector;
	private static final Logger fLogger = LoggerFactory.getLogger(MIDServer.class);
	private MIDServerState fState;
	private ECCAgentOperationalState fOperationalState = ECCAgentOperationalState.UP;
	private final Object opLock = new Object();
	private boolean fCanUpgrade = true;
	private static int VALIDATION_RETRY_DELAY_SECS = 5;

	public static MIDServer get()
	{
		return fMIDServer;
	}
	
	public void setCanUpgrade(boolean canUpgrade) {
		fCanUpgrade = canUpgrade;
	}
	
	public boolean canUpgrade()
	{
		return fCanUpgrade;
	}

	public void setOperationalState(ECCAgentOperationalState state)
	{
		synchronized (opLock) {
			fOperationalState = state;
		}
		// UPGRADE_CHECK is kept only in memory; every other state is also written to the agent
		// record, outside the lock, so a slow remote update does not block readers.
		if (state != ECCAgentOperationalState.UPGRADE_CHECK) {
			Instances.get().getPrimaryInstance().updateAgentRecordState(state.getDBString());
		}
	}

	public ECCAgentOperationalState getOperationalState() {
		synchronized (opLock) {
			return fOperationalState;
		}
	}

	public void pauseMonitor(String name) {
		String ourName = name;
		// The queue monitor is never paused through this call, and a null or empty name targets
		// the ECCSender monitor.
		if (StringUtil.areEqual(ourName, "ECCQueueMonitor"))
			return;
		if (StringUtil.nil(ourName))
			ourName = "ECCSender";
		Events.fire(new PauseMonitorEvent(ourName));
	}

	public void pauseMid() {
		Events.fire(new MIDServerPauseEvent());
		pauseMonitor("StatusMonitor");
		get().getSingleton(PriorityThreadPoolProvider.class).pause();
	}

	public void resumeMonitor(String name) {
		String ourName = name;
		if (StringUtil.areEqual(ourName, "ECCQueueMonitor"))
			return;
		if (StringUtil.nil(ourName))
			ourName = "ECCSender";
		Events.fire(new UnpauseMonitorEvent(ourName));
	}

	/**
	 * The state is set to UP first, which also updates the agent record, before the resume event
	 * fires and the status monitor and thread pool restart.
	 */
	public void resumeMid() {
		get().setOperationalState(ECCAgentOperationalState.UP);
		Events.fire(new MIDServerResumeEvent());
		resumeMonitor("StatusMonitor");
		get().getSingleton(PriorityThreadPoolProvider.class).resume();
	}

	public void upgradeMid() {
		Events.fire(new UpgradeNowEvent());
	}
	
	public boolean deleteKeyPair() {
		try {
			return KeyPairs.get().deleteKeyPair("DefaultSecurityKeyPairHandle");
		} catch (AutomationIOException e) {
			fLogger.error("Fail to delete the mid server key pair");
			return false;
		}
	}

	public void failValidation() throws InterruptedException {	
		setValidationStatus("validation_failed");	
	}
	
	public void succeedValidation() throws InterruptedException {	
		setValidationStatus("true");	
	}

	/**
	 * Makes up to three attempts with VALIDATION_RETRY_DELAY_SECS between them, and writes status
	 * only when the field reads "validating" or "rekey". A null field, a field already equal to
	 * status, or any other value returns at once with no write; only an unreadable record or a
	 * failed update causes a retry. Example: field "rekey", status "true", update succeeds first
	 * time, so it returns after one pass with no sleep. After three failures it logs an error and
	 * returns normally.
	 */
	private void setValidationStatus(String status) throws InterruptedException {
		for (int i = 0; i < 3; ++i) {
			IGlideRecord agent = Instances.get().getPrimaryInstance().getAgentRecord();
			if (agent == null) {
				fLogger.warn("Unable to get agent record while setting validation status, retry in %d seconds", VALIDATION_RETRY_DELAY_SECS);
			} else {
				String value = agent.getValue("validated");
				if (value != null && !status.equals(value)) {
					if ("validating".equals(value) || "rekey".equals(value)) {
						agent.setValue("validated", status);
						if (!agent.update()) {
							fLogger.warn("Unable to change mid server validation status to %s, retry in %d seconds", status, VALIDATION_RETRY_DELAY_SECS);
						} else {
							return;
						}
					} else {
						return;
					}
				} else {
					return;
				}
			}
			Thread.sleep(VALIDATION_RETRY_DELAY_SECS * 1000);
		}
		
		fLogger.error("Unable to change mid server validation status to %s", status);
	}

	/**
	 * Every upgrade-related state counts as paused as well as PAUSED; all other states return
	 * false.
	 */
	public boolean isPaused() {
		ECCAgentOperationalState state = getOperationalState();
		return state == ECCAgentOperationalState.PAUSED ||
			state == ECCAgentOperationalState.UPGRADING ||
			state == ECCAgentOperationalState.UPGRADE_FAILED ||
			state == ECCAgentOperationalState.UPGRADE_CHECK;
	}

	private MIDServer() {
		Thread.currentThread().setName(MIDServer.class.getSimpleName());
	}

	public void run() {
		fState = new MIDServerState();
		try {
			createInjector();
			fState.start();
			// state 4 means the server is exiting
			while (fState.getCurrentState() != 4) {
				try {
					Thread.sleep(100);
					fState.poll();
					cleanup();
				} catch (InterruptedException e) {
					// An interrupt asks the state machine to shut down; the loop keeps polling
					// until it reports the exit state.
					fState.shutdown();
				}
			}
		} catch (Throwable e) {
			Throwable t = e;
			// Guice wraps failures during injector creation in CreationException, so the cause is
			// unwrapped to log the underlying error.
			if (t instanceof CreationException && t.getCause() != null) {
				t = t.getCause();
			}
			fLogger.error("Unexpected exception, terminating the MID server", t);
		} finally {
			cleanup();
			destroyInjector();
		}
	}

	private void cleanup() {
		RhinoEnvironment.exit();
	}
	
	public void shutdown() {
		destroyInjector();
		fState.shutdown();
	}
	
	public void restart() {
		destroyInjector();
		createInjector();
		fState.restart();
	}
	
	public static synchronized <T> T getSingleton(Class<T> type)
	{
		// Null before run creates the injector and after shutdown destroys it; otherwise Guice
		// returns the instance bound in MIDModule.
		return fInjector == null ? null : fInjector.getInstance(type);
	}

	private synchronized void createInjector()
	{
		// Keeps an existing injector. Events and Config are restarted before the module is built,
		// because MIDModule's bindings read that new Config.
		if (fInjector == null) {
			fLogger.info("Creating injector...");
			Events.restart();
			Config config = Config.restart();
			config.init();
			
			LoggerFactory.setLoggerConfigProvider(new MIDLoggerConfigProvider(config));
			
			fModule = new MIDModule(config);

			fInjector = Guice.createInjector(fModule);
			
			CredentialsProviderFactory.setCredentialsConfigProvider(new MIDCredentialsConfigProvider());
		}
	}
	
	/**
	 * Marks the agent stopped and fires the shutdown event, then closes every bound instance that
	 * is AutoCloseable, giving the service wrapper a two-minute wait hint before each close. An
	 * error from one close is logged and the rest still close. Config and Events are killed last,
	 * after the services that may use them.
	 */
	private synchronized void destroyInjector()
	{
		if (fInjector == null) {
			return;
		}

		Instances.get().getPrimaryInstance().updateAgentRecordStopped();
		Events.fire(new MIDServerShutdownEvent());
		fLogger.info("Destroying injector...");
		int waitHintDuration = (int) Duration.ofMinutes(2).toMillis();
		for (Binding<?> binding : fInjector.getAllBindings().values()) {
			Object instance = binding.getProvider().get();
			if (instance instanceof AutoCloseable) {
				WrapperManager.signalStopping(waitHintDuration);
				fLogger.info("Closing " + instance.getClass().getName());
				try {
					((AutoCloseable)instance).close();
				} catch (Exception e) {
					fLogger.error(e);
				}
			}
		}
		fModule = null;
		fInjector = null;
		Config.kill();
		Events.kill();
	}
}
