/*
 * Drives startup on a daemon thread. It runs the instance connectivity, user config and filesystem
 * tests, repeating them every minute until all pass. It then prepares security and the agent
 * record, waits for file sync, checks for a pending upgrade and starts the dependent services in a
 * fixed order, retrying that start every minute and finally firing a MIDServerStartupEvent saying
 * whether an upgrade may proceed. fInstanceInfo carries the connectivity result from runTests into
 * testsSucceeded, so the tests must pass first. kill tears down the service singletons; get and
 * restart create a sequencer, which registers itself for events.
 */
package com.quavonia.mid.services;

import com.glide.sys.ldap.LDAPStartup;
import com.glide.util.CommandRunner;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.Instance;
import com.quavonia.mid.InstanceInfoQuery;
import com.quavonia.mid.MIDIssueLogger;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.amb.AMBClientProvider;
import com.quavonia.mid.dist.upgrade.UpgradeException;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerStartupEvent;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.security.MIDSecurityManager;
import com.quavonia.mid.services.startup_seq.FileSystemPermissionsTest;
import com.quavonia.mid.services.startup_seq.InstanceConnectivityTest;
import com.quavonia.mid.services.startup_seq.UserConfigTest;
import com.quavonia.monitor.AutoUpgrade;
import com.quavonia.monitor.FileSyncer;
import com.draritra.automation_common.integration.exceptions.MIDServerValidationException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.context.support.net.IPUtils;
import com.draritra.sw.kb.MidPatternLibrary;
import com.draritra.sw.providers.wmi.WMIProviderImpl;

import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Runs the MID Server startup tests and then starts its services.
 */
public class StartupSequencer implements IMIDServerEventListener, IMainConstants, IMIDConstants {
    
    /**
     * One backoff shared by failed tests, failed service start and agent-record errors other than
     * a duplicate name.
     */
    private static final long RETRY_INTERVAL_MS = 60 * 1000; // try again every 60 sec.
    /**
     * Used only for the duplicate-name case: up to MAX_STARTUP_RETRY waits of this many minutes,
     * so about 15 minutes in all before giving up.
     */
    private static final long HEARTBEAT_INTERVAL_MIN = 5;
    private static final int MAX_STARTUP_RETRY = 3;

    private static final Logger fLogger = LoggerFactory.getLogger(StartupSequencer.class);

    private static StartupSequencer INSTANCE;
    private Starter fStarter;
    
    // Instance information that was checked in the instance conn test
    private static InstanceInfoQuery fInstanceInfo;
    
    private StartupSequencer() {
        Events.registerListener(this);
    }
    
    /**
     * Calling start again interrupts any running Starter and launches a new one from the tests;
     * the old thread ends only when an interrupt reaches one of its sleeps, so both may run until
     * then.
     */
    public synchronized void start() {
        // Sets every existing log4j logger, and the root logger, to OFF before the startup work
        // begins.
        disableLog4jLogging();
        
        if (fStarter != null) {
            fStarter.interrupt();
        }
        fStarter = new Starter();
        fStarter.start();
    }
    
    /**
     * Runs once, after the tests pass. Bouncy Castle goes in at position 1, so later provider
     * lookups prefer it. The ACL cache is created so it is already listening for ACL events. The
     * tested instance info is handed to the primary instance before the agent record is checked,
     * and files are synced before the upgrade check and service start.
     */
    private void testsSucceeded() throws InterruptedException {
        // the BC security provider is needed
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // Setup
        SOAPSecurity.get();
        
        Instances.get().getPrimaryInstance().setInstanceInfo(fInstanceInfo);
        ensureUniqueAgentRecordFromInstance();
        waitForInitialFileSync();

        // start services that depend on the stuff above
        try {
        	fLogger.info("Startup Sequence check for needs upgrade");
        	// An UpgradeException is only logged, and startServices runs either way; if upgrading
        	// later proves not allowed, startServices moves UPGRADE_CHECK back to UP.
        	if (AutoUpgrade.needsUpgrade()) {
        		MIDServer.get().setOperationalState(ECCAgentOperationalState.UPGRADE_CHECK);
        	} 
        }
        catch (UpgradeException e) {
        	fLogger.error(e.getMessage());
        }
        startServices();
    }
    
    private void loadRemotePropertiesFromConfig() throws Exception {
    	boolean loadSucceeded = Config.get().loadRemoteProperties();
    	if(!loadSucceeded){
    		throw new Exception("Unable to load remote properties from the Config");
    	}
    }
    
	/**
	 * Loops until the agent record is ensured and marked started. The inner loop calls
	 * ensureAgentRecord again immediately each time it returns false; a thrown exception leads to
	 * a wait and a full retry. Interrupts during any wait propagate to the Starter.
	 */
	private void ensureUniqueAgentRecordFromInstance() throws InterruptedException {
		int startupAttempt = 0;
        Instance midInstance = Instances.get().getPrimaryInstance();
        while (true) {
            try {
                boolean ensureSucceeded = false;
                do {
                	ensureSucceeded = midInstance.ensureAgentRecord();
                } while(!ensureSucceeded);

                midInstance.updateAgentRecordStarted();
                break;
            } catch (Exception e) {
                fLogger.warn(String.format("Encountered error: [%s] in ensuring agent record on the instance. Retry...", e.getMessage()));
                // The match is on the exact message text; any other wording takes the one-minute
                // retry path below.
                if ("An active MID Server with a duplicate name detected.".equals(e.getMessage())) {
                	
                	startupAttempt++;
					// Duplicate-name attempts 1 to 3 each sleep 5 minutes (300000 ms). The fourth
					// logs an issue with the sys_id, IP and home directory, stops the service
					// wrapper and leaves the loop.
					if (startupAttempt <= MAX_STARTUP_RETRY) {
	                	fLogger.info(String.format("Waiting to retry in %s minutes. Attempt %s of %s.", HEARTBEAT_INTERVAL_MIN, startupAttempt, MAX_STARTUP_RETRY));
	                	Thread.sleep(HEARTBEAT_INTERVAL_MIN * 60 * 1000);                  
	                } else {
						MIDIssueLogger.logMIDIssue(
							midInstance.getSysID(), 
							midInstance.getIPAddress(), 
							"A MID Server with a duplicate name or sys_id was prevented from connecting. Install path: " + midInstance.getHomeDir() + ". This issue must be manually resolved.");
						fLogger.info("Stopping MID Server due to exceeding retry attempts.");
						MIDServiceWrapper.stop();
						break; 
	                }
                } else {
                	// It is another error so retry after minute.
                	Thread.sleep(RETRY_INTERVAL_MS);
                }
            }
        }
    }
    
    /**
     * Called from startServices after the tests, agent record and validation are done, so those
     * steps run without this security manager installed.
     */
    private void initSecurityManager() {
        // create the security manager; at this point all the handshaking
        // has been done, so our security is safe.
        System.setSecurityManager(new MIDSecurityManager());
    }
    
    private void initAMBClient() {
        // When the flag is set, the AMB client is never initialized; no other step in
        // startServices depends on it.
        boolean disableAMB = Config.get().getBooleanProperty("mid.disable_amb", false);
       
        if (!disableAMB) {
            AMBClientProvider ambClientProvider = MIDServer.getSingleton(AMBClientProvider.class);
            ambClientProvider.initialize();
        } else {
            fLogger.info("AMB Client has been disabled from MID configuration parameter '%s'", "mid.disable_amb");
        }
    }
    
    /**
     * Each retry restarts the whole list from loading remote properties, so singletons reached
     * before the failing step are requested again. An interrupt during the one-minute wait stops
     * retrying but still falls through to the upgrade check and the startup event.
     */
    private void startServices() {
        while(true) {
            try {
                loadRemotePropertiesFromConfig();
                Monitors.get(); // start the monitors
                
                MIDServer.get().succeedValidation(); // if reached here with no exception, validation succeeded
                
                initAMBClient();
                initSecurityManager();
                MIBs.get();
                AutomationEncryptionKeys.get();
                JavaScript.get();
                LDAPStartup.get();
                MidPatternLibrary.get();
                PrivilegedCommandProvider.get();
                CloudServiceAccountInfo.get();
                // setupWSMAN only hands work to its own daemon threads and returns, so it does not
                // hold up the break.
                setupWSMAN();
                
                break;
            } catch (Exception e) {
                fLogger.warn(String.format("Encountered error: [%s] while starting up the service. Retry...", e.getMessage()));
                try {
                    // if this is a validation exception, we need to notify MID Server then back off
                    if (e instanceof MIDServerValidationException) {
                        MIDServer.get().failValidation();
                    }

                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException iex) {
                    // interrupted: stop retrying
                    break;
                }
            }
        }
        
        // Upgrade is allowed only if mid.buildstamp is not nil per StringUtil.nil and Packages
        // reports valid; when the buildstamp is nil, packages are never checked.
        boolean canUpgrade = !StringUtil.nil(Config.get().getProperty("mid.buildstamp"));
        // before we notify everyone that we're running, check packages
        if (canUpgrade && !Packages.get().valid()) {
            canUpgrade = false;
        }

        // we can't upgrade if there's a problem with our packages
        MIDServer.get().setCanUpgrade(canUpgrade);
        
        // clear upgrade-check state if we're not going to upgrade
        if (!canUpgrade && MIDServer.get().getOperationalState() == ECCAgentOperationalState.UPGRADE_CHECK) {
            MIDServer.get().setOperationalState(ECCAgentOperationalState.UP);
        }

        // Fired on every exit from the retry loop, including after an interrupt, so listeners
        // always learn the final upgrade decision.
        Events.fire(new MIDServerStartupEvent(canUpgrade));
    }
    
    /**
     * Setup WSMAN aliases/definition on the local machine. This operation can take a long time, defer it until 
     * the last moment possible so any potential delays won't hold up startup. 
     */
    private void setupWSMAN() {
    	
    	/*
    	 * Create an own thead for this operation. This won't depend on mainThread. 
    	 * But also, if we ever need to be able to cancel this operation, we can. 
    	 */
    	final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("WSMAN Setup");
				t.setDaemon(true);
				return t;
			}
		});
    	
    	// The watcher runs as the pool's first task and submits the real setup as a second task,
    	// so the cached pool makes a second "WSMAN Setup" thread while the watcher blocks on the
    	// future.
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				Future<String> future = executor.submit(() ->
		        {
		            return WMIProviderImpl.setupWsmanDefinition(IPUtils.getLocalIp());
		        });
		        
				try {
					int wmiTimeout = Config.get().getIntProperty(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT, CommandRunner.DEFAULT_WINDOWS_PROBE_TIMEOUT_S);
					// Integer math: the default of 600 seconds becomes 900 (15 minutes); a setting
					// of 7 becomes 10.
					wmiTimeout = (wmiTimeout * 3)/2; // 1.5x
					
		            future.get(wmiTimeout, TimeUnit.SECONDS);
		       } catch (TimeoutException | InterruptedException | ExecutionException e) {
		           fLogger.error("setup WSMAN take a lot of time, aborting...", e);
		           // cancel(true) interrupts the setup thread. shutdownNow in finally interrupts
		           // whatever still runs, even after success, and because the threads are daemons
		           // they never keep the JVM alive.
		           future.cancel(true);
		       } finally {
		           executor.shutdownNow();
		       }
			}
		};
		
		executor.execute(r);
	}

	/**
	 * Starts the FileSyncer monitor, gives it 2 seconds to begin, then polls once a second up to
	 * 300 times, so the wait is at most about 5 minutes plus 2 seconds. It returns early if no
	 * monitor is registered as "FileSyncer" or syncing has stopped.
	 */
	private void waitForInitialFileSync() throws InterruptedException {
        Monitors.get().startFileSyncer();
        
        Thread.sleep(2000);
        
        // wait a bit for any syncing to start
        int countdown = 300;
        
        FileSyncer syncer = (FileSyncer)Monitors.get().getMonitor("FileSyncer");
        if (syncer == null)
            return;
        
        while (countdown > 0) {
            if (syncer.areSyncing() == false)
                break;
            
            --countdown;
            
            Thread.sleep(1000);
        }
    }
    
    /**
     * Tears down the service singletons in this order and clears INSTANCE, so the next get builds
     * a fresh sequencer; the old object's fStarter is not touched here.
     */
    public static void kill() {
        LDAPStartup.kill();

        JavaScript.kill();

        AutomationEncryptionKeys.kill();

        MIBs.kill();
        
        Instances.kill();

        Monitors.kill();

        Packages.kill();

        SOAPSecurity.kill();
        
        CloudServiceAccountInfo.kill();

        INSTANCE = null;
    }

    public static StartupSequencer restart() {
        INSTANCE = new StartupSequencer();
        return INSTANCE;
    }
    
    public static StartupSequencer get() {
        if (INSTANCE == null) {
            INSTANCE = new StartupSequencer();
        }
        return INSTANCE;
    }

    @Override
    public void onMIDServerEvent(AMIDServerEvent event) {
        // we don't care about MID Server events at the moment
    }
    
    private void disableLog4jLogging() {
        List<org.apache.log4j.Logger> loggers = Collections.list(LogManager.getCurrentLoggers());
        loggers.add(LogManager.getRootLogger());
        for (org.apache.log4j.Logger logger : loggers) {
            logger.setLevel(Level.OFF);
        }
    }
    
    /**
     * Daemon thread, so a startup still retrying never keeps the JVM alive.
     */
    private class Starter extends Thread {
        private boolean fDone;

        private Starter() {
            setName("StartupSequencer");
            setDaemon(true);
        }

        @Override
        public void run() {
            // Tests repeat with a RETRY_INTERVAL_MS sleep after each failure, and an interrupt in
            // that sleep ends the thread without starting services. After a pass fDone is true, so
            // testsSucceeded runs exactly once and the loop exits whether it returns or is
            // interrupted.
            while (!fDone) {
                try {
                    runTests();
                    fDone = true;
                }
                catch (Exception e) {
                    Log.error("test failure", e);
                }

                if (!fDone) {
                    try {
                        sleep(RETRY_INTERVAL_MS);
                        continue;
                    }
                    catch (InterruptedException e) {
                        // interrupted while waiting to retry
                        fDone = true;
                        continue;
                    }
                }

                try {
                    testsSucceeded();
                }
                catch (InterruptedException e) {
                    fDone = true;
                }
            }
        }
    }
    
    /**
     * Each failing test throws IllegalStateException, which the Starter logs before retrying. User
     * config and filesystem are tested only after the instance answered, and fInstanceInfo is
     * stored before the null check.
     */
    public static void runTests() {

        // Test (and save) the instance connection info
        InstanceConnectivityTest ict = new InstanceConnectivityTest();
        fInstanceInfo = ict.test();
        if(fInstanceInfo == null){
        	throw new IllegalStateException("Unable to connect to instance.");
        }
        
        // Test the config (to make sure the instance user and password are valid and the user can read all of the proper tables)
        UserConfigTest uct = new UserConfigTest();
        if(!uct.test()){
        	throw new IllegalStateException("User cannot be authenticated or is missing the proper roles." +
        			" If you have deleted or changed the MID server keystore, and config.xml mid.instance.password value is encrypted, you may need to change this value to plain text (during MID startup," +
        			" password is re-encrypted using current keystore and written back to mid.instance.password).");
        }
        
        // Test the MID's filesystem permissions
        FileSystemPermissionsTest fspt = new FileSystemPermissionsTest();
        if(!fspt.test()){
        	throw new IllegalStateException("Filesystem permissions are incorrect");
        }
    }


}
