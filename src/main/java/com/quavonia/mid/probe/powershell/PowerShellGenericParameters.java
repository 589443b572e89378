/*
 * Turns the prefixed script parameters of a PowerShell run into command-line arguments for the
 * wrapper script and SNC_ environment variables, and lists the variables that carry secrets
 * (SNCEncryptedVars). Boolean and null switches always go on the command line; plain and
 * encrypted values go there only when script parameter passing is on, and always into the
 * environment.
 */
package com.quavonia.mid.probe.powershell;

import com.draritra.automation_common.integration.creds.Credential;
import com.glide.util.AutomationEncrypter;
import com.quavonia.mid.probe.Powershell;

import java.util.ArrayList;
import java.util.List;

public class PowerShellGenericParameters implements IPowerShellConstants {

	private final PowerShellConfigParameters fPSConfig;
	private AutomationEncrypter fDecrypter;

	public PowerShellGenericParameters(PowerShellConfigParameters config) {
		fPSConfig = config;
	}

	private AutomationEncrypter decrypter() {
		if (fDecrypter == null)
			fDecrypter = new AutomationEncrypter();
		return fDecrypter;
	}

	public List<String> getCommandLineParameters() throws Exception {
		boolean passValues = fPSConfig.getPropertyScriptParameterPassing();
		List<String> list = new ArrayList<>();
		for (String key : fPSConfig.keySet()) {
			String value = fPSConfig.get(key);
			if (key.startsWith(POWERSHELL_FALSE_PARAMETER_PREFIX))
				list.add(PowerShellCommandBuilder.buildFalseParam(key));
			else if (key.startsWith(POWERSHELL_TRUE_PARAMETER_PREFIX))
				list.add(PowerShellCommandBuilder.buildTrueParam(key));
			else if (key.startsWith(POWERSHELL_NULL_PARAMETER_PREFIX))
				list.add(PowerShellCommandBuilder.buildNullParam(key));
			else if (key.startsWith(POWERSHELL_PREFIX_CREDENTIAL_ALIAS))
				list.add(PowerShellCommandBuilder.buildCredentialAliasParam(key, value));
			else if (key.startsWith(POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX)) {
				if (passValues)
					list.add(PowerShellCommandBuilder.buildGenericParam(key, value));
			} else if (key.startsWith(POWERSHELL_PARAMETER_PREFIX) && passValues)
				list.add(PowerShellCommandBuilder.buildEncryptedParam(key, value, decrypter()));
		}
		return list;
	}

	/**
	 * The SNC_ variables of all plain and encrypted parameters, then SNCUser and SNCPass
	 * (encrypted for the wrapper where the MID can) when a credential is given.
	 */
	public List<String> getEnvVars(Credential credential) throws Exception {
		List<String> envVars = new ArrayList<>();
		for (String key : fPSConfig.keySet()) {
			if (isPlain(key))
				envVars.add(PowerShellCommandBuilder.buildGenericEnvVar(key, fPSConfig.get(key)));
			else if (isEncrypted(key))
				envVars.add(PowerShellCommandBuilder.buildEncryptedEnvVar(key, fPSConfig.get(key), decrypter()));
		}
		if (credential != null) {
			envVars.add(USER_ENV_KEY + "=" + Powershell.encryptWithDPAPI(credential.getUsername()));
			envVars.add(PASS_ENV_KEY + "=" + Powershell.encryptWithDPAPI(credential.getPassword()));
		}
		return envVars;
	}

	/** SNCPass, then the bare and SNC_ name of every encrypted parameter. */
	public List<String> getEncryptedVars() {
		List<String> vars = new ArrayList<>();
		vars.add(PASS_ENV_KEY);
		for (String key : fPSConfig.keySet()) {
			if (isEncrypted(key)) {
				String name = key.substring(POWERSHELL_PARAMETER_PREFIX.length());
				vars.add(name);
				vars.add(SNC_ENV_PREFIX + name);
			}
		}
		return vars;
	}

	private static boolean isPlain(String key) {
		return key.startsWith(POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX);
	}

	/** A powershell_ key that none of the longer prefixes claims holds an encrypted value. */
	private static boolean isEncrypted(String key) {
		return key.startsWith(POWERSHELL_PARAMETER_PREFIX) && !isPlain(key)
				&& !key.startsWith(POWERSHELL_TRUE_PARAMETER_PREFIX) && !key.startsWith(POWERSHELL_FALSE_PARAMETER_PREFIX)
				&& !key.startsWith(POWERSHELL_NULL_PARAMETER_PREFIX) && !key.startsWith(POWERSHELL_PREFIX_CREDENTIAL_ALIAS);
	}
}
