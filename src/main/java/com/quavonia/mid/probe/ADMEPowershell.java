/*
 * Runs one probe script through a local PowerShell session on the loopback address and turns the
 * script's JSON output, plus any collected error codes, into the probe result. runner reads the
 * configured management protocol (wmi or winrm), and runPSLocally imports the matching launcher
 * module. If the target is remote, getWorkingCredentials first tests each candidate credential
 * until a connection succeeds. Probe parameters become session environment variables, then the
 * script is invoked. Failures at any step are sorted into fErrorMap by addErrorToErrorMap, and
 * generateResponse merges that map into the output object passed to the inherited
 * createOutputResult.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.LocalPowerShellSession;
import com.quavonia.mid.win.powershell.api.PowerShellConnectionFactory;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.quavonia.mid.win.powershell.api.RemotePowerShellSession;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsDebugInfo;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.core_automation_common.util.ExecutionContext;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADMEPowershell extends Powershell {
	private static final String LOCALHOST_IP = "127.0.0.1";
	private static final String WINRM = "winrm";

	private static final String SHELLVAR_IS_LOCAL = "isLocal";
	private static final String SHELLVAR_MID_HOME = "MID_HOME";
	/**
	 * Fallback used when the result-size configuration property is unset; the chosen value is
	 * pushed to the script as a probe parameter.
	 */
	private static final int DEFAULT_MAX_RESULT_PAYLOAD_SIZE = 1024 * 1024 * 4; // 4MB
	private static final String PARAM_INSTANCE = "powershell_param_instance";
	private static final String PARAM_MAX_PAYLOAD_SIZE = "powershell_param_max_result_payload_size";
	private static final String PARAM_ISLOCAL = "powershell_param_local";
	private static final String MID_HOME_DIR = FileSystem.get().getHomePath();

	private static final String ROOT_PSSCRIPT_PATH = FileSystem.get().getScriptPath("PowerShell");
	/**
	 * Helper module imported ahead of the WinRM launcher only in winrm mode; the launcher modules
	 * live in the ADMEnhanced folder under the same script root.
	 */
	private static final String PS_REMOTE_SESSION_PSSCRIPT_PATH = Paths.get(ROOT_PSSCRIPT_PATH, "PSRemoteSession.psm1").toString();
	private static final String ADME_PSSCRIPT_PATH = Paths.get(ROOT_PSSCRIPT_PATH, "ADMEnhanced").toString();
	private static final String ADME_PSMODULE_WINRM = "ADMELauncherWinRM.psm1";
	private static final String ADME_PSMODULE_WMI = "ADMELauncherWMI.psm1";
	
	// Probe Params Error Codes
	private static final String INVALID_PROBE_PARAMETER = "SN-5202";
	private static final String UNEXPECTED_ERROR = "SN-5999";
	private static final String PAYLOAD_SIZE_ERROR = "SN-5400";
	private static final String UNSUPPORTED_POWERSHELL_VERSION = "SN-5061";
	
	/**
	 * MULTILINE lets the pattern match any line of a multi-line exception message, and group 1 is
	 * greedy, so the split falls on the last " : ". For example, "A : B : C" yields group 2 = "C".
	 */
	private static Pattern fExceptionPattern = Pattern.compile("^(.+)\\s:\\s(.+)$", Pattern.MULTILINE);
	/**
	 * Without MULTILINE or DOTALL, this matches only single-line output wrapped in braces,
	 * stripping them so the body can be joined with the error map. Multi-line output is kept as
	 * is.
	 */
	private static Pattern fEnclosedJSON = Pattern.compile("^\\{(.+)\\}$");
	
	/**
	 * Keyed by error code, so a later error with the same code replaces the earlier message.
	 * Cleared nowhere, so it holds everything recorded during this probe's run.
	 */
	private Map<String, String> fErrorMap = new HashMap<>();

	public ADMEPowershell(Map<String, String> parameters) {
		super(parameters);
	}
	
	/**
	 * Writes the max payload size, a default instance name and the local flag into the probe
	 * parameters as side effects. It then returns the second list filled by the inherited
	 * addScriptParameters. runPSLocally splits each returned entry on '=' into a name and a value.
	 */
	private List getAdditionalVarsFromProbeParams() {
		int maxResultPayloadSize = Config.get().getIntProperty(MIDConfigParameter.MID_ADME_MAX_RESULT_SIZE, DEFAULT_MAX_RESULT_PAYLOAD_SIZE);
		setParameter(PARAM_MAX_PAYLOAD_SIZE, Integer.toString(maxResultPayloadSize));
		
		// An instance name supplied by the caller is kept; only a missing one is filled from the
		// primary instance.
		if(Objects.isNull(getParameter(PARAM_INSTANCE))) {
			String instanceName = Instances.get().getPrimaryInstance().getInstanceInfo().getInstanceName();
			setParameter(PARAM_INSTANCE, instanceName);
		}

		// The flag is only ever set to "true", never cleared, so a remote target leaves whatever
		// value the parameter already had.
		if (isLocalhost()) {
			setParameter(PARAM_ISLOCAL, "true");
		}

		List list = new ArrayList();
		List additionalVars = new ArrayList();
		addScriptParameters(list, additionalVars);
		
		return additionalVars;
	}

	@Override
	public void runner() throws InvalidCommandException {
		setDebugging(getBooleanParameter("debug"));

		// Lower-casing lets any capitalisation of "winrm" select the WinRM branch; anything else,
		// including the "wmi" default, takes the WMI branch.
		String mode = Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL,"wmi").toLowerCase();
		setParameter("adme_protocol",mode);
		
		ArrayList<File> scripts = getScriptsToRun();
		if (scripts.isEmpty()) {
			throw new InvalidCommandException("Unable to find script(s) specified in parameters. Make sure the script(s) associated with probe are passed down properly.");
		}

		// Only the first script found is run. The response is built before cleanup, so an empty
		// output still yields a result, holding only the error map or "{}".
		String output = runPSLocally(scripts.get(0));
		generateResponse(output);
		cleanupScripts(scripts);
	}
	
	public String runPSLocally(File psScript) {
		LocalPowerShellSession localSession = null;
		String output = "";

		Credential cred = getWorkingCredentials();
		// A remote target with no working credential returns an empty string. The reasons, if any,
		// are already in fErrorMap from getWorkingCredentials.
		if (Objects.isNull(cred) && !isLocalhost()) {
			return output;
		}

		try {
			localSession = new LocalPowerShellSession(LOCALHOST_IP);

			String mode = Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL,"wmi").toLowerCase();

			if (WINRM.equals(mode)) {
				localSession.execute(new GenericCommand("Import-Module \"" + PS_REMOTE_SESSION_PSSCRIPT_PATH + "\""));
				localSession.execute(new GenericCommand("Import-Module \"" + Paths.get(ADME_PSSCRIPT_PATH, ADME_PSMODULE_WINRM) + "\""));

				// localSession is reassigned in this method and so cannot be captured by the
				// lambda; this effectively-final copy can.
				LocalPowerShellSession winRMSession = localSession;

				// Each WinRM setting becomes a session environment variable named SNC_ plus the
				// setting name, with its value quoted as a literal.
				RemotePowerShellSession.setWinRMConfig((name, value) -> winRMSession.execute(new GenericCommand("$env:SNC_" + name + "=" + toSingleQuotedLiteral(value))));
			} else {
				localSession.execute(new GenericCommand("Import-Module \"" + Paths.get(ADME_PSSCRIPT_PATH, ADME_PSMODULE_WMI) + "\""));
			}

			localSession.setShellVariable("computer", fSource);
			localSession.setShellVariable(SHELLVAR_MID_HOME, MID_HOME_DIR);

			if (isLocalhost()) {
				localSession.setShellVariable(SHELLVAR_IS_LOCAL, "true");
			} else {
				String cleanedUsername = cred.getUsername();
				// A ".\" prefix is rewritten to a workgroup prefix, e.g. ".\admin" becomes
				// "WORKGROUP\admin".
				if (cleanedUsername.startsWith(".\\")) {
					cleanedUsername = cleanedUsername.replace(".\\", "WORKGROUP\\");
				}
				// single quotes are doubled to stay inside the PowerShell single-quoted strings
				localSession.execute(new GenericCommand("$cred = getCred -user '" + cleanedUsername.replace("'", "''") + "' -password '" + cred.getPassword().replace("'", "''") + "'"));
			}
			
			// Called only after the session is prepared; this also mutates the probe parameters
			// before they are read back as "name=value" pairs.
			List<String> varsFromProbeParams = getAdditionalVarsFromProbeParams();
			
			if(!varsFromProbeParams.isEmpty()) {
				for(int i = 0; i < varsFromProbeParams.size(); i++) {
					String[] keyValue = varsFromProbeParams.get(i).split("=", 2);
					localSession.execute(new GenericCommand("$env:" + keyValue[0] + "=" + toSingleQuotedLiteral(keyValue[1])));
				}
			}

			// The call operator with a double-quoted path lets script paths that contain spaces
			// run.
			GenericCommand command = new GenericCommand(String.format("& \"%s\"", psScript.toString()));
			command.setStrictErrorParsing(true);
			output = localSession.execute(command);
		} catch (AAutomationException e) {
			String errText = e.getMessage();
			Matcher mEx = fExceptionPattern.matcher(errText);
			// When no line matches the "x : y" shape, the whole message is recorded unchanged.
			if (mEx.find()) {
				errText = mEx.group(2);
			}
			addErrorToErrorMap(errText);
			return output;
		} finally {
			// Runs on every exit path, including the early return from the catch block, so the
			// session is always closed once created.
			if (localSession != null) {
				localSession.close();
			}
		}
		return output;
	}

	// single quotes are doubled so the value stays a literal PowerShell single-quoted string
	private static String toSingleQuotedLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Returns null for localhost without consulting any provider. Otherwise it tries credentials
	 * in iterator order, starting from any credential_id affinity. The first one for which the
	 * factory returns a connection is reported as worked and returned, and null is returned when
	 * none succeed.
	 */
	private Credential getWorkingCredentials() {
		if (isLocalhost()) {
			return null;
		}

		// Start Debug
		CredentialsDebugInfo debugInfo = new CredentialsDebugInfo();

		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		PowerShellConnectionFactory factory = new PowerShellConnectionFactory(provider);
		PowerShellSessionPoolKey key = new PowerShellSessionPoolKey(fParameters);
		key.makeUnique();

		ConnectionWrapper<APowershellSession> conn = null;
		String affinityCredentialId = getParameter("credential_id");
		ICredentialsIterator credentials = provider.iterator(getCredentialTypes(), this.fSource, affinityCredentialId, null);

		Credential credential = null;
		while (credentials.hasNext()) {
			credential = credentials.next();
			APowershellSession session = null;
			try {
				// this credential is tested on a session of its own
				session = (APowershellSession) factory.getUnauthorizedConnection(key);
				conn = factory.getConnection(session, key, credential);
			} catch (RuntimeException e) {
				// This exact message is recorded as an unsupported version; any other runtime
				// exception is recorded as an unexpected error, and the loop moves on to the next credential.
				if ("Powershell v2.0 or higher not found on this system.".equals(e.getMessage())) {
						fErrorMap.put(UNSUPPORTED_POWERSHELL_VERSION, "Selected MID Server must have Powershell v2.0 or higher");
				} else {
						fErrorMap.put(UNEXPECTED_ERROR, "An error occurred while attempting to authenticate to target: " + e);
				}
			} catch (CommandException | AutomationIOException | AutomationAuthenticationException | UnknownException e) {
					// Each failed attempt overwrites the same code, so only the last failure's
					// text remains in the map.
					fErrorMap.put(UNEXPECTED_ERROR, "An error occurred while attempting to authenticate to target: " + e);
			}

			if (conn != null) {
				 break;
			}
			if (session != null) {
				session.close();
			}
		}

		if (conn != null) {
			conn.getConnection().close();
			credentials.worked(getParameter("probe"));

			ExecutionContext.appendCurrentDebugInfo(fSource, debugInfo.getJSON());
			debug("Username " + credential.getUsername() + " worked!");
			return credential;
		}
		return null;
	}

	/**
	 * Returns a single field, not a whole object, whose value is a string holding an escaped
	 * array. For example, one entry yields "errorMap" : "[{\"errorCode\" : \"SN-5400\",
	 * \"errorMsg\" : \"msg\" }]". Entry order follows HashMap iteration.
	 */
	private String getErrorMapJSON() {
			if (fErrorMap.isEmpty()) {
					return "";
			}

			StringBuilder sb = new StringBuilder();
			sb.append("\"errorMap\" : \"[");
			for (String code: fErrorMap.keySet()) {
					sb.append("{\\\"errorCode\\\" : \\\"");
					sb.append(code);
					sb.append("\\\", \\\"errorMsg\\\" : \\\"");
					sb.append(StringUtil.escapeJson(StringUtil.escapeJson(String.valueOf(fErrorMap.get(code)))));
					sb.append("\\\" },");
			}
			// Drops the trailing comma left after the last entry.
			String result = sb.substring(0, sb.length() - 1);
			return result + "]\"";
		}

	/**
	 * Maps a message to a code by its prefix or exact text; anything unrecognised is stored as an
	 * unexpected error.
	 */
	private void addErrorToErrorMap(String message) {
			if (message.startsWith("Invalid probe parameter")) {
					fErrorMap.put(INVALID_PROBE_PARAMETER, message);
			} else if (message.startsWith("Declining to fetch")) {
					fErrorMap.put(PAYLOAD_SIZE_ERROR, message);
			} else if (message.equals("The network name cannot be found")) {
					fErrorMap.put(INVALID_PROBE_PARAMETER, "Invalid probe parameter: The base_dir parameter must be an existing network share");
			} else {
					fErrorMap.put(UNEXPECTED_ERROR, message);
			}
	}
	
	/**
	 * For example, output {"a":1} plus one error gives {"a":1, "errorMap" : "[...]"}, and no
	 * output and no errors give {}.
	 */
	private void generateResponse(String jsonOutput) {
			List<String> response = new ArrayList<>();
			
			if (StringUtil.notNil(jsonOutput)) {
					String output = jsonOutput.trim();
					Matcher mEx = fEnclosedJSON.matcher(output);
					if(mEx.find()) {
							output = mEx.group(1);
					}
					response.add(output);
			}
			
			if (!fErrorMap.isEmpty()) {
					response.add(getErrorMapJSON());
			}

			createOutputResult("{" + String.join(", ", response) + "}");
	}
}
