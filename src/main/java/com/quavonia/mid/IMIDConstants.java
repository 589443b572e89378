/*
 * Collects names and default values shared across the MID Server: directory and file names,
 * configuration property keys, polling intervals, worker thread limits, monitor thread names,
 * probe cache and test framework keys, and lists of package and probe names. Every value is fixed
 * at class load, but the arrays and the date formatter are single shared objects. The per-queue
 * thread defaults add up to the total, 10 interactive + 20 expedited + 25 standard = 55. The debug
 * levels run from 1 (least detail) to 3 (most detail), and the default ECC poll interval drops
 * from 40 s to 5 s when AMB is disabled.
 */
package com.quavonia.mid;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Classes that implement this interface can use these constants without qualifying them.
 */
public interface IMIDConstants {

	/**
	 * Friendly application name.
	 */
	public static final String MID_SERVER_FRIENDLY = "MID Server";

	/**
	 * Info friendly
	 */
	public final static String INFO_FRIENDLY = "Info";
	
	/**
	 * working directory
	 */
	public final static String WORK_DIR = "work";

	/**
	 * lib directory
	 */
	public final static String LIB_DIR = "lib";

	/**
	 * Holds MID properties
	 */
	public final static String PROPERTIES_GLIDE_PROPERTIES = "properties/glide.properties";

	/**
	 * Remote properties file in the working directory.
	 */
	public final static String WORK_REMOTE_PROPERTIES = WORK_DIR + "/remote.properties";
	
	/**
	 * MID alternate configuration file
	 */
	public final static String CONFIG_XML = "config.xml";
	
	/**
	 * MID local configuration file
	 */
	public final static String LOCAL_CONFIG_XML = "local_config.xml";
	
	/**
	 * Key name only; the version value itself is looked up elsewhere under this name.
	 */
	public final static String VERSION = "version";

	/**
	 * Default ECC polling interval in seconds.
	 */
	public static final int DEFAULT_POLL_TIME_SEC = 40;

	/**
	 * Default ECC polling interval in seconds when amb disabled.
	 */
	public static final int DEFAULT_POLL_TIME_SEC_WHEN_AMB_DISABLED = 5;

	/**
	 * Default standard ECC polling interval in seconds.
	 */
	public static final int DEFAULT_STANDARD_POLL_TIME_SEC = 5;
	
	/**
	 * Default interactive ECC polling interval in seconds.
	 */
	public static final int DEFAULT_INTERACTIVE_POLL_TIME_SEC = 1;
	
	/**
	 * Default metrics polling interval in seconds
	 */
	public static final int DEFAULT_METRICS_INTERVAL = 600;
	
	/**
	 * MID Server autoupgrade retry delay time in seconds
	 */
	public static final int AUTOUPGRADE_RETRY_DELAY_SEC = 20;

	/**
	 * Conflict (409) answers waited out for one package URL before the next mirror is tried
	 */
	public static final int AUTOUPGRADE_MAX_CONFLICT_RETRIES = 90;
	
	/**
	 * Default maximum number of MID Server interactive worker threads.
	 */
	public static final int DEFAULT_INTERACTIVE_MAX_THREADS = 10;

	/**
	 * Default maximum number of MID Server expedited worker threads.
	 */
	public static final int DEFAULT_EXPEDITED_MAX_THREADS = 20;

	/**
	 * Default maximum number of MID Server standard worker threads. 
	 */
	public static final int DEFAULT_STANDARD_MAX_THREADS = 25;

	/**
	 * Default maximum number of all MID Server worker threads. 
	 */
	public static final int DEFAULT_TOTAL_MAX_THREADS = 55;

	/**
	 * Disable using AMB client.
	 */
	public final static String MID_CONFIG_DISABLE_AMB_CLIENT = "mid.disable_amb";
	
	/**
	 * Enforce unique MID server name.
	 */
	public final static String MID_CONFIG_ENFORCE_UNIQUE_MID_NAME = "enforce_unique_name";

	/*
	 * Security key pair settings.
	 */
	
	public final static String DEFAULT_SECURITY_KEY_PAIR_HANDLE = "DefaultSecurityKeyPairHandle";
	/**
	 * Kept as a fully qualified class-name string, not a class reference.
	 */
	public final static String DEFAULT_KEYPAIR_PROVIDER_CLASS = "com.quavonia.mid.keypairs.provider.standard.StandardKeyPairsProvider";
	/**
	 * Key name for a public key entry.
	 */
	public final static String PUBLIC_KEY = "public_key";
	
	/**
	 * Most detailed information debugging mode. 
	 */
	public final static int DEBUG_ALL = 3;

	/**
	 * Medium information debugging mode. 
	 */
	public final static int DEBUG_SOME = 2;

	/**
	 * Least detailed information debugging mode. 
	 */
	public final static int DEBUG_LITTLE = 1;
	
	
	/**
	 * MID instance validation flags
	 */
	public final static String VALIDATING = "validating";
	
	/**
	 * Another validation flag value, alongside VALIDATING.
	 */
	public final static String REKEY = "rekey";
	
	/**
	 * Validation flag value for a failed validation.
	 */
	public final static String VALIDATION_FAILED = "validation_failed";
	
	/**
	 * Monitor worker thread names
	 */
	public final static String MONITOR_AUTO_UPGRADE = "AutoUpgrade";
	/**
	 * Grouped with the monitor thread names even though its name has no MONITOR_ prefix.
	 */
	public final static String INSTANCE = "instance";
	public final static String MONITOR_STATUS_MONITOR = "StatusMonitor";
	public final static String MONITOR_ECC_QUEUE_MONITOR = "ECCQueueMonitor";
	public final static String MONITOR_ECC_SENDER = "ECCSender";
	public final static String MONITOR_FILE_SYNCER = "FileSyncer";
	public final static String MONITOR_LOG_STATUS = "LogStatusMonitor";
	public final static String MONITOR_REFRESH_MONITOR = "RefreshMonitor";
	public final static String MONITOR_IDLE_CONNECTIONS = "IdleConnectionMonitor";
	/**
	 * The constant name refers to idle PowerShells, but its value is PowershellSessionMonitor.
	 */
	public final static String MONITOR_IDLE_POWERSHELLS = "PowershellSessionMonitor";

	/**
	 * Scripted MID Server probe response cache properties.
	 */
	public static final String CACHE_FLAG = "cacheFlag";
	/**
	 * Switch key that turns the scripted probe response cache on or off; the keys below tune that
	 * cache.
	 */
	public static final String USE_CACHE = "mid.sa.provider.use_cache";
	/**
	 * Key that lists the methods whose results may be cached.
	 */
	public static final String INCLUDED_METHODS_IN_CACHE = "mid.sa.provider.included_methods";
	/**
	 * Key that lists the methods forced into the cache.
	 */
	public static final String FORCE_INCLUDED_METHODS_IN_CACHE = "mid.sa.provider.force_included_methods";
	/**
	 * Caps the number of cached command results; the next key limits how long they stay cached.
	 */
	public static final String MAX_RESULTS_IN_CACHE = "mid.sa.max_command_results_in_cache";
	public static final String MAX_TIME_IN_CACHE = "mid.sa.max_time_in_cache";
	/**
	 * The same pair of limits as the two keys above, applied to cached files.
	 */
	public static final String MAX_FILES_IN_CACHE = "mid.sa.max_files_in_cache";
	public static final String MAX_FILE_TIME_IN_CACHE = "mid.sa.max_file_time_in_cache";

	/**
	 * Scripted MID Server probe testing properties.
	 */
	public static final String USE_TEST_FW = "mid.sa.provider.use_test_framework";
	/**
	 * Folder, operation and patterns keys that configure the test framework enabled by
	 * USE_TEST_FW.
	 */
	public static final String TEST_FW_FOLDER = "mid.sa.provider.testfw.folder";
	public static final String TEST_FW_OPER   = "mid.sa.provider.testfw.operation";
	public static final String TEST_FW_PATTERNS = "mid.sa.provider.testfw.patterns";
	
	/**
	 * Name prefix "mid-".
	 */
	public static final String MID_PREFIX = "mid-";
	public static final String TEMP = "temp";
	public static final String MONITORS = "monitors";
	
	/**
	 * Dot and slash separators, kept as one-character strings for joining names and paths.
	 */
	public static final String DOT = ".";
	public static final String SLASH = "/";
	
	/**
	 * Key that, when set, replaces the reported MID version.
	 */
	public static final String MID_VERSION_OVERRIDE = "mid.version.override";	
	/**
	 * Key for the wrapper version.
	 */
	public static final String WRAPPER_VERSION = "wrapper.version";
	/**
	 * Key for the MID build stamp.
	 */
	public static final String PROPERTY_MID_BUILDSTAMP = "mid.buildstamp";
	
	/**
	 * Header name X-Client, paired with the value MID_X_CLIENT on the next line.
	 */
	public final static String X_CLIENT = "X-Client";
	public final static String MID_X_CLIENT = "mid_server";
	
	/**
	 * Name used for MID extensions.
	 */
	public final static String EXTENSION = "MIDExtension";
	/**
	 * Name used for multi-probe requests.
	 */
	public final static String MULTI_PROBE = "MultiProbe";
	/**
	 * Name used for script includes.
	 */
	public final static String SCRIPT_INCLUDE = "script_include";
	/**
	 * Output directory name; OUTPUT_SEQUENCED_DIR is its sequenced counterpart.
	 */
	public final static String OUTPUT_DIR = "output";
	public final static String OUTPUT_SEQUENCED_DIR = "output_s";
	
	/**
	 * Property, the value of which determines whether to use legacy commons probes.
	 */
	public static final String USE_LEGACY_PROBES = "use_legacy_probes";
	
	/**
	 * List of existing MID Server packages.
	 */
	 public static final String MID_SERVER_PACKAGES[] =
		{
		    "com.quavonia.monitor",
		    "com.quavonia.mid.queue_worker",
		    "com.quavonia.mid.probe",
		    "com.quavonia.mid.probe.pingers",
		    "com.draritra.commons.eccprobe",
		    "com.quavonia.analytics.probe",
		    "com.draritra.cmp.mid.probe",
		    "com.quavonia.metric.probe"
		};

    /**
     * List of commons probes.
     * Each item of the list is a probe name.
     */
    public static final String COMMONS_PROBES[] =
    	{
            "RESTProbe",
            "AWSRESTProbe"
        };

    /**
     * List of commons ECC probe packages.
     * Each item of the list is package name.
     */
    public static final String ECCPROBE_PACKAGES[] =
    	{
            "com.draritra.commons.eccprobe"
        };

	/**
	 * Date formatter used across MID code
	 */
	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Used to display an error message with duplicate name in MID server log
	 */
	public static final String EXCEPTION_MSG_DUPLICATE_MID_NAME = "An active MID Server with a duplicate name detected.";
}
