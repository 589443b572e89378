/*
 * Turns a PowerShell script and its configured inputs into the text that actually runs. For remote
 * types it first emits commands that build a PSCredential and open $sncSession. Explicit remoting
 * then sends the script or file through Invoke-Command, while implicit remoting imports the
 * session's modules and runs the script locally. Both public entry points first store the
 * configuration in the static fPSConfig, which formatSessionInfo, formatPowerShellSession and
 * formatImportModules read, so those helpers must only run after that assignment. For a script
 * file, the order of arguments is taken from the file's own Param block.
 */
package com.quavonia.mid.probe.powershell;

import com.draritra.automation_common.integration.creds.Credential;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PowerShellScriptBuilder {
	private static final String POWERSHELL_PARAM = "powershell_param_";
	private static final String PS_PARAM = "Param";
	private static final String PS_PARAM_LOWERCASE = "param";
	private static final String MID_SCRIPT_FILE_IS_MISSING_THE_PARAM_BLOCK = "MID script file is missing the param block";
	private static final String UNABLE_TO_DETERMINE_SCRIPT_PARAMETER_ORDER = "Unable to determine script parameter order";
	/**
	 * Set at the start of each public method and read by the private formatters instead of a
	 * parameter, so it always holds the configuration of the most recent call.
	 */
	private static PowerShellConfigParameters fPSConfig;

	private PowerShellScriptBuilder() {
	}

	/**
	 * The inputs are quoted before the type is checked, so transformScriptParameters runs even for
	 * run_on_mid, which returns the script untouched with no session setup. For an unrecognised
	 * type, rmtScript stays empty and only the session preamble is returned.
	 */
	public static String configureRemotingdScript(PowerShellConfigParameters psConfig, String stype, String psScript)
			throws Exception {
		String rmtScript = "", inputs;
		String invokeCmd;
		fPSConfig = psConfig;

		Map<String, String> inputVars = PowerShellUtils.transformScriptParameters(fPSConfig.getInputVariables());

		inputs = getScriptInputs(inputVars, stype);

		if ("run_on_mid".equals(stype)) {
			return psScript;
		} 

		if ("explicit_remoting".equals(stype)) {
			// In a MessageFormat pattern, '{' and '}' yield literal braces. psScript is passed as
			// an argument, not as pattern text, so braces inside it are not parsed. When inputs
			// exist, a Param line is put before the script, and getScriptParams and
			// getScriptInputs walk the same inputVars map, so names and values line up by
			// position. For example, inputs a=x and b=y give "Param($a, $b)" and -ArgumentList
			// 'x', 'y'.
			invokeCmd=(StringUtils.isEmpty(inputs) ? 
					MessageFormat.format("Invoke-Command -Session $sncSession -ScriptBlock '{'" + " {0} "+"'}'", psScript) :
						MessageFormat.format("Invoke-Command -Session $sncSession -ScriptBlock '{'"+ " {0} "+"'}' -ArgumentList {1}", 
								getScriptParams(inputVars) + psScript, inputs)
			);
			// The finally block removes $sncSession even when the invoked script fails; with
			// explicit remoting the import prefix is non-empty only when module names are
			// configured.
			rmtScript = formatImportModules(stype) + MessageFormat.format("try '{'\n {0} " + "\n'}' finally '{'\n"
					+ "Remove-PSSession $sncSession\n" + "'}'", invokeCmd);

		}

		else if ("implicit_remoting".equals(stype)) {
			// The module imports run inside the try, so a failing import still leads to
			// Remove-PSSession.
			rmtScript = 
					MessageFormat.format("try '{'\n {0} " + "\n'}' finally '{'\n"
							+ "Remove-PSSession $sncSession\n"+"'}'", formatImportModules(stype) + psScript);
		}
		
		// The credential and New-PSSession lines must come first, because both branches above
		// refer to $credential and $sncSession.
		String formatSessionInfo = formatSessionInfo();
		String scriptContent = "";
		scriptContent = formatSessionInfo +
				rmtScript;

		return scriptContent;
	}


	/**
	 * Unlike configureRemotingdScript, no try/finally is added here, so this wrapper never removes
	 * $sncSession. The arguments come from addScriptInputs, ordered by the file's Param block.
	 */
	public static String buildRemoteSessionScript(PowerShellConfigParameters psConfig, String stype, File file)
			throws Exception {
		String sessionScript;

		fPSConfig = psConfig;
		String addImportInfo = "", inputs;
		String invokeCmd;

		Map<String, String> inputVars = PowerShellUtils.transformScriptParameters(fPSConfig.getInputVariables());

		inputs = addScriptInputs(inputVars, file, stype);

		if ("explicit_remoting".equals(stype)) {

			invokeCmd = StringUtils.isEmpty(inputs)
					? MessageFormat.format("Invoke-Command -Session $sncSession -FilePath {0}", file.getAbsolutePath())
					: MessageFormat.format("Invoke-Command -Session $sncSession -FilePath {0} -ArgumentList {1}",
							file.getAbsolutePath(), inputs);

			if (StringUtils.isNotEmpty(invokeCmd)) {

				addImportInfo += invokeCmd;
			}

		}

		else if ("implicit_remoting".equals(stype)) {
			// The absolute path follows the import lines, so PowerShell runs the file as a
			// command, and the inputs follow it as space-separated positional arguments.
			addImportInfo += formatImportModules(stype) + file.getAbsolutePath();

			if (StringUtils.isNotEmpty(inputs)) {
				addImportInfo += " " + inputs;
			}

		}

		String formatSessionInfo = formatSessionInfo();

		sessionScript = formatSessionInfo + addImportInfo;

		return sessionScript;
	}

	/**
	 * Reads the remoting type from fPSConfig, not from the caller's stype, and returns an empty
	 * string when that type is null or run_on_mid. Without a credential, empty user name and
	 * password literals are still emitted.
	 */
	private static String formatSessionInfo() {
		String formatSessionInfo = "";

		
		String remotingType = fPSConfig.getRemotingType();
		if(remotingType != null && !remotingType.equals("run_on_mid")) {

			String userName, pwd, securePassword, sessionCred, session;
			Credential cred = PowerShellUtils.getCredential(fPSConfig);
			pwd = cred != null ? cred.getPassword() : "";
			userName = cred != null ? cred.getUsername() : "";

			// Both values go through quoteLiteral, so a $ or a quote in a password is passed as
			// text rather than evaluated. For example, it's$1 becomes 'it''s$1'.
			securePassword = MessageFormat
					.format("$passwordSecure = convertto-securestring -string {0} -asplaintext -force" + "\n",
							quoteLiteral(pwd));
			sessionCred = MessageFormat.format(
					"$credential = new-object -typename System.Management.Automation.PSCredential -argumentlist {0}, $passwordSecure"
							+ "\n",
					quoteLiteral(userName));
			session = formatPowerShellSession();
			formatSessionInfo = securePassword + sessionCred + session;
		}
		return formatSessionInfo;

	}

	// Wraps a value in a PowerShell single-quoted literal so that it is never
	// interpreted as script code or expanded as a variable.
	private static String quoteLiteral(String value) {
		String safeValue = value == null ? "" : value;
		// $0$0 repeats each matched quote, because PowerShell ends single-quoted strings on the
		// ASCII quote and on these typographic quotes, and reads a doubled one as a literal quote.
		// A null value becomes ''.
		return "'" + safeValue.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}

	/**
	 * Picks one of four New-PSSession forms: -Port is added only when a port is set, and -UseSSL
	 * only when SSL is on. The target host is inserted as given, without quoting.
	 */
	private static String formatPowerShellSession() {

		String session;

		boolean useSSL = fPSConfig.useSSL();
		String port = fPSConfig.getPort();

		session = StringUtils.isEmpty(port)
				? useSSL
						? MessageFormat.format(
								"$sncSession = New-PSSession -ComputerName {0} -UseSSL -Credential $credential" + "\n",
								fPSConfig.getTargetHost())
						: MessageFormat.format(
								"$sncSession = New-PSSession -ComputerName {0} -Credential $credential" + "\n",
								fPSConfig.getTargetHost())
				: useSSL
						? MessageFormat.format(
								"$sncSession = New-PSSession -ComputerName {0} -Port {1} -UseSSL -Credential $credential"
										+ "\n",
								fPSConfig.getTargetHost(), port)
						: MessageFormat.format(
								"$sncSession = New-PSSession -ComputerName {0} -Port {1} -Credential $credential" + "\n",
								fPSConfig.getTargetHost(), port);
		return session;
	}

	/**
	 * With module names set, only those are imported, adding -Prefix when a prefix exists. With
	 * none set, explicit remoting imports nothing, while other types import every module the
	 * session lists and ignore import errors.
	 */
	private static String formatImportModules(String stype) {

		String modules = fPSConfig.getModulesToImport();
		String prefix = fPSConfig.getRemoteNamePrefix();
		String impModules = "";

		if (StringUtils.isNotEmpty(modules)) {
			impModules = StringUtils.isEmpty(prefix) 
					? MessageFormat.format("Import-Module -PSSession $sncSession -Name {0} -DisableNameChecking" + " \n", modules) 
							: MessageFormat.format("Import-Module -PSSession $sncSession -Name {0} -Prefix {1} -DisableNameChecking" + "\n", modules, prefix);

		} else if ("explicit_remoting".equals(stype)) {
			// do not need to import any modules
		} else {
			impModules = StringUtils.isEmpty(prefix)
					? 
							"Import-Module -ModuleInfo (Get-Module -PSSession $sncSession -ListAvailable) -ErrorAction SilentlyContinue" + "\n"
					: MessageFormat.format(
							"Import-Module -ModuleInfo (Get-Module -PSSession $sncSession -ListAvailable) -Prefix {0} -ErrorAction SilentlyContinue"
									+ "\n",
									prefix);

		}
		return impModules;

	}

	/**
	 * Walks the Param block's parameters in declaration order and adds one quoted argument for
	 * each parameter that has a supplied input; the others are logged and skipped. Arguments are
	 * joined with ", " for explicit remoting, forming an -ArgumentList array, and with spaces
	 * otherwise.
	 */
	private static String addScriptInputs(Map<String, String> inputVars, File scriptFile, String stype)
			throws Exception {
		String params = "";

		Map<String, String> inputParams = getParamList(scriptFile);

		for (Map.Entry<String, String> entry : inputParams.entrySet()) {
			String key = entry.getKey();

			if (inputValueSupplied(inputVars, key)) {

				if (StringUtils.isNotEmpty(params)) {
					params += ("explicit_remoting".equals(stype) ? ", " : " ");
				}

				params += quoteLiteral(suppliedInputValue(inputVars, key));

			} else {

				PowerShellUtils.writeLogInfo(false, "No input value was supplied for " + key);
			}
		}
		return params;
	}

	/**
	 * Keys powershell_param_user and powershell_param_id give "\nParam($user, $id)\n". replace
	 * strips every occurrence of the prefix, and keys without it are used unchanged.
	 */
	private static String getScriptParams(Map<String, String> inputVars) throws Exception {
		String params = "";

		for (Map.Entry<String, String> entry : inputVars.entrySet()) {
			if (StringUtils.isNotEmpty(params)) {
				params += ", ";
			}
			String key = entry.getKey();

			key = key.replace(POWERSHELL_PARAM, "");
			
			params += ("$" + key);
		}
		return "\nParam(" + params + ")" + "\n";
	}

	/**
	 * The result is empty for an empty map, and callers test that to decide whether to add
	 * -ArgumentList.
	 */
	private static String getScriptInputs(Map<String, String> inputVars, String stype) throws Exception {
		String params = "";

		for (Map.Entry<String, String> entry : inputVars.entrySet()) {
			if (StringUtils.isNotEmpty(params)) {
				params += ("explicit_remoting".equals(stype) ? ", " : " ");
			}

			params += quoteLiteral(entry.getValue());
		}
		return params;
	}

	/**
	 * Matching is by substring: a key counts when it has the prefix and contains the name
	 * anywhere, so Id is found in powershell_param_UserId as well as powershell_param_Id.
	 */
	private static boolean inputValueSupplied(Map<String, String> inputVars, String inputName) {

		for (Map.Entry<String, String> entry : inputVars.entrySet()) {
			String key = entry.getKey();
			
			if (key.startsWith(POWERSHELL_PARAM) && key.contains(inputName)) {
				return true;
			}			
		}
		return false;
	}

	// Returns the value of the input that inputValueSupplied matches, preferring an exact key.
	private static String suppliedInputValue(Map<String, String> inputVars, String inputName) {
		if (inputVars.containsKey(POWERSHELL_PARAM + inputName)) {
			return inputVars.get(POWERSHELL_PARAM + inputName);
		}
		for (Map.Entry<String, String> entry : inputVars.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(POWERSHELL_PARAM) && key.contains(inputName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	// Index of the first $ outside brackets, braces and parentheses that does not follow an = sign,
	// or -1 when the piece declares no variable.
	private static int indexOfParamVariable(String piece) {
		int depth = 0;
		char previous = ' ';
		for (int i = 0; i < piece.length(); i++) {
			char c = piece.charAt(i);
			if (c == '[' || c == '(' || c == '{') {
				depth++;
			} else if (c == ']' || c == ')' || c == '}') {
				depth = Math.max(0, depth - 1);
			} else if (c == '$' && depth == 0 && previous != '=') {
				return i;
			}
			if (!Character.isWhitespace(c)) {
				previous = c;
			}
		}
		return -1;
	}

	private static Map<String, String> getParamList(File scriptFile) throws Exception {
		// First try to find a Param block and parse out the inputs in order.
		// If we can't either find a Param block or the inputs within the Param
		// block, then throw an exception.

		String paramString = "";
		Map<String, String> inputParams = new LinkedHashMap<>();
		int index;
		List<String> paramBlock;
		String contents = getFileContents(scriptFile);
		if (contents == null) {
			throw new Exception("Unable to read script file " + scriptFile.getAbsolutePath());
		}

		// Takes the first Param anywhere in the text, and tries lower-case param only when Param
		// is absent. The text before it is dropped, so the first balanced group found is the
		// parameter list.
		index = contents.indexOf(PS_PARAM);
		if (index == -1) {
			index = contents.indexOf(PS_PARAM_LOWERCASE);
		}
		if (index == -1) {
			throw new Exception(MID_SCRIPT_FILE_IS_MISSING_THE_PARAM_BLOCK);
		}
		contents = contents.substring(index);
		paramBlock = getBalancedSubstrings(contents);
		// For "Param([string]$Name, $Count = 5)" the group is "([string]$Name, $Count = 5)". This
		// gives keys Name and Count mapped to $Name and $Count, in declaration order.
		paramString = paramBlock.get(0);

		if (StringUtils.isNotBlank(paramString)) {
			// Remove enclosing parentheses:
			paramString = paramString.replaceAll("^.|.$", "");
			String[] params = paramString.split(",");

			for (String param : params) {
				// Keeping only the text from the declared variable's $ drops type constraints written
				// before the variable, so "[int]$Port" becomes "$Port".
				int start = indexOfParamVariable(param);
				param = start == -1 ? "" : param.substring(start).trim();
				if (StringUtils.isNotBlank(param)) {
					// If the parameter is defaulted,
					// strip off everything after and including the = sign
					if (param.contains("=")) {
						param = param.substring(param.indexOf("$"), param.indexOf("=")).trim();
					}
					String key = param.replace("$", "");
					inputParams.put(key, param);
				}
			}
			return inputParams;
		} else {
			throw new Exception(UNABLE_TO_DETERMINE_SCRIPT_PARAMETER_ORDER);
		}
	}

	/**
	 * A read failure is logged and null is returned instead of an exception.
	 */
	private static String getFileContents(File inputFile) {
		String fileContents;
		try {

			fileContents = FileUtils.readFileToString(inputFile, StandardCharsets.UTF_8);

		} catch (IOException e) {
			PowerShellUtils.writeLogError(e.getLocalizedMessage());
			fileContents = null;
		}
		return fileContents;
	}

	private static List<String> getBalancedSubstrings(String theString) {

		List<String> matchList = new ArrayList<>();
		// Matches an opening parenthesis, then text that may hold parenthesised groups one level
		// deep, then its closing parenthesis, for example "([int]$a, $b = (1))".
		Pattern regex = Pattern.compile("\\(([^()]*|\\([^()]*\\))*\\)");
		Matcher regexMatcher = regex.matcher(theString);

		// Only the first match is kept; the list is empty when nothing matches.
		if (regexMatcher.find()) {

			matchList.add(regexMatcher.group(0));

		}

		return matchList;
	}
}
