/*
 * The parameters of one PowerShell script run (probe or action step parameters), with typed
 * accessors for the keys the script executor, command builder and script builder read, and the
 * MID properties that steer how PowerShell is started.
 */
package com.quavonia.mid.probe.powershell;

import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.quavonia.mid.services.Config;

import java.util.Map;

public class PowerShellConfigParameters extends ConfigParameters implements IPowerShellConstants {

	private static final long serialVersionUID = 1L;

	public PowerShellConfigParameters(Map<String, String> parameters) {
		super(parameters);
	}

	public boolean hasParameter(String key) {
		return containsKey(key);
	}

	private boolean bool(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public String getScriptFileExtension() {
		return POWERSHELL_SCRIPT_EXT;
	}

	public String getTargetHost() {
		return get("source");
	}

	public String getCredentialID() {
		return get(CREDENTIAL_ID);
	}

	public String getCredentialTag() {
		return get(CREDENTIAL_TAG);
	}

	public String getCredentialAliasId() {
		return get("credential_alias_id");
	}

	public String getProbe() {
		return get(PROBE);
	}

	public String getRemotingType() {
		return get("remoting_type");
	}

	public String getMIDScriptFile() {
		return get(MID_SCRIPT_FILE);
	}

	/** The script's input variables as the JSON object given by the caller. */
	public String getInputVariables() {
		return get("input_variables");
	}

	public String getPort() {
		return get("port");
	}

	public boolean useSSL() {
		return bool("ssl");
	}

	public String getModulesToImport() {
		return get("modules_to_import");
	}

	public String getRemoteNamePrefix() {
		return get("remote_name_prefix");
	}

	public boolean getDebugSetting() {
		return bool(DEBUG);
	}

	/** True when either the probe debug flag or the credentials debug flag is set. */
	public boolean getCommonDebugSetting() {
		return getDebugSetting() || bool("credentials_debug");
	}

	public boolean getUsedByRunbook() {
		return bool(USED_BY_RUNBOOK);
	}

	public boolean useMIDServiceAccount() {
		return bool(USE_MID_SERVICE_ACCOUNT);
	}

	/** A powershell_true_ key switches on by its presence. */
	public boolean remoteExecution() {
		return containsKey(REMOTE_EXECUTION);
	}

	/**
	 * Falling back to the MID service account after all credentials failed is off when a
	 * credential tag narrows the choice or the fallback property is false.
	 */
	public boolean useLocalMIDServiceUser() {
		return !containsKey(CREDENTIAL_TAG)
				&& Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_LOCAL_MID_SERVICE_CREDENTIAL_FALLBACK, true);
	}

	public boolean getPropertyUseWindowsCredential() {
		return Config.get().getBooleanProperty(MIDConfigParameter.USE_WINDOWS_CREDENTIALS, true);
	}

	public boolean getPropertyCommandParameterPassing() {
		return Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_COMMAND_PARAMETER_PASSING,
				Config.get().getBooleanProperty(MID_PROPERTY_POWERSHELL_COMMAND_PARAMETER_PASSING, false));
	}

	public boolean getPropertyScriptParameterPassing() {
		return Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING,
				Config.get().getBooleanProperty(MID_PROPERTY_POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING, false));
	}

	public boolean getPropertyPowershellLogInfo() {
		return Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_LOG_INFO, false);
	}

	public String getPropertyPowershellPath() {
		return Config.get().getProperty(MIDConfigParameter.POWERSHELL_PATH);
	}
}
