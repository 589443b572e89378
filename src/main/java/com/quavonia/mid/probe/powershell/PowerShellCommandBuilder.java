/*
 * Builds the one command line that starts PowerShell on the MID. build fills a fixed template with
 * the executable path, the wrapper PSScript.ps1, the target host, optional credentials, the user
 * script and switches read from PowerShellConfigParameters. The executable directory comes from a
 * configured property, or else from a where.exe lookup cached in a static field shared by every
 * builder. Static helpers turn prefixed parameter keys into "name value" arguments or SNC_
 * environment assignments: each strips its prefix and decrypts encrypted values. build itself only
 * joins whatever genericParams list it is given.
 */
package com.quavonia.mid.probe.powershell;

import com.glide.util.AutomationEncrypter;
import com.glide.util.CommandRunner;
import com.glide.util.ParamString;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.util.List;

public class PowerShellCommandBuilder {

	private static final String CMD_WHERE_POWERSHELL = "where.exe powershell.exe";
	private static final String SYSTEM32_DIR = "System32";
	private static final String SYSNATIVE_DIR = "Sysnative";
	/**
	 * Each ${name} is set by build. The script runs through -command and ends with exit
	 * $LASTEXITCODE so that its exit code becomes the process exit code.
	 */
	private static final String DEFAULT_PARAM_STRING = "${powershell} -executionpolicy unrestricted -noninteractive -nologo -noprofile -command \"& {& ${psscript} ${computer} ${user} ${password} ${userscript} ${genericparams} ${usecred} ${ismid} ${" + IPowerShellConstants.REMOTEEXECUTION + "} ${isdisco} ${debug} ${log_info} ${skip_test}; exit $LASTEXITCODE}\"";
	private static final String POWERSHELL_PARAM = "${path}powershell.exe";
	private static final String COMPUTER_PARAM = "-computer ${computer}";
	private static final String USER_PARAM = "-user ${user}";
	private static final String PASSWORD_PARAM = "-password ${password}";
	private static final String SCRIPT_PARAM = "-script ${script}";
	private static final String GENERIC_PARAM = "${key} ${value}";
	private static final String TRUE_PARAM = "${key} $true";
	private static final String FALSE_PARAM = "${key} $false";
	private static final String NULL_PARAM = "${key} $null";
	private static final String NO_CREDENTIALS = "-useCred $false";
	private static final String USE_CREDENTIALS = "-useCred $true";
	private static final String IS_MID = "-ismid $true";
	private static final String IS_NOT_MID = "-ismid $false";
	private static final String WITH_REMOTE_EXECUTION = "-remoteExecution $true";
	private static final String NO_REMOTE_EXECUTION = "-remoteExecution $false";
	private static final String IS_RUNBOOK = "-isDiscovery $false";
	private static final String IS_DISCOVERY = "-isDiscovery $true";
	private static final String DEBUG_TRUE = "-debug $true";
	private static final String DEBUG_FALSE = "-debug $false";
	private static final String LOG_INFO_TRUE = "-logInfo $true";
	private static final String LOG_INFO_FALSE = "-logInfo $false";
	private static final String SKIP_TEST_TRUE = "-skipTest $true";
	private static final String SKIP_TEST_FALSE = "-skipTest $false";
	
	private static final String PSSCRIPT = "psscript";
	private static final String POWERSHELL = "powershell";
	
	/**
	 * A relative path, e.g. "scripts\PowerShell\PSScript.ps1" on Windows, handed to PowerShell as
	 * is.
	 */
	private static final String POWERSHELL_SCRIPT_DIR = "scripts" + File.separator + "PowerShell";
	private static final String PSSCRIPT_FILE = POWERSHELL_SCRIPT_DIR + File.separator + "PSScript.ps1";
	
	private final PowerShellConfigParameters fPSConfig;
	
	/**
	 * Shared by all instances and read and written only inside the synchronized
	 * determinePowershellPath.
	 */
	private static String fPowershellPath=null;
	
	public PowerShellCommandBuilder(PowerShellConfigParameters parameters) {
		fPSConfig = parameters;
	}
	
	/**
	 * genericParams are joined with single spaces, so ["-a 1", "-b 2"] becomes "-a 1 -b 2"; null
	 * or empty gives "".
	 */
	public String build(File scriptfile, String user, String password, List<String> genericParams) throws Exception {
		ParamString commandParam = new ParamString(DEFAULT_PARAM_STRING);
		commandParam.setParameter(POWERSHELL, buildPowershellParam(getPowershellPath()));
		commandParam.setParameter(PSSCRIPT, PowerShellUtils.wrapParam(PSSCRIPT_FILE));
		commandParam.setParameter(IPowerShellConstants.COMPUTER, buildComputerParam(fPSConfig.getTargetHost()));
		// User and password go on the command line only when this property is on, while usecred
		// below still depends only on whether user is non-empty.
		if (fPSConfig.getPropertyCommandParameterPassing()){
			commandParam.setParameter("user", buildUserParam(user));
			commandParam.setParameter("password", buildPasswordParam(password));
		}
		commandParam.setParameter(IPowerShellConstants.USERSCRIPT, buildScriptParam(scriptfile));
		commandParam.setParameter(IPowerShellConstants.USECRED, StringUtil.notNil(user) ? USE_CREDENTIALS : NO_CREDENTIALS);
		commandParam.setParameter(IPowerShellConstants.ISMID, PowerShellUtils.isLocalhost(fPSConfig.getTargetHost()) ? IS_MID : IS_NOT_MID);
		// Remote execution is requested only when the target is not localhost and the
		// configuration allows it.
		commandParam.setParameter(IPowerShellConstants.REMOTEEXECUTION, (PowerShellUtils.isLocalhost(fPSConfig.getTargetHost()) || !fPSConfig.remoteExecution() ? NO_REMOTE_EXECUTION : WITH_REMOTE_EXECUTION));
		// A "workflow" parameter marks a runbook run and gives "-isDiscovery $false".
		commandParam.setParameter(IPowerShellConstants.ISDISCO, (fPSConfig.hasParameter("workflow") ? IS_RUNBOOK : IS_DISCOVERY));
		commandParam.setParameter(IPowerShellConstants.DEBUG, (fPSConfig.getDebugSetting() ? DEBUG_TRUE : DEBUG_FALSE));
		commandParam.setParameter(IPowerShellConstants.LOG_INFO, (fPSConfig.getPropertyPowershellLogInfo() ? LOG_INFO_TRUE : LOG_INFO_FALSE));
		commandParam.setParameter(IPowerShellConstants.SKIP_TEST, (fPSConfig.hasParameter(IPowerShellConstants.SKIP_TEST) ? SKIP_TEST_TRUE : SKIP_TEST_FALSE));
		commandParam.setParameter(IPowerShellConstants.GENERIC_PARAMS, (genericParams == null || genericParams.isEmpty() ? "" : StringUtil.join(genericParams," ")));
		
		return commandParam.toString();
	}
	
	/**
	 * A configured path wins over the lookup. A trailing separator is added so that
	 * "${path}powershell.exe" joins cleanly, e.g. "C:\PS" becomes "C:\PS\". A null result stays
	 * null, and buildPowershellParam then leaves a bare "powershell.exe".
	 */
	private String getPowershellPath(){
		String powershellPath = fPSConfig.getPropertyPowershellPath() == null ?
				determinePowershellPath() : fPSConfig.getPropertyPowershellPath();
		
		return powershellPath != null && !powershellPath.endsWith(File.separator) ?
				powershellPath + File.separator : powershellPath;
	}

	/**
	 * Asks where.exe for powershell.exe and returns the directory that holds it. System32 in that
	 * path is swapped for Sysnative, and that directory wins if the file exists there.
	 */
	private static synchronized String determinePowershellPath(){
		if (fPowershellPath!=null) return fPowershellPath;
		CommandRunner whereCommand = new CommandRunner(FileSystem.get().getHomeDir(), CMD_WHERE_POWERSHELL);
		CommandRunner.Result whereResult = whereCommand.run();
		String path = whereResult.getOutput().trim();
		// Empty output means no location is known, so null is returned and nothing is cached.
		if (StringUtil.nil(path)) {
			return null;
		}
		
		// Determine if the tool has been invoked from a 32 or 64 bit MID
		File nativeFile = new File(path.replace(SYSTEM32_DIR, SYSNATIVE_DIR)).getAbsoluteFile();
		if (nativeFile.exists()) {
			// 64 bit path, return that
			return nativeFile.getParentFile().getAbsolutePath();
		}
		// Only this branch stores its result in fPowershellPath, so a Sysnative or null outcome is
		// worked out again on the next call.
		File file = new File(path).getAbsoluteFile();
		if (file.exists()){
			fPowershellPath = file.getParentFile().getAbsolutePath();
			return fPowershellPath;
		}
		return null;
	}
	
	private static String buildComputerParam(String host) {
		ParamString computerParam = new ParamString(COMPUTER_PARAM);
		computerParam.setParameter(IPowerShellConstants.COMPUTER, PowerShellUtils.wrapParam(host));
		return computerParam.toString();
	}
	
	@SuppressWarnings("squid:S00100")
	private static String buildScriptParam(File file) {
		ParamString scriptParam = new ParamString(SCRIPT_PARAM);
		scriptParam.setParameter("script", PowerShellUtils.wrapParam(file.getAbsolutePath()));
		return scriptParam.toString();
	}
	
	private static String buildUserParam(String user){
		ParamString userParam = new ParamString(USER_PARAM);
		userParam.setParameter("user", PowerShellUtils.wrapParam(user));
		return userParam.toString();
	}
	
	@SuppressWarnings("squid:S00100")
	private static String buildPasswordParam(String password) {
		ParamString passwordParam = new ParamString(PASSWORD_PARAM);
		passwordParam.setParameter("password", PowerShellUtils.wrapParam(password));
		return passwordParam.toString();
	}
	
	private static String buildPowershellParam(String powershellPath) {
		ParamString powershellParam = new ParamString(POWERSHELL_PARAM);
		powershellParam.setParameter("path", StringUtil.nullToEmpty(powershellPath));
		return powershellParam.toString();
	}
	
	/**
	 * The key must start with the credential-alias prefix, or substring cuts the wrong characters
	 * or throws. For example, "powershell_credential_alias_db" with value "x" gives the wrapped
	 * "db" followed by the wrapped "x".
	 */
	static String buildCredentialAliasParam(String key, String value){
		ParamString genericParam = new ParamString(GENERIC_PARAM);
		genericParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_PREFIX_CREDENTIAL_ALIAS.length())));
		genericParam.setParameter("value", PowerShellUtils.wrapParam(value));
		return genericParam.toString();
	}
	
	static String buildFalseParam(String key) {
		ParamString falseParam = new ParamString(FALSE_PARAM);
		falseParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_FALSE_PARAMETER_PREFIX.length())));
		return falseParam.toString();
	}

	/**
	 * For example, "powershell_true_verbose" yields the wrapped "verbose" followed by $true. The
	 * false and null builders work the same way with their own prefixes.
	 */
	static String buildTrueParam(String key) {
		ParamString trueParam = new ParamString(TRUE_PARAM);
		trueParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_TRUE_PARAMETER_PREFIX.length())));
		return trueParam.toString();
	}
	
	static String buildNullParam(String key) {
		ParamString nullParam = new ParamString(NULL_PARAM);
		nullParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_NULL_PARAMETER_PREFIX.length())));
		return nullParam.toString();
	}
	
	/**
	 * Strips the short "powershell_" prefix, so "powershell_pw" gives the name "pw". The value is
	 * decrypted before it is wrapped, and a decryption failure propagates to the caller.
	 */
	static String buildEncryptedParam(String key, String value, AutomationEncrypter decrypter) throws Exception {
		ParamString genericParam = new ParamString(GENERIC_PARAM);
		genericParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_PARAMETER_PREFIX.length())));
		genericParam.setParameter("value", PowerShellUtils.wrapParam(decrypter.decrypt(value)));
		return genericParam.toString();
	}
	
	/**
	 * Strips "powershell_param_" from the key, and the value is wrapped without being decrypted.
	 */
	static String buildGenericParam(String key, String value) {
		ParamString genericParam = new ParamString(GENERIC_PARAM);
		genericParam.setParameter("key", PowerShellUtils.wrapParam(key.substring(IPowerShellConstants.POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX.length())));
		genericParam.setParameter("value",PowerShellUtils.wrapParam(value));
		return genericParam.toString();
	}
	
	/**
	 * For example, "powershell_param_name" with value "v" gives "SNC_name=v". The value is
	 * appended exactly as given, without wrapping.
	 */
	static String buildGenericEnvVar(String key, String value) {
		// This parameter is not encrypted. Prefix the parameter name with "SNC_"
		String paramName = key.substring(IPowerShellConstants.POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX.length());
		StringBuilder builder = new StringBuilder();
		builder.append(IPowerShellConstants.SNC_ENV_PREFIX);
		builder.append(paramName);
		builder.append("=");
		builder.append(value);
		return builder.toString();
	}
	
	/**
	 * Uses the shorter "powershell_" prefix, so "powershell_pw" with a decrypted value "s" gives
	 * "SNC_pw=s".
	 */
	static String buildEncryptedEnvVar(String key, String value, AutomationEncrypter decrypter) throws Exception {
		// This parameter is encrypted. Decrypt the value and prefix the parameter name with "SNC_"
		String paramName = key.substring(IPowerShellConstants.POWERSHELL_PARAMETER_PREFIX.length());
		String paramValue = decrypter.decrypt(value);
		StringBuilder builder = new StringBuilder();
		builder.append(IPowerShellConstants.SNC_ENV_PREFIX);
		builder.append(paramName);
		builder.append("=");
		builder.append(paramValue);
		return builder.toString();
	}		
}
