/*
 * Runs PowerShell scripts on a Windows MID host and records each run in a
 * PowerShellExecutionContext. getScriptsToRun gathers inline scripts from configuration entries
 * whose key ends with the script extension, or otherwise the configured MID script file. It wraps
 * them through PowerShellScriptBuilder for the remoting type and keeps them in a ScriptFiles map
 * that deletes temporary files on close. execute runs each file with the configured credential,
 * with none, or through tryOverAvailableCredentials, which may fall back to the MID service
 * account. Every attempt ends in the four-argument runScript, which builds the command and
 * environment and records the outcome.
 */
package com.quavonia.mid.probe.powershell;

import com.glide.util.FileUtil;
import com.glide.util.ProcessRunner;
import com.glide.util.SystemUtil;
import com.quavonia.mid.probe.util.PowershellProcessRunner;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PowerShellScriptExecutor {
    private static final CredentialType[] ACCEPTED_CREDENTIAL_TYPES = {CredentialType.WINDOWS};
    private static final String MID_SERVER_IS_NOT_WINDOWS_UNABLE_TO_RUN_POWERSHELL = "MID Server isn't Windows, unable to run PowerShell";
    /**
     * Shared by every runScript call and returned by execute, which sets its start and end times.
     */
    private PowerShellExecutionContext fExecutionContext;
    private PowerShellConfigParameters fPSConfig;
    private PowerShellCommandBuilder fCommandBuilder;

    public PowerShellScriptExecutor(Map<String, String> parameters) {
        // An argument that already is a PowerShellConfigParameters is used as is rather than
        // wrapped again.
        fPSConfig = (parameters instanceof PowerShellConfigParameters) ? (PowerShellConfigParameters) parameters : new PowerShellConfigParameters(parameters);
        fExecutionContext = new PowerShellExecutionContext(fPSConfig);
        fCommandBuilder = new PowerShellCommandBuilder(fPSConfig);

    }

    /**
     * Runs the configured scripts and collects their results.
     * 
     * @return the execution context holding the collected results and errors
     */
    public PowerShellExecutionContext execute(boolean useCredentialFromConfig) {
        int status;
        fExecutionContext.setStartTime(Instant.now().toEpochMilli());

        if (SystemUtil.isWindows()) {

            // Decided before the scripts are built, because processContent strips -credential
            // $cred from inline scripts when this is false.
            boolean useCredential = useCredentials();

            // try-with-resources closes ScriptFiles on every exit, including the early return and
            // exceptions, so temporary script files are always deleted.
            try (ScriptFiles<File, Boolean> scriptFiles = getScriptsToRun(fPSConfig.getScriptFileExtension(),
                            useCredential)) {
                if (scriptFiles.isEmpty()) {
                    PowerShellUtils.writeLogError("Unable to find scripts to run");
                    return fExecutionContext;
                }

                for (Map.Entry<File, Boolean> entry : scriptFiles.entrySet()) {

                    File scriptFile = entry.getKey();
                    status = 0;
                    // Only the single configured credential is used here, or none when it is null;
                    // no other credentials and no service-account fallback are tried.
                    if (useCredentialFromConfig) {

                        Credential credential = PowerShellUtils.getCredential(fPSConfig);
                        if (credential == null) {
                            PowerShellUtils.writeLogInfo(true,
                                            "No valid credential found, running script without credential");
                        }
                        status = runScript(scriptFile, credential);
                    }

                    else {

                        // Without credentials the script runs under the MID service account.
                        status = useCredential ? tryOverAvailableCredentials(scriptFile) : runScript(scriptFile);
                    }

                    if (status != IPowerShellConstants.SUCCESS) {
                        // Statuses 1 and 3 are the ones runScript also records as authentication
                        // failures.
                        PowerShellUtils
                                        .writeLogError("Failed while executing " + scriptFile.getName()
                                                        + ((status == IPowerShellConstants.ACCESS_DENIED || status == IPowerShellConstants.ACCESS_DENIED_NOCRED) ? " (Access denied)" : ""));
                    }

                    else {
                        PowerShellUtils.writeLogInfo(true, "Successfully executed " + scriptFile.getName());
                    }

                }
            }

            catch (Exception e) {
                // Any exception, such as a missing MID script file, stops the remaining scripts,
                // and its message is both logged and stored as an execution error.
                PowerShellUtils.writeLogError(e.getLocalizedMessage());
                fExecutionContext.collectExecutionError(e.getLocalizedMessage(), Instant.now().toEpochMilli());
            }
        }

        else {
            fExecutionContext.collectExecutionError(MID_SERVER_IS_NOT_WINDOWS_UNABLE_TO_RUN_POWERSHELL,
                            Instant.now().toEpochMilli());

        }

        fExecutionContext.setEndTime(Instant.now().toEpochMilli());
        return fExecutionContext;
    }

    private int tryOverAvailableCredentials(File file) throws Exception {
        List<String> triedCredentials = new ArrayList<>();

        ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();

        String affinityCredentialId = fPSConfig.getCredentialID();
        String credentialTag = fPSConfig.getCredentialTag();

        Credential credential;

        credential = null;

        // Starting at 1 sends an empty credential list straight to the service-account fallback
        // below.
        int status = IPowerShellConstants.ACCESS_DENIED;
        ICredentialsIterator credIterator = provider.iterator(ACCEPTED_CREDENTIAL_TYPES, fPSConfig.getTargetHost(),
                        affinityCredentialId, credentialTag);

        while (credIterator.hasNext()) {
            // The check sits at the top of the loop, so worked() is still reported for a successful
            // credential before the loop stops on 0 or 4.
            if (status == IPowerShellConstants.ERROR_FROM_SCRIPT || status == IPowerShellConstants.SUCCESS)
                break;

            credential = credIterator.next();
            // tried credentials not used for any logic, purely just to show in logging
            // what credential username has been tried to run.
            triedCredentials.add(credential.getUsername());

            status = runScript(file, credential);

            if (status == IPowerShellConstants.SUCCESS)
                PowerShellUtils.writeLogInfo(fPSConfig.getCommonDebugSetting(),
                                "Username " + credential.getUsername() + " worked!");

            // Called only after a successful attempt.
            if (status == IPowerShellConstants.SUCCESS)
                credIterator.worked(fPSConfig.getProbe());
        }

        // Authentication failed with every credential: fall back to the MID service user if allowed.
        if (status == IPowerShellConstants.ACCESS_DENIED) {
            // Only a final status of 1 reaches this fallback; 3, 4 or any other failure is
            // returned unchanged.
            if (!triedCredentials.isEmpty())
                PowerShellUtils.writeLogInfo(true,
                                "Authentication failure(s) with available Windows credentials from the " + "instance."
                                                + " Credentials tried: " + String.join(",", triedCredentials));

            if (fPSConfig.useLocalMIDServiceUser()) {
                PowerShellUtils.writeLogInfo(true,
                                "Windows credentials all failed... Attempting to use the local MID server service credential.");

                // The copy without -credential $cred is run with no credential, but the original
                // file is recorded. finally deletes the copy even when the run throws.
                File newTempFile = removeCredentialReferences(file);
                try {
                    status = runScript(newTempFile, file);
                } finally {
                    deleteTempFile(newTempFile);
                }
            }
        }

        return status;
    }

    private int runScript(File file, Credential credential) throws Exception {
        return runScript(file, credential, file);
    }

    /**
     * A null credential yields an empty user name and password, so the process runs as the MID
     * service account.
     */
    private int runScript(File file) throws Exception {
        return runScript(file, null, file);
    }

    /**
     * Runs file without a credential but records the result against originalFile, for a rewritten
     * temporary copy.
     */
    private int runScript(File file, File originalFile) throws Exception {
        return runScript(file, null, originalFile);
    }

    /**
     * Builds the command line for file, runs it and waits for its status. It records the command,
     * environment, encrypted variable list, runner, timing and status against originalFile. Status
     * 1 or 3 adds an authentication error naming the user, or the MID service credential when
     * there is none.
     */
    private int runScript(File file, Credential credential, File originalFile) throws Exception {
        int status;
        ProcessRunner processRunner = new PowershellProcessRunner();
        processRunner.setDebug(fPSConfig.getDebugSetting());

        PowerShellGenericParameters psGenericParameters = new PowerShellGenericParameters(fPSConfig);
        final String userName = (credential == null) ? "" : credential.getUsername();
        final String password = (credential == null) ? "" : credential.getPassword();
        String command = fCommandBuilder.build(file, userName, password,
                        psGenericParameters.getCommandLineParameters());
        List<String> envVars = psGenericParameters.getEnvVars(credential);

        String encryptedVars = String.join(",", psGenericParameters.getEncryptedVars());
        // The encrypted variable list also reaches the process as one comma-separated entry, so a
        // and b give SNCEncryptedVars=a,b.
        envVars.add("SNCEncryptedVars=" + encryptedVars);

        String[] envVarArray = envVars.toArray(new String[envVars.size()]);
        processRunner.addEnvironmentVariable(envVarArray);

        PowerShellUtils.writeLogInfo(fPSConfig.getCommonDebugSetting(), "Executing command: " + command);
        PowerShellUtils.writeLogInfo(fPSConfig.getCommonDebugSetting(),
                        "With credential: " + ((credential == null) ? "MID service account" : userName));

        // The timing covers only the process run, not command building.
        long startTime = Instant.now().toEpochMilli();
        status = processRunner.runCommand(command);
        long endTime = Instant.now().toEpochMilli();
        String authError = "";
        if (status == IPowerShellConstants.ACCESS_DENIED_NOCRED || status == IPowerShellConstants.ACCESS_DENIED) {

            if (credential == null)
                authError = "Authentication failure with the local MID server service credential";
            else
                authError = "Authentication failure with the user " + userName;
        }
        PowerShellUtils.writeLogInfo(fPSConfig.getCommonDebugSetting(),
                        "Execution status: " + ((status == IPowerShellConstants.SUCCESS) ? "success" : "failed"));
        fExecutionContext.collectExecutionResult(originalFile, file, credential, fPSConfig.getCredentialID(), command,
                        envVars, psGenericParameters.getEncryptedVars(), processRunner, authError, status, startTime,
                        endTime);
        return status;
    }

    /**
     * Get list of File and its status (true = temp file). The caller is expected to
     * close the returned map, which deletes the temporary files.
     */
    private ScriptFiles<File, Boolean> getScriptsToRun(String fileExtension, boolean useCredentials) throws Exception {
        final ScriptFiles<File, Boolean> scriptFiles = new ScriptFiles<>();
        int extLength;
        String psScript;

        // A null type is treated as run_on_mid, for which configureRemotingdScript leaves inline
        // scripts unwrapped.
        String remotingType = fPSConfig.getRemotingType() == null ? "run_on_mid" : fPSConfig.getRemotingType();
        if (fileExtension != null) {
            extLength = fileExtension.length();

            for (String key : fPSConfig.keySet()) {
                String content = fPSConfig.get(key);

                // Case-insensitive suffix test, so with .ps1 the key Main.PS1 matches. A key
                // shorter than the extension gives a negative offset, for which regionMatches
                // returns false.
                if (key.regionMatches(true, key.length() - extLength, fileExtension, 0, extLength)) {
                    psScript = processContent(content, useCredentials);
                    String fullScript = PowerShellScriptBuilder.configureRemotingdScript(fPSConfig, remotingType,
                                    psScript);
                    File file = createTempFile(key, fullScript, fileExtension);
                    // Flagged true so that close() deletes this generated file.
                    scriptFiles.put(file, true);
                }
            }
        }
        // Fall back to the MID script file only when no inline scripts were found
        if (scriptFiles.isEmpty()) {
            String midScriptFile = fPSConfig.getMIDScriptFile();
            if (midScriptFile != null) {
                File file = new File(midScriptFile);

                if (!file.exists()) {
                    throw new Exception("The MID script file '" + midScriptFile + "' doesn't exist");
                }

                // A local MID script file is run in place and flagged false, so close() never
                // deletes it. For remoting, a wrapper that names the file by absolute path goes
                // into a temporary file instead.
                if (remotingType.equals("run_on_mid"))
                    scriptFiles.put(file, false);
                else {
                    String sessionScript = PowerShellScriptBuilder.buildRemoteSessionScript(fPSConfig, remotingType,
                                    file);

                    // createTempFile cuts the extension's length off this name, so with .ps1 the
                    // base becomes implicitCmd or explicitCmd.
                    String fileName = "implicit_remoting".equals(remotingType) ? "implicitCmd.ps1" : "explicitCmd.ps1";
                    File tempFile = createTempFile(fileName, sessionScript, fileExtension);
                    scriptFiles.put(tempFile, true);
                }
            }
        }
        return scriptFiles;
    }

    private String processContent(String content, boolean useCredentials) {
        String updatedContent = content;

        for (String key : fPSConfig.keySet()) {
            // Each ${key} placeholder is replaced with that configuration value, so ${host}
            // becomes the value stored under host; keys are visited in keySet order.
            updatedContent = StringUtils.replace(updatedContent, "${" + key + "}", fPSConfig.get(key));
        }

        return (!useCredentials && updatedContent != null) ? removeCredentialReferences(updatedContent)
                        : updatedContent;
    }

    /**
     * Method to remove -credential $cred references from the script contents.
     */
    protected String removeCredentialReferences(String content) {
        // The match is case-sensitive and needs whitespace between -credential and $cred. Every
        // occurrence is removed, and null is returned as null.
        return (content != null) ? content.replaceAll("-credential\\s+\\$cred", StringUtils.EMPTY) : content;
    }

    /**
     * Method to remove -credential $cred references from the script file,
     * writing the result to a new temporary file.
     */
    private File removeCredentialReferences(File file) throws Exception {
        // The stripped text goes to a new temporary file, which the caller must delete.
        String content = FileUtil.readCharacterFile(file.getAbsolutePath());

        return PowerShellUtils.createTempFile(file.getName(), removeCredentialReferences(content),
                        fPSConfig.getScriptFileExtension());
    }

    /**
     * Method to check if we should allow the use of windows credentials
     * 
     */
    protected boolean useCredentials() {
        // Credentials are skipped when the MID service account is requested or the
        // Windows-credential property is off, and for a localhost target unless a runbook is the
        // caller.
        if (fPSConfig.useMIDServiceAccount() || !fPSConfig.getPropertyUseWindowsCredential()) {
            PowerShellUtils.writeLogInfo(true, "Skipping windows credentials based on the mid parameter setting");
            return false;
        }
        else if (PowerShellUtils.isLocalhost(fPSConfig.getTargetHost()) && !fPSConfig.getUsedByRunbook()) {
            PowerShellUtils.writeLogInfo(true, "Skipping windows credentials when running on localhost");
            return false;
        }
        return true;
    }

    private void deleteTempFile(File file) {
        // A failed delete is only logged, so cleanup never throws.
        if (!PowerShellUtils.deleteTempFile(file)) {
            PowerShellUtils.writeLogInfo(fPSConfig.getCommonDebugSetting(),
                            "Unable to delete the temporary script file " + file.getAbsolutePath());
        }
    }

    private File createTempFile(String key, String data, String fileExtension) throws Exception {
        // Assumes key ends with fileExtension and drops that many characters, so Main.ps1 with
        // .ps1 gives Main.
        String fileName = key.substring(0, (key.length() - fileExtension.length()));

        return PowerShellUtils.createTempFile(fileName, data, fileExtension);
    }

    // Class extends LinkedHashMap class to hold collection of objects and implements
    // AutoCloseable interface To clean temporary files.
    class ScriptFiles<K, V> extends LinkedHashMap<K, V> implements AutoCloseable {
        private static final long serialVersionUID = 1L;

        /**
         * Deletes only entries whose value is true, so a MID script file run in place is left
         * alone. It calls the enclosing executor's deleteTempFile, which is why the class is not
         * static.
         */
        @Override
        public void close() {
            this.entrySet().forEach(entry -> {
                Boolean value = (Boolean) entry.getValue();

                if (value) {
                    deleteTempFile((File) entry.getKey());
                }
            });
        }
    }
}
