/*
 * Record of one PowerShellScriptExecutor run: start and end time, one entry per script attempt
 * (script, credential, command, environment, runner, status, timing, authentication error) and the
 * errors that stopped the run.
 */
package com.quavonia.mid.probe.powershell;

import com.draritra.automation_common.integration.creds.Credential;
import com.glide.util.ProcessRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PowerShellExecutionContext {

	private final PowerShellConfigParameters fConfig;
	private final List<Map<String, Object>> fResults = new ArrayList<>();
	private final List<Map<String, Object>> fErrors = new ArrayList<>();
	private long fStartTime;
	private long fEndTime;

	public PowerShellExecutionContext(PowerShellConfigParameters config) {
		fConfig = config;
	}

	public void setStartTime(long startTime) {
		fStartTime = startTime;
	}

	public void setEndTime(long endTime) {
		fEndTime = endTime;
	}

	public void collectExecutionError(String error, long time) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("error", error);
		entry.put("time", time);
		fErrors.add(entry);
	}

	/**
	 * Records one attempt. The password never goes into the record: only the user name of the
	 * credential is kept, and the environment entries named in encryptedVars are masked.
	 */
	public void collectExecutionResult(File originalFile, File file, Credential credential, String credentialId,
			String command, List<String> envVars, List<String> encryptedVars, ProcessRunner runner,
			String authError, int status, long startTime, long endTime) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("script", originalFile.getName());
		entry.put("executed_file", file.getAbsolutePath());
		entry.put("user", credential == null ? null : credential.getUsername());
		entry.put("credential_id", credentialId);
		entry.put("command", command);
		List<String> env = new ArrayList<>();
		for (String var : envVars) {
			int eq = var.indexOf('=');
			String name = eq < 0 ? var : var.substring(0, eq);
			env.add(encryptedVars.contains(name) ? name + "=********" : var);
		}
		entry.put("env", env);
		entry.put("runner", runner);
		entry.put("auth_error", authError);
		entry.put("status", status);
		entry.put("start_time", startTime);
		entry.put("end_time", endTime);
		fResults.add(entry);
	}

	public PowerShellConfigParameters getConfig() {
		return fConfig;
	}

	public List<Map<String, Object>> getResults() {
		return fResults;
	}

	public List<Map<String, Object>> getErrors() {
		return fErrors;
	}

	public long getStartTime() {
		return fStartTime;
	}

	public long getEndTime() {
		return fEndTime;
	}
}
