/*
 * Shared constants for the PowerShell probe: numeric exit codes, names of probe parameters and MID
 * properties, key prefixes that pick how a parameter value is passed, and environment variable
 * names used with scripts. PowerShellCommandBuilder uses the names as ParamString placeholders and
 * strips the prefixes from parameter keys.
 */
package com.quavonia.mid.probe.powershell;

@SuppressWarnings("squid:S1192")
public interface IPowerShellConstants {

	/**
	 * Numeric exit codes, compared as plain ints.
	 */
	int SUCCESS = 0;
	int ACCESS_DENIED = 1;
	int ACCESS_DENIED_NOCRED = 3;
	int ERROR_FROM_SCRIPT = 4;
	int PARAMETER_ERROR = 99;

	String WMI_TIMEOUT = "wmi_timeout";
	String PROCESS_TIMEOUT = "process_timeout";
	String PROBE = "probe";
	String EXECUTION_TIME = "execution_time";
	String PAYLOAD_PROCESSING_TIME = "payload_processing_time";
	String RAW_OUTPUT_SIZE = "raw_output_size";

	String POWERSHELL_SCRIPT_EXT = ".PS1";

	/**
	 * Every other prefix in this group also starts with "powershell_". Code that sorts keys by
	 * prefix must therefore test the longer prefixes first, or a key such as "powershell_true_x"
	 * would be taken as a plain "powershell_" key.
	 */
	String POWERSHELL_PARAMETER_PREFIX = "powershell_";
	String POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX = "powershell_param_";
	String POWERSHELL_TRUE_PARAMETER_PREFIX = "powershell_true_";
	String POWERSHELL_FALSE_PARAMETER_PREFIX = "powershell_false_";
	String POWERSHELL_NULL_PARAMETER_PREFIX = "powershell_null_";
	String POWERSHELL_PREFIX_CREDENTIAL_ALIAS = "powershell_credential_alias_";

	String COMPUTER = "computer";
	String USERSCRIPT = "userscript";
	String USECRED = "usecred";
	String ISMID = "ismid";
	String REMOTEEXECUTION = "remoteExecution";
	String ISDISCO = "isdisco";
	String GENERIC_PARAMS = "genericparams";
	String USER_ENV_KEY = "SNCUser";
	String PASS_ENV_KEY = "SNCPass";
	String SNC_ENV_PREFIX = "SNC_";
	String SNC_ENCRYPTED_VARS = "SNCEncryptedVars";
	String MID_SCRIPT_FILE = "MIDScriptFile";

	String USED_BY_RUNBOOK = "used_by_runbook";
	/**
	 * Full parameter keys built from the true prefix rather than prefixes themselves.
	 */
	String USE_MID_SERVICE_ACCOUNT = "powershell_true_use_mid_service_account";
	String REMOTE_EXECUTION = "powershell_true_remote_execution";
	String MID_PROPERTY_POWERSHELL_COMMAND_PARAMETER_PASSING = "mid.property.powershell.command.parameter_passing";
	String MID_PROPERTY_POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING = "mid.property.powershell.command.script.parameter_passing";
	String CREDENTIAL_TAG = "credential_tag";
	String CREDENTIAL_ID = "credential_id";
	String DEBUG = "debug";
	String PATH = "path";
	String LOG_INFO = "log_info";
	String SKIP_TEST = "skip_test";
	/**
	 * Lazily captures the text between one pair of SNC_LOG tags plus an optional CRLF, CR or LF,
	 * so back-to-back entries match one at a time.
	 */
	String LOG_INFO_REGEX = "<SNC_LOG>(.*?)<\\/SNC_LOG>(\r\n|\r|\n|)";
	String MID_PROPERTY_POWERSHELL_LOG_INFO = "mid.property.powershell.log_info";
}
