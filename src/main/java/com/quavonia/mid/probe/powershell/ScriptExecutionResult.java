/*
 * Holds the outcome of one PowerShell run. It is filled through package-private with-methods that
 * return this so they can be chained, and read through public getters. Setting the output can move
 * SNC_LOG blocks into a separate log text, and setting any error also writes it to the log.
 * getCredentialLogMessage joins the start time, status and credential into one line.
 */
package com.quavonia.mid.probe.powershell;

import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.creds.Credential;

import java.time.Instant;
import java.util.Map;
import java.util.regex.Pattern;

public class ScriptExecutionResult {

	/**
	 * Matches each SNC_LOG block lazily, so two blocks stay separate, and DOTALL lets a block span
	 * lines. A trailing line break is consumed, so removing a block leaves no empty line.
	 */
	private static final Pattern LOG_INFO_PATTERN = Pattern.compile("<SNC_LOG>(.*?)<\\/SNC_LOG>(\r\n|\r|\n|)", Pattern.DOTALL);
	
    private String fScriptFile;
    private Credential fCredential;
    private String fCommand;
    private String fEnvVars;
    private String fOutput;
    private String fError;
    private String fLogInfo;
    private String fInvocationError;
    private String fAuthError;
    private String fAffinityCredentialId;
    private int fStatus;
    private long fStartTime;
    private long fEndTime;
    private long fOutputProcessingTime;

    ScriptExecutionResult withScriptFile(String scriptFile)
    {
        fScriptFile = scriptFile;
        return this;
    }

    ScriptExecutionResult withCredential(Credential credential, String affinityCredentialId)
    {
        fCredential = credential;
        fAffinityCredentialId = affinityCredentialId;
        return this;
    }

    ScriptExecutionResult withCommand(String command)
    {
        fCommand = command;
        return this;
    }

    ScriptExecutionResult withEnvVars(String envVars)
    {
        fEnvVars = envVars;
        return this;
    }

    /**
     * Without powershellLogInfo, or with null or empty output, the output is stored unchanged and
     * fLogInfo keeps its earlier value. Otherwise the SNC_LOG contents go to fLogInfo, the
     * remaining text to fOutput, and the extraction time in milliseconds is recorded.
     */
    ScriptExecutionResult withOutput(String stdOutput, boolean powershellLogInfo)
    {
    	fOutputProcessingTime = 0;
        fOutput = stdOutput;
        
        if ( powershellLogInfo && StringUtil.notNil(stdOutput) ) 
        {
            long startTime = Instant.now().toEpochMilli();
            Map<String,String> result = 
            		PowerShellUtils.extractAndRemoveAllPatterns(stdOutput, LOG_INFO_PATTERN);
            fLogInfo = result.get(PowerShellUtils.EXTRACT);
            fOutput = result.get(PowerShellUtils.NEW_CONTENT);
            fOutputProcessingTime = 
                    (Instant.now().toEpochMilli() - startTime);

            // print extracted log info to MID log
            PowerShellUtils.writeLogInfo( true, fLogInfo);
        }
    	
        return this;
    }

    /**
     * This and the other error setters log the text at error level unless it is null or empty.
     */
    ScriptExecutionResult withError(String stdError)
    {
        fError = stdError;
        PowerShellUtils.writeLogError(fError);
        return this;
    }

    ScriptExecutionResult withInvocationError(String invocationError)
    {
        fInvocationError = invocationError;
        PowerShellUtils.writeLogError(fInvocationError);
        return this;
    }

    ScriptExecutionResult withAuthError(String authError)
    {
        fAuthError = authError;
        PowerShellUtils.writeLogError(fAuthError);
        return this;
    }

    ScriptExecutionResult withStatus(int status)
    {
        fStatus = status;
        return this;
    }

    ScriptExecutionResult withStartTime(long startTime)
    {
        fStartTime = startTime;
        return this;
    }

    ScriptExecutionResult withEndTime(long endTime)
    {
        fEndTime = endTime;
        return this;
    }

    public String getScriptFile()
    {
        return fScriptFile;
    }

    public String getUserName()
    {
        return (fCredential == null) ? "" : fCredential.getUsername();
    }

    public String getCommand()
    {
        // Runs of spaces collapse to one and the ends are trimmed, so " a   b " becomes "a b".
        // withCommand must have set a non-null command first.
        return fCommand.replaceAll( " +", " " ).trim();
    }

    public String getEnvVars()
    {
        return fEnvVars;
    }

    public String getOutput()
    {
        return fOutput;
    }

    public String getLogInfo()
    {
        return fLogInfo;
    }

    public String getError()
    {
        return fError;
    }

    public String getInvocationError()
    {
        return fInvocationError;
    }

    public String getAuthError()
    {
        return fAuthError;
    }

    public String getAffinityCredentialId()
    {
        return fAffinityCredentialId;
    }

    public int getStatus()
    {
        return fStatus;
    }

    public long getStartTime()
    {
        return fStartTime;
    }

    public long getEndTime()
    {
        return fEndTime;
    }

    public long getOutputProcessingTime() {
    	return fOutputProcessingTime;
    }
    /**
     * Status 0 reads success, 1 or 3 reads failed, and any other value reads ?. With no
     * credential, the line names the MID service account. Otherwise affinity is yes only when the
     * credential ID equals fAffinityCredentialId. The line begins with fStartTime formatted by
     * convertMilliToTimeString.
     */
    public String getCredentialLogMessage() 
    {
    	final String FAILED = "failed";
    	final String SUCCESS = "success";
    	String result = "?";
    	// status codes: 0 = success, 1 = command failed, 3 = authentication failed
    	switch (fStatus) {
    	case 0: 
    		result = SUCCESS;
    		break;
    	case 1:
    	case 3:
    		result = FAILED;
    		break;
    	}
    	
    	String message = fCredential == null ?
    			"Tried credential: MID service account, " +
    			"status=" + result
    			:
		    	String.format(
		    			"Tried Credential: name=%s, " +
		    			"affinity: %s, status=%s, " +
		    			"sysid=%s, username=%s, type=%s, order=%s",
		    			fCredential.getName(),
		    			fCredential.getID().equals(fAffinityCredentialId) ? "yes": "no", result,
		    			fCredential.getID(), fCredential.getUsername(), fCredential.getType().getName(), fCredential.getOrder());
    	
    	return PowerShellUtils.convertMilliToTimeString(fStartTime) + " " + message;
    }
}
