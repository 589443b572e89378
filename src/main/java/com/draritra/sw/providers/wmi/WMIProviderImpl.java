/*
 * Runs discovery operations against one remote Windows host, either through a PowerShell adapter
 * or by posting XML requests over HTTP to configured collector processes. Queries, commands, file
 * reads and puts, registry reads and enumerations try PowerShell first when it is enabled, then
 * the collector. Most collector operations loop over getCredentialsToTry: an access-denied
 * errorMessage moves on to the next credential, other failures throw, and success is kept in
 * successCred so it is tried first next time. send wraps singleSend with start-up checks and
 * connect retries. The parse methods read status and errorMessage from the response root, and
 * later steps read the shared errorMessage, timeout, windowsUser and windowsDomain fields.
 */
package com.draritra.sw.providers.wmi;

import com.glide.collections.StringList;
import com.glide.collections.StringMap;
import com.glide.collections.StringSet;
import com.glide.util.Base64;
import com.glide.util.CommandRunner;
import com.glide.util.CsvUtil;
import com.glide.util.IOUtils;
import com.glide.util.NullUtil;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.glide.util.ThreadUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.Powershell;
import com.quavonia.mid.probe.ScriptRunner;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.LocalPowerShellSession;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.mid.toolkit.api.ScriptResult;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.commands.CommandResultTableImpl;
import com.draritra.sw.commands.ObjectReferenceImpl;
import com.draritra.sw.commands.wmi.WmiDateTimeConverter;
import com.draritra.sw.context.support.net.IPUtils;
import com.draritra.sw.context.support.proc.LocalCommandRunner;
import com.draritra.sw.dto.CiDtoConstants;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.exception.AuthenticationFailureException;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ConnectionFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.DiscoveryProviderImpl;
import com.draritra.sw.providers.MidFileSearch;
import com.draritra.sw.providers.RegexCommandValidationHelper;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.WmiErrorAnalyzerManager;
import com.draritra.sw.providers.WmiHttpResponse;
import com.draritra.sw.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance keeps a random connection id (uuidStr) that goes on every request and on
 * terminateConnection. It also keeps mutable per-call state, so one instance stands for one target
 * host and its credential history.
 */
public class WMIProviderImpl extends DiscoveryProviderImpl implements WMIProvider {

    /**
     * Configuration key for the largest DLL list that extractUrls accepts. When the key is absent
     * or not an integer, the limit stays at 20.
     */
    private static final String SA_MID_EXTRACT_URLS_MAX_DLL = "sa.mid.extract_urls_max_dll";

    /**
     * Address of one collector process. initWmiCollector builds the list from the comma-separated
     * WMI_PROCESS_HOST and WMI_PROCESS_PORT values, and index 0 is the collector that most
     * requests go to.
     */
    public class WMICollector {
        public String host;
        public int port;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * Opens a local PowerShell session for the given host, moves into the WSMan client settings
     * and sets TrustedHosts to "*". Each step is wrapped in a PowerShell try/catch with
     * SilentlyContinue, and any Java exception is only logged. Try-with-resources closes the
     * session, and the method returns "completed" whatever happened, so callers cannot tell
     * success from failure by the return value.
     */
    static public String setupWsmanDefinition(String host) {
        try (APowershellSession midSession = new LocalPowerShellSession(host);) {
            midSession.execute(new GenericCommand("try{cd WSman:\\localhost\\Client -ErrorAction SilentlyContinue}catch{}"));
            midSession.execute(new GenericCommand("try{Set-Item .\\TrustedHosts \u2013Value \"*\" -Force -ErrorAction SilentlyContinue}catch{}"));
        } catch (Exception e) {
            logger.debugex("Failed to bring WMI Query data using powershell, fallback to WMI collector... Exception: " + e);
        }
        return "completed";
    }

    /**
     * All configuration is read here, so the setters below only override values after
     * construction.
     */
    public WMIProviderImpl() {
        initParams();
    }

    /**
     * Only the flag changes; port and fWinRmProtocol keep the values initParams derived from the
     * configured WinRM port.
     */
    public void setIsWinRm(boolean param) {
        fIsWinRM = param;
    }

    /**
     * Stores the port used in the winrmConnectionString built by buildRequestXml. The target port
     * field and the https choice made in initParams are not recomputed.
     */
    public void setWinRmPort(String port) {
        fWinRmPort = port;
    }

    /**
     * Runs a WQL query and returns the rows as a table. PowerShell gets the first try: a non-null
     * result is returned, a null result returns null when fPowershellFallback is off, and an
     * exception falls through to the collector loop. Each collector attempt sends an executeQuery
     * action to collector 0, and an access-denied errorMessage moves on to the next credential.
     */
    @Override
    public CommandResultTable executeQuery(String ns, String query) {
        logger.debugex("Executing WMI query on host " + host + " query: " + query);

        // Checked before any PowerShell or collector work, so a missing host fails at once with a
        // configuration error rather than a command failure.
        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        // The collector and the adapter receive namespaces with a leading backslash: "root\cimv2"
        // becomes "\root\cimv2". Null or empty namespaces pass through unchanged.
        if (!StringUtil.nil(ns) && !ns.startsWith("\\")) {
            ns = "\\" + ns;
        }

        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
            try {
                WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter( this, timeout);
                CommandResultTable queryResult = adpter.executeQueryAndParseResult(ns, query);
                if (queryResult != null)
                    return queryResult;
                // With fallback disabled, a null PowerShell result goes back to the caller as null
                // instead of being retried through the collector, so callers of executeQuery must
                // accept a null table.
                if (!fPowershellFallback)
                    return null;
            } catch (Exception e) {
                logger.debugex("Failed to bring WMI Query data using powershell, fallback to WMI collector... Exception: " + e);
            }
        }

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", query);
            actionAttributes.put("namespace", ns);
            // Only namespaces for which namespaceManager reports a level get the
            // authenticationLevel attribute; a null level leaves the attribute off the request.
            String authLevel = getAuthLevel(ns);
            if (authLevel != null) {
                actionAttributes.put("authenticationLevel", authLevel);
            }
            String request = buildRequestXml("executeQuery", actionAttributes, cred, null, null, false);
            // Sent to collector index 0 with terminate-on-timeout, so a timeout ends the
            // connection and surfaces as a ConnectionFailureException instead of moving on to the
            // next credential.
            String response = send(request, true, 0);
            CommandResultTable output = parseTableResponse(response);
            // A null table covers both a missing response and a non-success status. parseStatus
            // has already copied the collector's errorMessage, which decides between skipping to
            // the next credential and failing at once.
            if (output == null) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

                logger.debugex("WMI query on host " + host +" failed.  query: " + query +
                        " error: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_QUERY_FAILED, host, query, errorMessage);
            }

            // Remembering the working credential makes getCredentialsToTry put it first, and
            // getObjectMethods requires it.
            successCred = cred;
            logger.debugex("Query result: " + output.toString());
            logger.debug(output.toString());
            return output;
        }

        // Reached only after every credential was skipped for access denied. The permission
        // problem is recorded first, and then whatever the error analyzer returns for the
        // authentication failure is thrown.
        logger.debugex("WMI query on host " + host + " authentication failure.  query: " + query
                + " error: " + errorMessage);
        addPermissionProblem(query, errorMessage);
        throw fErrorAnalyzer.analyze(new AuthenticationFailureException(ExceptionCode.WMI_AUTHENTICATION_FAILED, host, errorMessage), this);
    }

    /**
     * Same path as executeCommand, but asyncCommand is "true" in the request and the caller
     * chooses whether credentials are appended and user rights are verified.
     */
    @Override
    public String executeCommandNoWait(String command, boolean appendCredentials, boolean verifyUserRights) {
        return executeCommand(command, appendCredentials, true, verifyUserRights);
    }

    /**
     * Plain form: no credentials appended, synchronous, and no user-rights check.
     */
    @Override
    public String executeCommand(String command) {
        return executeCommand(command, false);
    }

    @Override
    public String executeCommand(String command, boolean appendCredentials) {
        return executeCommand(command, appendCredentials, false, false);
    }

    /**
     * Public access to the inherited masking that is applied to command text in logs and
     * exceptions.
     */
    public String hideCommandStrings(String message) {
        return hideStrings(message);
    }

    /**
     * Runs a shell command on the host. Any PowerShell result, even null, is returned directly.
     * Only an exception falls through, after terminate() closes the PowerShell session and, if a
     * connection is active, sends terminateConnection. The collector path trims the credential
     * list and sets the English UI language once if configured. It then tries each credential,
     * skipping on access denied, on denial detected in the output, or on a known failure message.
     */
    private String executeCommand(String command, boolean appendCredentials, Boolean async, Boolean verifyUserRights) {
    	logger.debugex("Executing WMI command on host " + host + " command: " + hideStrings(command));
        String output = null;

        if (host == null || host.isEmpty()) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

       
        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
            try {
                WMIProviderPowerShellAdapter wmiProviderAdapter = new WMIProviderPowerShellAdapter(this, timeout);
                
                output = wmiProviderAdapter.executePowershellCommand(command);
                return output;
            } catch (Exception e) {
            	logger.debugex("Failed to execute command on host: " + host + " command: "  + hideStrings(command) + " with powershell, terminate the session.. " + e);
            	terminate();
            }

        }
        
        // A fresh list is built on each call, so fixCredentials can remove entries without
        // affecting later calls.
        List<Credential> credToTry = getCredentialsToTry();

        fixCredentials(command, credToTry);

        // Must run before the loop. It calls executeCommand itself, and that nested call does not
        // recurse endlessly because isEnglishSet is already true by then.
        addMuiSupport();

        for (Credential cred : credToTry) {
            output = null;

            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", command);
            actionAttributes.put("verifyUserRights", verifyUserRights.toString());
            actionAttributes.put("asyncCommand", async.toString());
            String request = buildRequestXml("executeCommand", actionAttributes, cred, null, null, appendCredentials);
            String response = send(request, true, 0);
            // Command output comes back in the fileContent attribute, the same shape as getFile,
            // so the same parser is reused.
            output = parseGetFileResponse(response);

            if (output == null) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

                logger.debugex("WMI command execution on host " + host + " failed.  command: " +
                        hideStrings(command) + " error: " + hideStrings(errorMessage));
                addPermissionProblemIfNeeded(command, errorMessage, errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_COMMAND_FAILED, host, hideStrings(command), hideStrings(errorMessage));
            }

            // checkAccessDenied returns false when the output looks denied (isHttpAccessDenied
            // negates it the same way). Either that or a known failure string makes this
            // credential count as failed, and the loop moves on.
            if (!RegexCommandValidationHelper.checkAccessDenied(command, output) || isCommandFailure(command, output)) {
                continue;
            }

            successCred = cred;
            addPermissionProblemIfNeeded(command, output, errorMessage);
            logger.debugex(hideStrings(logger.buildCommandResultMessage(output)));
            // When the inherited setting is on, the returned output is masked as well as the log.
            if (isHidePasswordsInCommandResponse()) {
                return hideStrings(output);
            }
            return output;
        }

        // Reached when every credential was skipped; output and errorMessage still hold the values
        // from the last attempt.
        logger.debugex("WMI command execution on host " + host + " failed.  command: " +
                hideStrings(command) + " error: " + hideStrings(errorMessage));
        // A literal, case-sensitive "Access is denied" check, narrower than ACCESS_DENIED_REGEX,
        // selects the authentication exception. Anything else goes through the error analyzer as a
        // command failure.
        if (errorMessage != null && errorMessage.contains("Access is denied")) {
            addPermissionProblem(command, errorMessage);
            throw new AuthenticationFailureException(ExceptionCode.WMI_AUTHENTICATION_FAILED, host, errorMessage);
        }

        addPermissionProblemIfNeeded(command, output, errorMessage);
        throw fErrorAnalyzer.analyze(new CommandFailureException(ExceptionCode.WMI_COMMAND_FAILED, host, hideStrings(command), hideStrings(errorMessage)), this);
    }

    /**
     * Runs at most once per instance and only when the MUI option is configured. isEnglishSet is
     * set before the attempt, so a failed switch is not retried.
     */
    private void addMuiSupport() {
        if (!isEnglishSet && WMI_MUI_ACTIVE) {
            isEnglishSet = true;

            if (!setHostToEnglishLocale()) {
              logger.debug("Could not change host's UI language to ENGLISH, continuing execution with existing configuration");
            }
        }
    }

    /**
     * Returns true when the host's preferred UI language is, or becomes, "en-US". Otherwise it
     * copies mui.reg to the host with putFile, imports it silently with regedit /S, and reads the
     * language again to confirm. A missing registry value or any CategorizedException gives false;
     * other exceptions propagate.
     */
    private boolean setHostToEnglishLocale() {
        try {
            String currentLanguage = getCurrentLanguageOnHost();

            if (StringUtil.nil(currentLanguage)) {
                logger.debug("MUI Registry key does not exist on target machine");
                return false;
            }

            if ("en-US".equals(currentLanguage)) {
                return true;
            }

            String regFile = putFile("mui.reg", null);

            executeCommand("regedit /S " + regFile);
            currentLanguage = getCurrentLanguageOnHost();

            if (!"en-US".equals(currentLanguage)) {
                return false;
            }

            return true;
        } catch (CategorizedException e) {
            logger.debug(e.getMessage());
            return false;
        }
    }

    /**
     * WMI_MUI_ACTIVE is cleared around the reg query so the nested executeCommand skips
     * addMuiSupport. The finally block restores it even if the command throws.
     */
    private String getCurrentLanguageOnHost() {
        boolean prevMuiState = WMI_MUI_ACTIVE;
        WMI_MUI_ACTIVE = false;
        String prefLangStr = null;

        try {
            prefLangStr = executeCommand("reg query \"HKCU\\Control Panel\\Desktop\" /v PreferredUILanguages | findstr PreferredUILanguages");
        } catch (Exception e) {
            logger.debug("Failed to get current UI language. " + e.getMessage());
        } finally {
            WMI_MUI_ACTIVE = prevMuiState;
        }

        if (StringUtil.nil(prefLangStr)) {
            return null;
        }

        // The reply is expected as name, type and data on one line. For example
        // "PreferredUILanguages REG_MULTI_SZ en-US" splits into three tokens and yields "en-US";
        // any other token count gives null.
        String[] parts = prefLangStr.trim().split("\\s+");

        if (parts == null || parts.length != 3) {
            logger.debug("Failed to parse reg query result:  " + prefLangStr);
            return null;
        }

        return parts[2];
    }

    /**
     * When output or command is empty, a permission problem is recorded only if errorMessage
     * matches the access-denied pattern. Otherwise one is recorded when the command's validation
     * regex fails, the output looks denied, a known failure message appears, or errorMessage
     * matches the pattern.
     */
    private void addPermissionProblemIfNeeded(String command, String output, String errorMessage) {
        if (StringUtil.nil(output) || StringUtil.nil(command)) {
            if (!StringUtil.nil(errorMessage)) {
                if (isAccessDenied(errorMessage)) {
                    addPermissionProblem(command, output);
                }
            }
            return;
        }

        if (!RegexCommandValidationHelper.validate(command, output) ||
            !RegexCommandValidationHelper.checkAccessDenied(command, output) ||
            isCommandFailure(command, output) ||
            isAccessDenied(errorMessage)) {
            addPermissionProblem(command, output);
        }
    }

    /**
     * For rctrlx commands launched with a "32\" or "64\" prefix, drops the last credential when
     * its user name is empty. That entry is one of the empty local credentials getCredentialsToTry
     * appends per collector. Only one entry is removed, so with two collectors one empty
     * credential remains.
     */
    private void fixCredentials(String command, List<Credential> credToTry) {
        if ((command.startsWith("32\\rctrlx ") || command.startsWith("64\\rctrlx")) &&
                credToTry != null &&
                credToTry.size() > 0 &&
                StringUtil.nil(credToTry.get(credToTry.size() - 1).getUsername())) {
            credToTry.remove(credToTry.size() - 1);
        }
    }

    /**
     * Returns a file's text, trying these in order: PowerShell for non-binary paths; a local type
     * on the collector machine for UNC paths; a remote type through executeCommand for non-binary
     * UNC paths; the collector's getFile action for each credential; and PowerShell once more
     * before failing.
     */
    @Override
    public String getFile(String filePath, CommandImplementations[] commandImplementations) {
    	logger.debugex("Getting file from Windows host " + host + " filePath: " + filePath);
        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
            String output = getFileUsingPowershell(filePath);
            if (output != null)
                return output;
        }

        // Applies only to UNC paths, only when the shared-drive option is on, and only when the
        // path has no quote or line break that could end the quoted argument. A non-zero exit code
        // falls through to the remote attempts.
        if (filePath.startsWith("\\\\") && getFileOnSharedDriveFromCollector && isQuotableLocalPath(filePath)) {
            LocalCommandRunner lcr = new LocalCommandRunner();
            String typeCommand = "type \"" + filePath + "\"";
            logger.debug("Executing command locally: " + typeCommand);
            lcr.executeCommand(typeCommand);
            logger.debug("Command exit code: " + lcr.getExitCode() + ". command result: " + lcr.getStdout() + ". stderr: " + lcr.getStderr());
            if (lcr.getExitCode() == 0) {
                return lcr.getStdout();
            }
        }

        // Non-binary UNC paths stop here: either the type output is returned or a failure is
        // thrown. Binary UNC paths go on to the collector's getFile action.
        if (filePath.startsWith("\\\\") && !isBinaryFile(filePath)) {
            String fileContent = executeCommand("type \"" + filePath + "\"");
            // Empty output, or text containing these error phrases, counts as failure.
            // errorMessage is replaced with the output plus a delegation hint before the exception
            // is thrown.
            if (StringUtil.nil(fileContent) ||
                    (StringUtil.notNil(fileContent) &&
							(fileContent.contains("cannot find the file specified") ||
                            fileContent.contains("Access is denied")
                            ))) {

		    errorMessage = fileContent + ". May need to allow delegation on target host.";
		    addPermissionProblem("Get file '" + filePath + "' failed. Response: " + errorMessage);
                    logger.debugex("Getting file from Windows host " + host + ":" + port +
                        " failed.  filePath: " + filePath + " error: " + errorMessage);

                    throw new CommandFailureException(ExceptionCode.WMI_GET_FILE_FAILED, host, filePath, errorMessage);
                    }
            return fileContent;
        }

        // Implementations are joined with commas; for example [A, B, C] gives "A,B,C". Null or
        // empty input leaves the attribute empty.
        String commandImplStr = "";
        if (commandImplementations != null && commandImplementations.length > 0) {
            commandImplStr = commandImplementations[0].toString();
            for (int i = 1; i < commandImplementations.length; i++) {
                commandImplStr += "," +  commandImplementations[i];
            }
        }

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", filePath);
            actionAttributes.put("commandImplementations", commandImplStr);
            String request = buildRequestXml("getFile", actionAttributes, cred, null, null, false);
            // File transfers get 180000 ms for the HTTP read. The request XML was built before
            // this change, so its timeout attribute still carries the normal value in seconds. The
            // previous value is put back after send returns.
            int saveTimeout = timeout;
            timeout = 180 * 1000;
            String response = send(request, true, 0);
            timeout = saveTimeout;

            if (response == null) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }
                logger.debugex("Getting file from Windows host " + host + ":" + port +
                               " failed.  filePath: " + filePath + " error: " + errorMessage);
		addPermissionProblem("Get file '" + filePath + "' failed. Response: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_GET_FILE_FAILED, host, filePath, errorMessage);
            }

            // A non-success status or a missing fileContent attribute both give null, which ends
            // the call with an exception rather than a retry with another credential.
            String ret = parseGetFileResponse(response);

            if (ret == null) {
                logger.debugex("Getting file from Windows host " + host + ":" + port +
                               " failed.  filePath: " + filePath + " error: " + errorMessage);
                if (errorMessage != null && errorMessage.contains(" 1326")) {
                }
                addPermissionProblem("Get file '" + filePath + "' failed. Response: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_GET_FILE_FAILED, host, filePath, errorMessage);
            }
            successCred = cred;
            logger.debug("Get File Response: " + ret);
            return ret;
        }

        // Reached only when every credential was skipped for access denied. The PowerShell read is
        // tried again here, subject to fUsePowershell and the binary-file check.
        String output = getFileUsingPowershell(filePath);
        if (output != null)
        	return output;

        addPermissionProblem("Get file '" + filePath + "' failed. Response: " + errorMessage);
        throw new CommandFailureException(ExceptionCode.WMI_QUERY_FAILED, host, filePath, errorMessage);
    }

    /**
     * Returns the path, size, last-modified time in epoch milliseconds and owner of one file,
     * keyed by the tracked-file constant names. Any exception, including a missing field in a row,
     * is logged and ends collection early, so the map may be partial. An empty map means the file
     * was not found or nothing could be read.
     */
    @Override
    public StringMap getFileInfo( String filePath ) {
    	StringMap result = new StringMap();

    	logger.debugex("Getting file info from Windows host " + host + " filePath: " + filePath);
    	String formattedPath = filePath.replace('/','\\');
    	// Slashes become backslashes, and the CIM_DataFile WQL literal needs them doubled:
    	// "C:/a/b.txt" becomes "C:\a\b.txt", and "C:\\a\\b.txt" inside the query. The owner query
    	// below uses the single-backslash form.
    	try{
        // Get file name, size and last modified time
        CommandResultTable crt = executeQuery("Select * from CIM_DataFile where name='" + formattedPath.replace("\\","\\\\") + "'");
        if (crt != null && !crt.isEmpty()) {
            ObjectReference ref = crt.get(0);

            String fn = ref.getFieldValue("Name").toString();
            if (StringUtil.notNil(fn)) {
                result.put(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName(), fn);
            }

            String fSize = ref.getFieldValue("FileSize").toString();
            if (StringUtil.notNil(fSize)) {
                result.put(CiDtoConstants.TRACKED_FILE_SIZE.getName(), fSize);
            }

            // LastModified arrives as WMI datetime text and is converted to epoch milliseconds. A
            // value the converter rejects is logged and left out, and the owner lookup still runs.
            String fLastMod = ref.getFieldValue("LastModified").toString();
            if (StringUtil.notNil(fLastMod)) {
                try {
                    result.put(CiDtoConstants.TRACKED_FILE_LMT.getName(), Long.toString(WmiDateTimeConverter.convertWMITimeToEpochMilli(fLastMod)));
                } catch (IllegalArgumentException e) {
                	logger.error("Failed to parse date/time " + fLastMod + e.getMessage());
                } catch (DateTimeParseException e) {
                	logger.error("Failed to parse date/time " + fLastMod + e.getMessage());
                }
            }

            // Get file owner
            crt = executeQuery("ASSOCIATORS OF {Win32_LogicalFileSecuritySetting='" + formattedPath + "'} " +
                    "WHERE AssocClass=Win32_LogicalFileOwner ResultRole=Owner");

            // The owner row from the Win32_LogicalFileOwner association is formatted as
            // DOMAIN\account, or as the bare account when ReferencedDomainName is empty.
            if (crt != null && !crt.isEmpty()) {
            	ref = crt.get(0);
                String fAccountName = ref.getFieldValue("AccountName").toString();
                String fRefDomainName = ref.getFieldValue("ReferencedDomainName").toString();
                if (StringUtil.notNil(fAccountName)) {
                    result.put(CiDtoConstants.TRACKED_FILE_OWNER.getName(), StringUtil.nil(fRefDomainName)? fAccountName:fRefDomainName + "\\" + fAccountName);
                }
            }
        }

        if (result.isEmpty()) {
        	logger.debug("file " + filePath + " does not exist");
        }
        }
        catch (Exception e){
        	logger.error("Exception in GetFileInfoWindowsCommand: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads a non-binary file with the PowerShell adapter's type command, or returns null when
     * PowerShell is off or the file is binary. A path that does not already start with a quote is
     * wrapped in quotes, and forward slashes become backslashes. Unlike the other entry points, it
     * does not consult WindowsPowerShellExecuterUtil.
     */
    private String getFileUsingPowershell(String filePath) {
		if (fUsePowershell && !isBinaryFile(filePath)) {
		    if(!filePath.startsWith("\"")){
			filePath = "\"" + filePath + "\"";
		    }
		    //convert path to backslashes required in powershell
		    filePath = filePath.replace("/", "\\");
		    WMIProviderPowerShellAdapter wmiProviderAdapter = new WMIProviderPowerShellAdapter(this, timeout);
		    return wmiProviderAdapter.executePowershellCommand("type \"" + filePath + "\"");
		}
		return null;
	}

	/**
	 * Closes an active PowerShell session first. Then, if the connection is ACTIVE and not already
	 * terminating, it sends terminateConnection for uuidStr to every collector. Those sends pass
	 * bTerminateOnTimeout as false, bInTerminate blocks re-entry, and any Throwable they raise is
	 * swallowed before the flag is cleared.
	 */
	@Override
    public void terminate() {
		if (fPowerShellHandler != null && fPowerShellHandler.isActive()) {
                    fPowerShellHandler.closeSession(timeout);
                }

    	if (!state.equals(states.ACTIVE)) {
            return;
        }

        if (bInTerminate) {
            return;
        }

        String request = "<request connectionId=\"" + uuidStr + "\"><action name=\"terminateConnection\"/></request>";
        bInTerminate = true;

        try {
            for (int i = 0; i < getWmiCollectorCount(); i++){
                send(request, false, i);
            }
        } catch (Throwable t) {
            bInTerminate = false;
        }

        bInTerminate = false;
    }

    /**
     * Delivers one request to a collector and returns the raw response text. Before the first send
     * in this JVM it checks the .NET version, and a failure throws. For a local collector it
     * starts the collector service if it is not yet marked started, and both results are cached in
     * static flags. Only ConnectException is retried: sendRetryCount plus one attempts with
     * fWaitBetweenRetry between them, so the defaults give three attempts with 3000 ms gaps.
     */
    private String send(String request, boolean bTerminateOnTimeout, int wmiCollectorIndex) {
        int numOfTrials = 0;

        if (!fIsDotNetOK) {
            WmiDotNetVersionChecker dotNetChecker = new WmiDotNetVersionChecker();
            fIsDotNetOK = dotNetChecker.checkDotNetVersion(MIN_DOT_NET_VERSION_REQUIRED);

            if (!fIsDotNetOK) {
                logger.debugex("Http request to WMI process running on host " + WMI_PROCESS_PROTOCOL + ":" +
                        WMI_PROCESS_HOST + ":" + WMI_PROCESS_PORT + " failed. " + dotNetChecker.getError());

                throw new ConfigurationException(ExceptionCode.HTTP_REQUEST_FAILED,
                        Config.get().getProperty(MIDConfigParameter.MID_NAME),
                        hidePassword(request) + " Reason: " + dotNetChecker.getError());
            }
        }

        // A failed start only sets errorMessage. The send is still attempted, and the retry logic
        // below reports the failure.
        if (!fIsWmiCollectorServiceStarted && isLocalWmiCollector(wmiCollectorIndex)) {
            WmiCollectorServiceStarter starter = new WmiCollectorServiceStarter();
            fIsWmiCollectorServiceStarted = starter.checkService(false);
            if (!fIsWmiCollectorServiceStarted) {
                errorMessage = starter.getError();
            }
        }

        while (numOfTrials < sendRetryCount + 1) {
            try {
                numOfTrials++;
                return singleSend(request, bTerminateOnTimeout, wmiCollectorIndex);
            } catch (ConnectException ce) {
                // After the last attempt, the collector service is restarted only if enough
                // minutes have passed since the previous restart. That time is a static timestamp
                // shared by all instances; the default of 10 minutes is 600000 ms. The thrown
                // error depends on whether the service now counts as started.
                if (numOfTrials == sendRetryCount + 1) {
                    logger.debugex("Http request to WMI process running on host " + WMI_PROCESS_PROTOCOL + ":" +
                            WMI_PROCESS_PORT + ":" +  WMI_PROCESS_PORT + " failed. " + ce.getMessage());

                    // A missing property gives "10"; a non-numeric value makes Long.valueOf throw
                    // NumberFormatException here.
                    String minTimeBetweenRestarts = StringUtil.nil(Config.get().getProperty("sa.min_time_wmi_collector_restart_min"))? "10":
                        Config.get().getProperty("sa.min_time_wmi_collector_restart_min");
                    long minTimeBetweenRestartMin = Long.valueOf(minTimeBetweenRestarts);
                    if (System.currentTimeMillis() - fLastCollectorRestartTime > minTimeBetweenRestartMin * 60 * 1000) {
                        WmiCollectorServiceStarter starter = new WmiCollectorServiceStarter();
                        fIsWmiCollectorServiceStarted = starter.checkService(true);
                        if (!fIsWmiCollectorServiceStarted) {
                            errorMessage = starter.getError();
                        }

                        fLastCollectorRestartTime = System.currentTimeMillis();
                    }

                    if (!fIsWmiCollectorServiceStarted)
                    	throw new ConfigurationException(ExceptionCode.UNABLE_TO_START_WMI_COLLECTOR, errorMessage);
                    else
                    	throw new ConfigurationException(ce, ExceptionCode.HTTP_REQUEST_FAILED, WMI_PROCESS_HOST, hidePassword(request));
                } else {
                    ThreadUtil.sleep(fWaitBetweenRetry);
                    logger.debugex("Http request to WMI process running on host " + WMI_PROCESS_PROTOCOL + ":" +
                            WMI_PROCESS_HOST + ":" + WMI_PROCESS_PORT + " failed. Will retry. " + ce.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * A collector counts as local for "localhost" or for an address IPUtils recognises as this
     * machine. Only local collectors get the service check in send.
     */
    @Override
    public boolean isLocalWmiCollector(int wmiCollectorIndex) {
        String host = getWmiCollector(wmiCollectorIndex).host;
        return "localhost".equals(host) || IPUtils.isLocalIp(host);
    }

    private String singleSend(String request, boolean bTerminateOnTimeout, int wmiCollectorIndex) throws ConnectException {
        // The read timeout adds fAdditionalWaitTime to the provider timeout, for example 60000 +
        // 30000 = 90000 ms. It doubles to 180000 ms while the connection is not yet ACTIVE. This
        // local variable shadows the field, so the request's own timeout attribute is unaffected.
        int timeout = this.timeout + fAdditionalWaitTime;

        if (!state.equals(states.ACTIVE)) {
            timeout *= 2;
        }

        // Marked ACTIVE before the request, so terminate() will attempt terminateConnection even
        // if this first exchange fails.
        state = states.ACTIVE;
        String host = getWmiCollector(wmiCollectorIndex).host;
        int port = getWmiCollector(wmiCollectorIndex).port;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            String uri = WMI_PROCESS_PROTOCOL + "://" + host + ":" + Integer.toString(port) + "/request";
            URL url = new URL(uri);

            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(timeout);
            urlConnection.setDoOutput(true);

            outputStream = urlConnection.getOutputStream();
            outputStream.write(request.getBytes("UTF-8"));
            inputStream = urlConnection.getInputStream();
            return readInputStreamWithTimeout(inputStream, timeout, maxBytesInResponse);
        } catch (Exception e) {
            // Exceptions are matched by exact class name, so subclasses fall to the last branch. A
            // read timeout with bTerminateOnTimeout ends the connection and becomes a
            // ConnectionFailureException. ConnectException or SocketException becomes a
            // ConnectException so that send retries. Everything else, including the read-limit
            // IOExceptions and timeouts without the flag, becomes a ConfigurationException.
            if (e.getClass().getName().equals("java.net.SocketTimeoutException") && bTerminateOnTimeout) {
                terminate();

                logger.debugex("Http request to WMI process running on host " + WMI_PROCESS_PROTOCOL + ":" +
                               WMI_PROCESS_HOST + ":" + WMI_PROCESS_PORT + " failed. " + e.getMessage() + ". Request: " + hidePassword(request));

                throw new ConnectionFailureException(e, ExceptionCode.WMI_TIMEOUT, host, "Request: " + hidePassword(request));
            } else if (e.getClass().getName().equals("java.net.ConnectException") || e.getClass().getName().equals("java.net.SocketException")) {
                throw new ConnectException(e.getMessage());
            } else {
                logger.debugex("Http request to WMI process running on host " + WMI_PROCESS_PROTOCOL + ":" +
                               WMI_PROCESS_HOST + ":" + WMI_PROCESS_PORT + " failed. " + e.getMessage());
            }
            throw new ConfigurationException(e, ExceptionCode.HTTP_REQUEST_FAILED,
                    Config.get().getProperty(MIDConfigParameter.MID_NAME),
                    hidePassword(request));
        } finally {
            // closeQuietly releases both streams on every path, including the error branches.
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Serialises one collector request as XML. The request element carries host, connectionId, the
     * thread id as context, and the timeout in whole seconds. One action element carries the
     * action name, every actionAttributes entry, the method, optional arguments and the WinRM
     * settings, and a credentials element is added when cred is non-null. It also leaves
     * windowsUser and windowsDomain set from cred, which later error messages read.
     */
    private String buildRequestXml(String actionStr, Map<String, String> actionAttributes,
                                   Credential cred, String method,
                                   List<WmiMethodArgument> arguments, boolean appendCredentials) throws CommandFailureException {

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder;

        try {
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new CommandFailureException(e, ExceptionCode.FAILED_TO_BUILD_XML_QUERY, host);
        }

        if (appendCredentials) {
            getWindowsDomainUsername(cred.getUsername());

            if (!StringUtil.nil(windowsDomain)) {
                actionAttributes.put("query", actionAttributes.get("query") + " " + windowsDomain + "\\" + windowsUser);
            } else if (cred.getUsername() != null) {
                actionAttributes.put("query", actionAttributes.get("query") + " " + windowsUser);
            }

            if (cred.getPassword() != null) {
                actionAttributes.put("query", actionAttributes.get("query") + " " + cred.getPassword());
            }
        }

        Document doc = domBuilder.newDocument();
        Element request = doc.createElement("request");
        doc.appendChild(request);
        request.setAttribute("host", host);
        request.setAttribute("connectionId", uuidStr);
        request.setAttribute("context", String.valueOf(Thread.currentThread().getId()));
        // The timeout is sent in whole seconds by integer division: 60000 ms gives "60" and 1500
        // ms gives "1".
        request.setAttribute("timeout", Integer.toString(timeout / 1000));

        Element action = doc.createElement("action");
        request.appendChild(action);
        action.setAttribute("name", actionStr);

        // Every map entry becomes an attribute on action, so keys must be valid XML attribute
        // names. Values are escaped when the document is serialised.
        for (Map.Entry<String, String> entry : actionAttributes.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            action.setAttribute(key, val);
        }

        // Without a method, the attribute is an empty string and no arguments element is written.
        // With a method, an arguments element is written even when the list is null, with one
        // argument element per list entry in list order; parseOutArguments relies on that order.
        if (method == null) {
            action.setAttribute("method", "");
        } else {
            action.setAttribute("method", method);
            Element args = doc.createElement("arguments");
            action.appendChild(args);

            if (arguments != null) {
                for (WmiMethodArgument arg : arguments) {
                    Element argumentElem = doc.createElement("argument");
                    args.appendChild(argumentElem);
                    // A null entry is sent as an in/out string "null". Out arguments carry only
                    // inOut="true", and in arguments carry their value and valueType.
                    if (arg == null) {
                        argumentElem.setAttribute("value", "null");
                        argumentElem.setAttribute("inOut", "true");
                        argumentElem.setAttribute("valueType", "string");
                    } else {
                        if (arg.isOut()) {
                            argumentElem.setAttribute("inOut", "true");
                        } else {
                            argumentElem.setAttribute("inOut", "false");
                            argumentElem.setAttribute("value", arg.getValue());
                            argumentElem.setAttribute("valueType", arg.getValueType());
                        }
                    }
                }
            }
        }

        action.setAttribute("winrm", Boolean.toString(fIsWinRM));
        if (fIsWinRM) {
            String winRmConnectionString = fWinRmProtocol +"://{0}:" + fWinRmPort;
            action.setAttribute("winrmConnectionString", winRmConnectionString);
        }

        // userName carries only the user part from getWindowsDomainUsername, and the domain goes
        // in its own attribute when it is non-null. A missing user or password becomes an empty
        // string. The password is written in clear text; hidePassword masks this attribute in log
        // and exception text.
        if (cred != null) {
            getWindowsDomainUsername(cred.getUsername());

            Element credentials = doc.createElement("credentials");
            if (cred.getUsername() != null) {
                credentials.setAttribute("userName", windowsUser);
            } else {
               credentials.setAttribute("userName", "");
            }

            if (cred.getPassword() != null) {
                credentials.setAttribute("password", cred.getPassword());
            } else {
            	credentials.setAttribute("password", "");
            }

            if (windowsDomain != null) {
                credentials.setAttribute("domain", windowsDomain);
            }

            // For WinRM requests with no domain, "." is written as the domain, except for httpGet
            // and httpPost.
            if (fIsWinRM && StringUtil.nil(windowsDomain) && !"httpGet".equals(actionStr) && !"httpPost".equals(actionStr)) {
                credentials.setAttribute("domain", ".");
            }

            request.appendChild(credentials);
        }

        // Uses the default identity Transformer to turn the DOM into text. Configuration or
        // transform errors become FAILED_TO_GENERATE_WMI_REQUEST.
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;

        try {
            trans = transfac.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new CommandFailureException(e, ExceptionCode.FAILED_TO_GENERATE_WMI_REQUEST, host);
        }
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(doc);
        try {
            trans.transform(source, result);
        } catch (TransformerException e) {
            throw new CommandFailureException(e, ExceptionCode.FAILED_TO_GENERATE_WMI_REQUEST, host);
        }
        return sw.toString();
    }

    /**
     * Turns a collector reply into a table. A null response or a non-success status gives null,
     * with errorMessage already set, and unparsable text throws. Otherwise the first table element
     * is loaded and every row is padded to the same columns.
     */
    public CommandResultTable parseTableResponse(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        Element rootElement = (Element)root;
        NodeList list = rootElement.getElementsByTagName("table");
        CommandResultTableImpl table = new CommandResultTableImpl(null, null);

        if (list == null) {
            return table;
        }

        Node tableNode = list.item(0);
        table.fromXml((Element)tableNode);
        return addMissingColumns(table);
    }

    /**
     * Collects the union of field names over all rows first, then gives each row an empty string
     * for every missing name. Rows {A=1} and {B=2} become {A=1, B=""} and {A="", B=2}. The table
     * is changed in place and returned.
     */
    public CommandResultTable addMissingColumns(CommandResultTableImpl table) {
        StringSet columnNames = new StringSet();

        for (ObjectReference rowRef : table.getRows()) {
           columnNames.addAll(rowRef.getFields().keySet());
        }

        for (ObjectReference rowRef : table.getRows()) {
            for (String columnName : columnNames) {
                if (!rowRef.getFields().containsKey(columnName)) {
                   rowRef.setFieldValue(columnName, "");
                }
            }
        }

        return table;
    }

    /**
     * Calls a WMI method on an object path or class through the collector only; there is no
     * PowerShell path. Out arguments in the caller's list are filled in place from the reply. The
     * return value is either the invokeResult string or an ObjectReference built from the reply
     * root.
     */
    @Override
    public Serializable invokeMethod(String objNameOrReference,
                                     String namespace, String method, List<WmiMethodArgument> arguments) {
    	logger.debugex("Invoking method on Windows host " + host + ":" + host + " method: " + method);

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", objNameOrReference);

            // An empty namespace defaults to \root\cimv2. The check sits inside the loop but only
            // changes the value the first time.
            if (StringUtil.nil(namespace)) {
                namespace = CIMV2_NAMESPACE;
            }

            actionAttributes.put("namespace", namespace);
            String authLevel = getAuthLevel(namespace);
            if (authLevel != null) {
                actionAttributes.put("authenticationLevel", authLevel);
            }

            String request = buildRequestXml("invokeMethod", actionAttributes, cred, method, arguments, false);
            String response = send(request, true, 0);
            Serializable result = parseInvokeMethodResponse(response, arguments);

            if (result == null) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

                throw new CommandFailureException(ExceptionCode.WMI_METHOD_INVOKE_FAILED, host, method, objNameOrReference, errorMessage);
            }

            successCred = cred;
            logger.debug("Invoke Method Result:\n" + result.toString());
            return result;
        }

        throw new CommandFailureException(ExceptionCode.WMI_METHOD_INVOKE_FAILED, host, method, objNameOrReference, errorMessage);
    }

    /**
     * A null host, a null protocol or port 0 keeps the current value. The collector list is built
     * once on first use, so values set after a request has been sent do not change where requests
     * go.
     */
    @Override
    public void setInterProcessCommHostProtocolPort(String host, String protocol, int port) {
        if (host != null) {
            WMI_PROCESS_HOST = host;
        }

        if (port != 0) {
            WMI_PROCESS_PORT = String.valueOf(port);
        }

        if (protocol != null) {
            WMI_PROCESS_PROTOCOL = protocol;
        }
    }

    /**
     * Parses collector XML and returns the document's first child, the response root; null input
     * gives null, which callers treat as failure. Text the normal parser rejects is retried once
     * with character references &#x0; to &#x8; removed, so "a&#x1;b" becomes "ab". If that also
     * fails, a CommandFailureException carrying the raw response is thrown.
     */
    private Node parseResponseXml(String response) throws CommandFailureException {
        if (response == null) {
            return null;
        }

        Document doc = XMLUtil.parse(response);

        if (doc == null) {
            logger.debug("Failed to parse WMI response. Will try safeXmlLoad");
            response = response.replaceAll("&#x[0-8];", ""); // removing invalid XML chars
            doc = XmlUtil.safeLoadXml(response);
        }

        if (doc == null) {
            logger.error("Failed to parse XML response from WMI process. Response is: " + response);
            throw new CommandFailureException(ExceptionCode.FAILED_TO_PARSE_RESPONSE_FROM_WMI_PROCESS, response, host);
        }

        return doc.getFirstChild();
    }

    /**
     * Returns the fileContent attribute of a successful reply, or null for a missing response, a
     * failed status or an absent attribute.
     */
    private String parseGetFileResponse(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        if (root.getAttributes().getNamedItem("fileContent") == null) {
            return null;
        }

        return root.getAttributes().getNamedItem("fileContent").getNodeValue();
    }

    /**
     * Reads registry values through the adapter's Powershell probe path instead of the collector.
     * Every non-empty value name becomes a path "base/key/name" with backslashes turned into
     * slashes, and the list goes as one CSV value. For example HKEY_LOCAL_MACHINE, SOFTWARE\App
     * and Version give "HKEY_LOCAL_MACHINE/SOFTWARE/App/Version".
     */
    public Serializable getRegistryValueWithProbe(String baseKey, String key, String[] valueNames,
            String[] valueTypes) {

        logger.debugex("Command is executed using the POWERSHELL PROBE");

        if (host == null || host.isEmpty()) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("source", host);
		// The probe gets one and a half times the configured Windows probe timeout in integer
		// seconds: 60 gives 90, and 45 gives 67.
		int wmiTimeout = Config.get().getIntProperty(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT, CommandRunner.DEFAULT_WINDOWS_PROBE_TIMEOUT_S) * 3 / 2; // 1.5 times of probe timeout
		parameters.put("wmi_timeout", Integer.toString(wmiTimeout));
		parameters.put("glide.xmlhelper.trim.enable", "true");

		String normalizedKey = baseKey + "/" + (key.replaceAll("\\\\", "/"));

		StringList fetchDataList = new StringList();
		for (String valueName : valueNames) {
			if (StringUtil.notNil(valueName)) {
				fetchDataList.add(normalizedKey + "/" + valueName);
			}
		}
		parameters.put("WMI_FetchData", CsvUtil.toCsv(fetchDataList));

		try {
			WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter(this, timeout);
			XMLDocument doc = adpter.getRegistryValue(parameters);
			if (doc == null) {
				throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, "No result found in Powershell payload");
			}

			logger.debugex("Powershell probe result: " + doc.toIndentedString());

			PowerShellRegistryResponseParser parser = new PowerShellRegistryResponseParser(doc.getDocument());
			// Errors are checked before warnings, and either one fails the call. Only when both
			// are empty is the document parsed, with wildcard handling when the key contains "*".
			String powershellErrors = parser.getPowershelErrors("error");
			if (StringUtil.nil(powershellErrors)) {
				powershellErrors = parser.getPowershelErrors("Warning");
			}

			if (StringUtil.notNil(powershellErrors)) {
				throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, "Unable to get registry values: " + powershellErrors);
			}

			return parser.parseRegistryDoc(valueNames, (key.contains("*")), false);
		}
		catch (Exception e) {
			throw new CommandFailureException(e, ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, e.getMessage());
		}
    }

    public String getPrivCommandAffinity() {
        return fPrivCommandAffinity;
    }

    public void setPrivCommandAffinity(final String privCommandAffinity) {
        fPrivCommandAffinity = privCommandAffinity;
    }

    /**
     * Reads registry values, trying PowerShell first and then the collector's getRegistryValue
     * action for each credential. The caller's valueNames array is changed in place: null entries
     * become empty strings, and a "*" entry sets getAllValuesFlag, which only the PowerShell path
     * receives. The host check comes after the PowerShell attempt.
     */
    @Override
    public Serializable getRegistryValue(String baseKey, String key, String[] valueNames,
                                         String[] valueTypes) {

        boolean getAllValuesFlag = false;

        for (int i = 0; i < valueNames.length; i++) {
        	logger.debugex("Getting registry value from Windows host " + host + " key: " + baseKey + " " + key + "\\" + valueNames[i]);
            if (valueNames[i] == null) {
                valueNames[i] = "";
            } else if (valueNames[i].equals("*")) {
                getAllValuesFlag = true;
            }
        }

        boolean isUsePowerShell = fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell();

		if (isUsePowerShell) {
			try {
				WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter(this, timeout);
				// The fallback flag goes to the adapter instead of being checked here. A null
				// result or an exception continues to the host check and the collector.
				Serializable registryResult = adpter.getRegistryValue(getAllValuesFlag, baseKey, key, valueNames, valueTypes, fPowershellFallback);
				if (registryResult != null)
					return registryResult;
			} catch (Exception e) {
				logger.debugex("Failed to bring Registry data using powershell, fallback to WMI collector... Exception: " + e);
			}
		}

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        // The query is base/key/first value name, for example
        // "HKEY_LOCAL_MACHINE/SOFTWARE/App/Version". A "*" anywhere in it extends the timeout by
        // fExtendedTimeoutFactor, so 60000 ms × 2.0 gives 120000 ms.
        String query = baseKey + "/" + key + "/" + valueNames[0];

        int saveTimeout = timeout;
        if (query.contains("*"))
            timeout = (int)(timeout * fExtendedTimeoutFactor);
        // The finally block puts the timeout back on every exit, including exceptions from send or
        // from parsing.
        try {

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", query);
            actionAttributes.put("baseKey", baseKey);
            actionAttributes.put("key", key);
            // Value names are joined with the literal separator "{!|#?}", so ["A", "B"] becomes
            // "A{!|#?}B". Types are joined with commas, starting from valueTypes[0].
            String valueNamesStr = valueNames[0];

            for (int i = 1; i < valueNames.length; i++) {
                valueNamesStr += "{!|#?}" + valueNames[i];
            }

            logger.debug("valueNamesString = " + valueNamesStr);
            actionAttributes.put("valueName", valueNamesStr);

            if (valueTypes != null) {
                String valueTypesStr = valueTypes[0];

                for (int i = 1; i < valueTypes.length; i++) {
                    valueTypesStr += "," + valueTypes[i];
                }

                actionAttributes.put("valueType", valueTypesStr);
            }

            String request = buildRequestXml("getRegistryValue", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);
            Serializable value = parseGetRegistryValue(response);

            // Access denied moves to the next credential before the not-found check. A "Registry
            // key not found" message gets its own REGISTRY_KEY_NOT_FOUND code; anything else gets
            // WMI_QUERY_FAILED.
            if (value == null) {
                // registry key not found is an exception, and should not change the "access denied" logic
                if (isAccessDenied(errorMessage)) {
                    continue;
                } else {
                    if (errorMessage != null && errorMessage.contains("Registry key not found")) {
                        logger.debugex("Registry key " + query + " not found on host " + host);
                        throw new CommandFailureException(ExceptionCode.REGISTRY_KEY_NOT_FOUND, query);
                    }

                    logger.debugex("Failed to get registry value " + query + " from " + host + ". " + errorMessage);
                    throw new CommandFailureException(ExceptionCode.WMI_QUERY_FAILED, host, query, errorMessage);
                }
            }

            successCred = cred;
            logger.debug("Get Registry Result:\n" + value);
            timeout = saveTimeout;
            return value;
        }

        logger.debugex("Failed to get registry value " + query + " from " + host + ". " + errorMessage);
        timeout = saveTimeout;
        throw new CommandFailureException(ExceptionCode.WMI_QUERY_FAILED, host, query, errorMessage);
        } finally {
            timeout = saveTimeout;
        }
    }

    /**
     * Returns the registryKeyValue attribute as a string when it is present, and otherwise the
     * reply's table. Unlike parseStatus, it does not clear errorMessage first, so a reply without
     * an errorMessage attribute leaves the previous text for the caller's access-denied and
     * not-found checks.
     */
    private Serializable parseGetRegistryValue(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        String status = root.getAttributes().getNamedItem("status").getNodeValue();

        if (root.getAttributes().getNamedItem("errorMessage") != null) {
            errorMessage = root.getAttributes().getNamedItem("errorMessage").getNodeValue();
        }

        if (status != null && status.equalsIgnoreCase("success")) {
            if (root.getAttributes().getNamedItem("registryKeyValue") != null) {
                return root.getAttributes().getNamedItem("registryKeyValue").getNodeValue();
            }

            Element rootElement = (Element)root;
            NodeList list = rootElement.getElementsByTagName("table");
            CommandResultTableImpl table = new CommandResultTableImpl(null, null);

            if (list == null) {
                return table;
            }

            Node tableNode = list.item(0);
            table.fromXml((Element)tableNode);
            return table;
        }

        return null;
    }

    @Override
    public CommandResultTable executeQuery(String query) {
        return executeQuery(CIMV2_NAMESPACE, query);
    }

    /**
     * Clears errorMessage, copies the reply's errorMessage attribute when present, and reports
     * success for a status of "success" in any letter case. Every parse method that calls it
     * therefore leaves errorMessage describing this reply.
     */
    private boolean parseStatus(Node root) {
        String status = root.getAttributes().getNamedItem("status").getNodeValue();
        errorMessage = null;

        if (root.getAttributes().getNamedItem("errorMessage") != null) {
            errorMessage = root.getAttributes().getNamedItem("errorMessage").getNodeValue();
        }

        if (status != null && status.equalsIgnoreCase("success")) {
            return true;
        }

        return false;
    }

    /**
     * Needs a valueType attribute; without one the result is null and the caller treats it as
     * failure. Out arguments are filled before the result type is examined, so they are set even
     * when a "string" result lacks invokeResult.
     */
    private Serializable parseInvokeMethodResponse(String response, List<WmiMethodArgument> outArguments) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        if (root.getAttributes().getNamedItem("valueType") == null) {
            return null;
        }

        String valueType = root.getAttributes().getNamedItem("valueType").getNodeValue();

        parseOutArguments(root, outArguments);

        if (valueType.toLowerCase().equals("string")) {
            if (root.getAttributes().getNamedItem("invokeResult") != null) {
                return root.getAttributes().getNamedItem("invokeResult").getNodeValue();
            }

            return null;
        }

        ObjectReference result = new ObjectReferenceImpl();
        result.fromXml(root);
        return result;
    }

    /**
     * Finds the first child named arguments and pairs its j-th child with the caller's j-th
     * argument by position, matching the order in which buildRequestXml wrote them. Only non-null
     * out arguments are updated, and one without a value attribute throws
     * MISSING_OUT_ARGUMENT_WMI_INVOKE_METHOD with its index. A reply with no arguments element
     * leaves the list untouched.
     */
    private void parseOutArguments(Node root, List<WmiMethodArgument> arguments) {
        Node argumentsNode = null;
        NodeList childNodes = root.getChildNodes();

        for (int j = 0; j < childNodes.getLength(); j++) {
            String nodeName = childNodes.item(j).getNodeName();

            if (nodeName.equals("arguments")) {
                argumentsNode = childNodes.item(j);
                break;
            }
        }

        if (argumentsNode == null) {
            return;
        }

        NodeList xmlArguments = argumentsNode.getChildNodes();

        for (int j = 0; j < xmlArguments.getLength(); j++) {
            if (arguments.get(j) != null && arguments.get(j).isOut()) {
                if (xmlArguments.item(j).getAttributes().getNamedItem("value") == null) {
                    throw new CommandFailureException(ExceptionCode.MISSING_OUT_ARGUMENT_WMI_INVOKE_METHOD, j);
                } else {
                    arguments.get(j).setValue(xmlArguments.item(j).getAttributes().getNamedItem("value").getNodeValue());
                }
            }
        }
    }

    /**
     * A null namespace has no level. Otherwise the namespace manager decides, and a null from it
     * means no attribute is sent.
     */
    private String getAuthLevel(String namespace) {
        if (namespace == null) {
            return null;
        }

        return namespaceManager.getAutheticationLevel(namespace);
    }

    @Override
    public String putFile(String srcFileRelativePath, CommandImplementations[] commandImplementations) {
        return putFile(srcFileRelativePath, null, commandImplementations);
    }

    /**
     * Searches sourceFolder (src, or the path's own parent when src is empty) for a file with the
     * same name and returns the first hit that exists. Otherwise it returns srcFilePath unchanged,
     * which callers compare against to detect a miss.
     */
    private String findFilePath(String src, String srcFilePath) {
        MidFileSearch mideFileSearch = new MidFileSearch();
        Path p = Paths.get(srcFilePath);
        String sourceFolder = StringUtil.notNil(src) ? src : p.getParent().toString();

        mideFileSearch.searchDirectory(new File(sourceFolder), p.getFileName().toString());
        List<String> filePaths = mideFileSearch.getResult();
        if (filePaths != null && !filePaths.isEmpty()) {
            p = Paths.get(filePaths.get(0));
            if (Files.exists(p))
                return filePaths.get(0);
        }
        return srcFilePath;
    }

    /**
     * Copies a file from the MID to the host and returns the destination path. The PowerShell path
     * first resolves the local source. The collector path sends the relative path as given,
     * together with the joined implementations and the change-permissions setting; it tries each
     * credential and retries a locked file up to fRetryPutFileCount times.
     */
    @Override
    public String putFile(String srcFileRelativePath, String destFileRelativePath, CommandImplementations[] commandImplementations) {
        logger.debugex("Put file on Windows host " + host + " filePath: " + srcFileRelativePath );
        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
            Path p = Paths.get(srcFileRelativePath);
            String fullPathSrcFileRelativePath = srcFileRelativePath;
            // A path that does not exist as given is looked up under user.dir\bin\sw_wmi\bin\ if
            // that folder exists, then under user.dir\scripts\ with backslashes. Without that
            // folder, it is searched under src.winexec\Bin\<parent> and then scripts\<parent>. For
            // example, user.dir C:\mid with "x/y.ps1" tries C:\mid\bin\sw_wmi\bin\x/y.ps1, then
            // C:\mid\scripts\x\y.ps1.
            if (!Files.exists(p)) {
                String currentDir = java.lang.System.getProperty("user.dir");
                String wmiCollectorBinDir = currentDir + "\\bin\\sw_wmi\\bin\\";
                logger.debugex("local MID production dir is: " + wmiCollectorBinDir);
                Path baseProductionFolder = Paths.get(wmiCollectorBinDir);
                if (Files.exists(baseProductionFolder)) {
                    fullPathSrcFileRelativePath = baseProductionFolder + "\\" + srcFileRelativePath;
                    Path fullFilePath = Paths.get(fullPathSrcFileRelativePath);
                    if (!Files.exists(fullFilePath)) {
                        fullPathSrcFileRelativePath = currentDir + "\\scripts\\" + srcFileRelativePath;
                        fullPathSrcFileRelativePath = fullPathSrcFileRelativePath.replace("/", "\\");
                    }
                    logger.debugex("Full File relative path for put file: " + fullPathSrcFileRelativePath);
                } else { // no production dir
                    String baseFolder = "src.winexec\\Bin";
                    String parent = p.getParent() == null ? "" : p.getParent().toString();
                    fullPathSrcFileRelativePath = findFilePath(baseFolder + "\\" + parent, srcFileRelativePath);
                    if (fullPathSrcFileRelativePath.equals(srcFileRelativePath)) {
                        fullPathSrcFileRelativePath = findFilePath("scripts\\" + p.getParent(), srcFileRelativePath);
                    }
                }
            }

            try {
                WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter(this, 180000L);

                // Any adapter result, including null, is returned. Only an exception is logged and
                // falls through to the collector.
                return adpter.putFile(fullPathSrcFileRelativePath, p);
            }
            catch (Exception e) {
                logger.info("put file powerShell script failed with exception: " + e);
            }
        }

        String commandImplStr = "";
        if (commandImplementations != null && commandImplementations.length > 0) {
            commandImplStr += StringUtils.join(commandImplementations, ",");
        }
        for (Credential cred : getCredentialsToTry()) {

            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("sourceFilePath", srcFileRelativePath);
            actionAttributes.put("destFilePath", destFileRelativePath);
            actionAttributes.put("commandImplementations", commandImplStr);
            actionAttributes.put("changeFilePermissions", Boolean.toString(fChangeFilePermissionAfterPut));
            String request = buildRequestXml("putFile", actionAttributes, cred, null, null, false);

            // As in getFile, only the HTTP read uses 180000 ms. The request's timeout attribute
            // and the lock retries below use the normal timeout.
            int saveTimeout = timeout;
            timeout = 180 * 1000;
            String response = send(request, true, 0);
            timeout = saveTimeout;
            String destFile = parsePutFileResponse(response);

            if (destFile == null) {
                // This check is a lower-cased substring match on "access is denied", not the
                // ACCESS_DENIED_REGEX used elsewhere.
                if ((errorMessage != null) &&
                    errorMessage.toLowerCase().contains("access is denied")) {
                    continue;
                } else {
                    if (errorMessage != null) {
                        int putFileRetryCount = 0;

                        // A sharing-violation message triggers up to fRetryPutFileCount resends;
                        // the defaults give one more try after 2000 ms. Each resend's parse
                        // refreshes errorMessage, and the loop ends once the message changes.
                        while (errorMessage != null && errorMessage.contains("because it is being used by another process") &&
                               putFileRetryCount < fRetryPutFileCount) {

                            putFileRetryCount++;

                            logger.debug("Failed to put file since file is locked. Will retry");
                            //File is being used by another process. Retry put file
                            ThreadUtil.sleep(fRetryPutFileWaitMs);
                            response = send(request, true, 0);
                            destFile = parsePutFileResponse(response);

                            if (destFile != null) {
                                return destFile;
                            }
                        }
                    }

                    logger.debugex("Put file on Windows host " + host + " failed.  filePath: " + srcFileRelativePath + " error: " + errorMessage);
                    String authMessage = "";
                    // A " 1326" anywhere in the error adds a not-authorized note naming this
                    // credential's user to the exception.
                    if (errorMessage != null && errorMessage.contains(" 1326")) {
                        authMessage = "(User " + cred.getUsername() + " not authorized)";
                    }
                    throw new CommandFailureException(ExceptionCode.WMI_PUT_FILE_FAILED, srcFileRelativePath, host, authMessage, errorMessage);
                }
            }
            successCred = cred;

            logger.debug("Put File Result: " + destFile);
            return destFile;
        }

        // Reached when every credential was skipped for access denied.
        throw new CommandFailureException(ExceptionCode.WMI_PUT_FILE_FAILED, srcFileRelativePath, host, errorMessage);
    }

    private String parsePutFileResponse(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        if (root.getAttributes().getNamedItem("destFilePath") == null) {
            return null;
        }

        return root.getAttributes().getNamedItem("destFilePath").getNodeValue();
    }

    /**
     * Only the status matters for uploads: the result is "SUCCESS" on success and null otherwise.
     */
    private String parseUploadFileResponse(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if(!parseStatus(root)) {
            return null;
        }

        return "SUCCESS";
    }

    /**
     * Sends a list of DLL paths to the collector's extractUrls action and returns its table. The
     * list is capped by configuration before any request is made, and the send uses the 180000 ms
     * read timeout like the file operations.
     */
    @Override
    public CommandResultTable extractUrls(String[] dllList) {
    	logger.debugex("Extract URLs Windows host " + host + " .DLL list: " + Arrays.toString(dllList));

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        String maxDllsStr = Config.get().getProperty(SA_MID_EXTRACT_URLS_MAX_DLL);
        int maxDll = 20;

        if (StringUtil.notNil(maxDllsStr)) {
            try {
                maxDll = Integer.parseInt(maxDllsStr);
            } catch (Exception e) {
                logger.error("Failed to parse parameter " + SA_MID_EXTRACT_URLS_MAX_DLL + " value " + maxDllsStr + ". " + e.getMessage());
            }
        }

        // For example, 25 DLLs against the default cap of 20 fail here with a message naming the
        // configuration key.
        if (dllList.length > maxDll) {
            String message = new StringBuilder().append("The number of DLLs to parse (")
                    .append(dllList.length)
                    .append(") exceeds the maximum allowed (")
                    .append(maxDll)
                    .append("). extract URLs aborted. This configuration can be changed by MID parameter ")
                    .append(SA_MID_EXTRACT_URLS_MAX_DLL)
                    .toString();

            logger.debugex(message);
            throw new CommandFailureException(ExceptionCode.WMI_EXTRACT_URLS_FAILED, host,  message);
        }

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            String dllListStr = "";

            // Entries are trimmed and joined with semicolons, so [" a.dll", "b.dll "] becomes
            // "a.dll;b.dll". The string is rebuilt for each credential.
            for (int i = 0; i < dllList.length; i++) {
                if (i > 0) {
                    dllListStr += ";";
                }
                dllListStr += dllList[i].trim();
            }

            actionAttributes.put("query", dllListStr);
            String request = buildRequestXml("extractUrls", actionAttributes, cred, null, null, false);
            int saveTimeout = timeout;
            timeout = 180 * 1000;
            String response = send(request, true, 0);
            timeout = saveTimeout;

            if (response == null) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                } else {
                    logger.debugex("Extract URLs on Windows host " + host + ":" + host + " failed. error: " + errorMessage);
                    throw new CommandFailureException(ExceptionCode.WMI_EXTRACT_URLS_FAILED, host, errorMessage);
                }
            }

            CommandResultTable result = parseExtractUrls(response);

            // A failed parse throws at once, even if errorMessage now says access denied. Only a
            // null response moves on to the next credential.
            if (result == null) {
            	logger.debug("Extract URLs on Windows host " + host + ":" + host + " failed. error: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_EXTRACT_URLS_FAILED, host,  errorMessage);
            } else {
                successCred = cred;

                logger.debug("Extract URLs result:\n" + result.toString());
                return result;
            }
        }

        throw new CommandFailureException(ExceptionCode.WMI_EXTRACT_URLS_FAILED, host, errorMessage);
    }

    /**
     * Same as parseTableResponse, but rows are not padded to common columns.
     */
    private CommandResultTable parseExtractUrls(String response) throws CommandFailureException {
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        Element rootElement = (Element) root;
        NodeList list = rootElement.getElementsByTagName("table");
        CommandResultTableImpl table = new CommandResultTableImpl(null, null);

        if (list == null) {
            return table;
        }

        Node tableNode = list.item(0);
        table.fromXml((Element) tableNode);
        return table;
    }

    /**
     * Deletes a file through the collector only, trying each credential. A failure other than
     * access denied throws without the error text in the exception; that text is only logged.
     */
    @Override
    public void deleteFile(String path) {
    	logger.debug("Deleting file host " + host + " file name: " + path);

        if (host == null || host.isEmpty()) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query",  path);
            String request = buildRequestXml("deleteFile", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);
            Node root = parseResponseXml(response);

            if (root == null || !parseStatus(root)) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                } else {
                    logger.debugex("Delete file on host " + host + ":" + host + " failed.  file: " + path + " error: " + errorMessage);
                    throw new CommandFailureException(ExceptionCode.FAILED_DELETE_FILE, path, host);
                }
            } else {
                successCred = cred;
                return;
            }
        }

        logger.debugex("Delete file on host " + host + ":" + host + " authentication failure.  file: " + path + " error: " + errorMessage);
        throw new AuthenticationFailureException(ExceptionCode.FAILED_DELETE_FILE, path, host);
    }

    /**
     * No user switching happens here; credentials are chosen per request through
     * getCredentialsToTry.
     */
    @Override
    public void unchangeUser() {
    }

    @Override
    public void changeUser(Credential cred) {
    }

    /**
     * Masks text for logs and exceptions only; the request actually sent keeps the password. Each
     * password="..." attribute becomes password="*****", and everything after "cscript
     * start_sniffing.vbs" on a line becomes a fixed placeholder. The inherited hideStrings then
     * runs on the result.
     */
    private String hidePassword(String request) {
        String result = request.replaceAll("password=\"[^\"]*\"", "password=\"*****\"");
        result = result.replaceAll("cscript start_sniffing.vbs.*", "cscript start_sniffing.vbs ProcID Domain\\User\\Password");
        result = hideStrings(result);

        return result;
    }

    /**
     * Lists registry subkeys. An empty base key returns the five hive names without contacting the
     * host, and any other base must be one of those names exactly. PowerShell output is split on
     * commas, and an empty result falls back to the collector, whose reply is read from its "key"
     * column.
     */
    @Override
    public List<String> enumKeys(String baseKey, String key) {
    	logger.debug("Enum registry keys in  host " + host);

        if (baseKey == null || baseKey.isEmpty()) {
            return Arrays.asList("HKEY_LOCAL_MACHINE", "HKEY_CURRENT_USER", "HKEY_CURRENT_CONFIG",
                "HKEY_USERS", "HKEY_CLASSES_ROOT");
        }

        if (!isValidBaseKey(baseKey)) {
            throw new CommandFailureException(ExceptionCode.WMI_ENUM_KEYS_FAILED, host, "Invalid base key: " + baseKey);
        }

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
        	String normalizedKey = baseKey + "\\" + (key.replace("/", "\\"));
        	WMIProviderPowerShellAdapter wmiProviderAdapter = new WMIProviderPowerShellAdapter(this, timeout);
            String result = wmiProviderAdapter.enumKeys(normalizedKey);
            if (StringUtil.notNil(result)) {
            	 String[] names = result.split(",");
                 return Arrays.asList(names);
            }
        }
        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("baseKey", baseKey);

            if (key == null) {
                actionAttributes.put("key", "");
            } else {
                actionAttributes.put("key", key);
            }

            String request = buildRequestXml("enumKeys", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);

            // parseStatus(String) parses the reply once for the status, and
            // parseSingleColumnTableResponse parses it again for the rows.
            if (!parseStatus(response)) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

                logger.debugex("Enum keys on Windows host " + host + ":" + host + " failed. error: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.WMI_SERVICE_FAILED, host,  errorMessage);
            } else {
                successCred = cred;
                return parseSingleColumnTableResponse(response);
            }
        }

        throw new CommandFailureException(ExceptionCode.WMI_SERVICE_FAILED, host, errorMessage);
    }

    /**
     * Reads the "key" column of the reply's first table into a list, skipping rows without it.
     * enumClasses and enumProperties use the same reader, so they also return only values found
     * under "key".
     */
    private List<String> parseSingleColumnTableResponse(String response) {
        List<String> keys = new ArrayList<String>();
        Node root = parseResponseXml(response);

        if (root == null) {
            return null;
        }

        if (!parseStatus(root)) {
            return null;
        }

        Element rootElement = (Element)root;
        NodeList list = rootElement.getElementsByTagName("table");
        CommandResultTableImpl table = new CommandResultTableImpl(null, null);

        if (list == null) {
            return keys;
        }

        Node tableNode = list.item(0);
        table.fromXml((Element)tableNode);
        Iterator<ObjectReference> iter = table.iterator();

        while (iter.hasNext()) {
            ObjectReference row = iter.next();

            if (row.getFieldValue("key") != null) {
                keys.add((String)row.getFieldValue("key"));
            }
        }

        return keys;
    }

    /**
     * Exact, case-sensitive match against the five hive names, so "hkey_local_machine" is
     * rejected.
     */
    private boolean isValidBaseKey(String baseKey) {
        if (baseKey == null) {
            return false;
        }

        return (baseKey.equals("HKEY_LOCAL_MACHINE") || baseKey.equals("HKEY_CLASSES_ROOT") ||
            baseKey.equals("HKEY_CURRENT_CONFIG") || baseKey.equals("HKEY_CURRENT_USER") ||
            baseKey.equals("HKEY_USERS"));
    }

    /**
     * Lists classes in a namespace. The PowerShell path runs gwmi -list and gathers every field
     * value of every row into a HashSet, so duplicates are removed and order is not kept. The
     * collector path sends enumClasses for each credential and reads the "key" column.
     */
    @Override
    public List<String> enumClasses(String namespace) {
    	logger.debug("Enum classes in " + host);

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
			// The next line drops the first character and expects it to be a leading backslash, so
			// "\root\cimv2" becomes "root\cimv2". A null namespace fails there.
			WMIProviderPowerShellAdapter  adpter = new WMIProviderPowerShellAdapter (this, timeout);
				namespace = namespace.substring(1);
				String powerShellResult = adpter.executeQuery("" ,"" , "format-list name", "gwmi -namespace "  + namespace + " -list");
				CommandResultTable powerShellResults = adpter.prepareResultTable(powerShellResult, null);
				List<ObjectReference> tableRows = powerShellResults.getRows();
				Set<Serializable> tableKeys = new HashSet<Serializable>();
	
				for (ObjectReference raw : tableRows) {
					Map<String, Serializable> fields = raw.getFields();
					Collection<Serializable> fieldValues = fields.values();
					tableKeys.addAll(fieldValues);
				}
				List<String> classesResults = new ArrayList<String>();
				for (Serializable s : tableKeys) {
					classesResults.add(s.toString());
				}
				return classesResults;
		}

        String authLevel = getAuthLevel(namespace);

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();

            if (authLevel != null) {
                actionAttributes.put("authenticationLevel", authLevel);
            }

            actionAttributes.put("namespace", namespace);
            String request = buildRequestXml("enumClasses", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);

            if (!parseStatus(response)) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

                logger.debugex("Enum classes on Windows host " + host + ":" + host + " failed. error: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.ENUM_CLASESS_FAILED, host,  errorMessage);
            }

            successCred = cred;
            return parseSingleColumnTableResponse(response);
        }

        throw new CommandFailureException(ExceptionCode.ENUM_CLASESS_FAILED, host,  errorMessage);
    }

    /**
     * Lists the property names of a class. The PowerShell path queries meta_class for the class,
     * expands its Properties and collects each row's Name into a set, so order is not kept. The
     * collector path sends enumProperties with the class name as the query.
     */
    @Override
    public List<String> enumProperties(String namespace, String classname) {
    	logger.debug("Enum properties of class " + classname + " in " + host);
        String authLevel = getAuthLevel(namespace);

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
        	String query = String.format("select * from meta_class where __class = '%s'", classname);
			WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter(this, timeout);
			String powerShellResult = adpter.executeQuery(namespace, query,
					"select -ExpandProperty Properties");
			CommandResultTable queryResult = adpter.prepareResultTable(powerShellResult, null);
			List<ObjectReference> tableRows = queryResult.getRows();
			Set<String> tableKeys = new HashSet<String>();
	
			for (ObjectReference raw : tableRows) {
				Map<String, Serializable> fields = raw.getFields();
				String name = fields.get("Name").toString();
				tableKeys.add(name);
			}
			tableKeys.remove("internal_classname"); // "internal_classname" is not a class property
			return new ArrayList<String>(tableKeys);
		}

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("query", classname);
            actionAttributes.put("namespace", namespace);

            if (authLevel != null) {
                actionAttributes.put("authenticationLevel", authLevel);
            }

            String request = buildRequestXml("enumProperties", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);

            if (!parseStatus(response)) {
                if (isAccessDenied(errorMessage)) {
                    continue;
                }

            	logger.debugex("Enum properties on Windows host " + host + ":" + host +
                        " failed. error: " + errorMessage);
                throw new CommandFailureException(ExceptionCode.ENUM_PROPERTIES_FAILED, host,  errorMessage);
            }

            successCred = cred;
            return parseSingleColumnTableResponse(response);
        }

        throw new CommandFailureException(ExceptionCode.ENUM_PROPERTIES_FAILED, host, errorMessage);
    }

    /**
     * Queries __NAMESPACE under \root through executeQuery, so only direct children are listed.
     * Each name is prefixed, so "cimv2" becomes "\root\cimv2", and empty names are dropped.
     */
    @Override
    public List<String> enumNamespaces() {
    	logger.debug("Enum namespaces in " + host);
        CommandResultTable result = executeQuery("\\root", "select Name from __NAMESPACE");
        List<String> namespaces = new ArrayList<String>();
        Iterator<ObjectReference> it = result.iterator();

        while (it.hasNext()) {
            ObjectReference row = it.next();
            String ns = (String)row.getFieldValue("Name");

            if (!StringUtil.nil(ns)) {
                namespaces.add("\\root\\" + ns);
            }
        }

        return namespaces;
    }

    /**
     * Lists the methods of one object with a single enumMethods request that uses successCred.
     * There is no credential loop, so an earlier successful operation must have set successCred,
     * or the call fails at once. The object path goes into both the query and objectReference
     * attributes.
     */
    @Override
    public Map<String, String> getObjectMethods(String objectReference) {
    	logger.debug("Enum methods of object " + objectReference + " in " + host);

        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        if (successCred == null) {
            throw new CommandFailureException(ExceptionCode.ENUM_METHODS_FAILED, host, "Successful credentials not found");
        }

        Map<String, String> actionAttributes = new HashMap<String, String>();
        actionAttributes.put("query", objectReference);
        actionAttributes.put("objectReference", objectReference);
        String request = buildRequestXml("enumMethods", actionAttributes, successCred, null, null, false);
        String response = send(request, true, 0);

        if (response == null) {
        	logger.debug("Enum methods on Windows host " + host + ":" + host + " failed. error: " + errorMessage);
            throw new CommandFailureException(ExceptionCode.ENUM_METHODS_FAILED, host, errorMessage);
        }

        Map<String, String> result = parseGetObjectMethodsResponse(response);

        if (result == null) {
            throw new CommandFailureException(ExceptionCode.ENUM_METHODS_FAILED, host,  errorMessage);
        }

        return result;
    }

    /**
     * Maps each row's name to its description. Rows without a name are dropped, a missing
     * description becomes "", and a repeated name keeps the last description.
     */
    private Map<String, String> parseGetObjectMethodsResponse(String response) {
        CommandResultTable table = parseTableResponse(response);

        if (table == null) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        Iterator<ObjectReference> iter = table.iterator();

        while (iter.hasNext()) {
            ObjectReference row = iter.next();
            String method = (String)row.getFieldValue("name");
            String desc = (String)row.getFieldValue("description");

            if (desc == null) {
                desc = "";
            }

            if (!StringUtil.nil(method)) {
                result.put(method, desc);
            }
        }

        return result;
    }

    /**
     * Finds the methods of a class by fetching its instances, taking the first row's object
     * reference and passing it to getObjectMethods. A class with no instances fails with
     * ENUM_METHODS_FAILED_NO_INSTANCES. successCred must be set for the second step, and a query
     * answered through PowerShell does not set it.
     */
    @Override
    public Map<String, String> getMethods(String namespace, String classname) {
        if (StringUtil.nil(namespace)) {
           namespace = CIMV2_NAMESPACE;
        }

        logger.debug("Enum methods of class " + namespace + "\\" + classname + " in " + host);
        if (host == null || host.isEmpty() ) {
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        }

        CommandResultTable table = executeQuery(namespace, "select * from " + classname);

        if (table.isEmpty()) {
            throw new CommandFailureException(ExceptionCode.ENUM_METHODS_FAILED_NO_INSTANCES, classname, host);
        }

        String objectReference = table.get(0).getObjectReference();
        return getObjectMethods(objectReference);
    }

    /**
     * Sends a Base64-encoded file body with no credentials element. The same request is sent up to
     * as many times as there are credentials to try, stopping at the first "SUCCESS", under a
     * 180000 ms read timeout. The request's own timeout attribute was fixed before that change.
     */
    @Override
    public String uploadFile(String srcFileName, String addressWidth, byte[] fileContent){
        Map<String, String> actionAttributes = new HashMap<String, String>();
        actionAttributes.put("sourceFilePath", srcFileName);
        actionAttributes.put("addressWidth", addressWidth);
        actionAttributes.put("fileContent", Base64.encode(fileContent));

        String request = buildRequestXml("uploadFile", actionAttributes, null, null, null, false);

        int saveTimeout = timeout;
        timeout = 180 * 1000;

        List<Credential> credToTry = getCredentialsToTry();
        String status = null;

        for (int i = 0; i < credToTry.size() ; i++) {
            String response = send(request, true, 0);
            status = parseUploadFileResponse(response);

            if (status != null) {
                break;
            }
        }

        timeout = saveTimeout;
        if (status == null){
            throw new CommandFailureException(ExceptionCode.WMI_UPLOAD_FILE_FAILED, srcFileName, errorMessage);
        }
        return status;
    }

    /**
     * Two credentials match when their IDs are equal, including when both IDs are null. A null
     * credential never matches, so a null successCred filters nothing out.
     */
    private boolean sameCredentials(Credential cred1, Credential cred2) {
        if (cred1 == null || cred2 == null) {
            return false;
        }

        boolean same = NullUtil.equal(cred1.getID(), cred2.getID());
        return same;
    }

    /**
     * Compiles ACCESS_DENIED_REGEX on each call, case-insensitive and multi-line, and looks for a
     * match anywhere. For example "ERROR: access denied." matches the "Access denied" alternative.
     */
    private boolean isAccessDenied(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(ACCESS_DENIED_REGEX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

        return pattern.matcher(errorMessage).find();
    }

    /**
     * Builds a fresh attempt order: successCred first, then the configured credentials whose ID
     * differs from it, then an extra affinity credential with this machine's domain if configured.
     * Last comes one empty local credential per collector, unless successCred is already such a
     * local credential. For example, credentials [A, B], successCred B and two collectors give [B,
     * A, local, local].
     */
    @Override
    public List<Credential> getCredentialsToTry() {
        List<Credential> credentialsToTry = new ArrayList<Credential>();

        if (successCred != null) {
            credentialsToTry.add(successCred);
        }

        if (credentials == null) {
            credentials = new ArrayList<Credential>();
        }

        for (Credential cred : credentials) {
            if (sameCredentials(cred, successCred)) {
               continue;
            }

            credentialsToTry.add(cred);
        }

        if (StringUtil.notNil(fCredAffinity)) {
            addCredentialWithDefaultDomain(credentialsToTry);
        }

        if (successCred == null || !String.valueOf(LOCAL_WMI_CREDENTIALS_ID).equals(successCred.getTag())) {
            for (int i = 0; i < getWmiCollectorCount(); i++){
                Credential nullCredentials = new Credential(CredentialType.WINDOWS, "", "", null, null, "windows", String.valueOf(LOCAL_WMI_CREDENTIALS_ID));
                credentialsToTry.add(nullCredentials);
            }
        }

        return credentialsToTry;
    }

    /**
     * Adds a copy of the affinity credential with this machine's USERDOMAIN as its domain. Nothing
     * is added when the option is off, no configured credential has the affinity ID, the MID is
     * not on Windows, USERDOMAIN or the user name is empty, or the domains already match. With
     * USERDOMAIN NEW, "OLD\svc", "svc@OLD" and plain "svc" all add "NEW\svc" with the same
     * password.
     */
    private void addCredentialWithDefaultDomain(List<Credential> credToTry) {
        if (!fReplaceDomainOnAffinityCred) {
           return;
        }

        Credential affinityCred = null;

        for (Credential cred : credentials) {
            if (cred.getID().equals(fCredAffinity)) {
                affinityCred = cred;
                break;
            }
        }

        if (affinityCred == null) {
            return;
        }

        if (!SystemUtil.isWindows()) {
            return;
        }

        String domain = java.lang.System.getenv("USERDOMAIN");

        if (StringUtil.nil(domain)) {
            return;
        }

        String userNameInAffinity = affinityCred.getUsername();

        if (StringUtil.nil(userNameInAffinity)) {
            return;
        }

        String[] userAndDomain = splitUserName(userNameInAffinity, useDotInDomainlessUser());

        if (NullUtil.equal(domain, userAndDomain[0])) {
            return;
        }

        String newUsername = domain + "\\" + userAndDomain[1];

        Credential newCred = new Credential(CredentialType.WINDOWS, newUsername, affinityCred.getPassword(), null, null, "windows", null);
        credToTry.add(newCred);
    }

    /**
     * A null response gives false without calling parseStatus(Node), so errorMessage keeps
     * whatever send or an earlier reply set.
     */
    private boolean parseStatus(String response) {
        Node node = parseResponseXml(response);

        if (node == null) {
            return false;
        }

        return parseStatus(node);
    }

    @Override
    public WmiHttpResponse httpGet(String url, String userName, String password, String domain) {
    	logger.debugex("HTTP GET from " + url +
                           ", user: " + userName +
                           ", domain: " + domain);

        Map<String, String> actionAttributes = new HashMap<String, String>();
        Credential cred = new Credential(CredentialType.WINDOWS, StringUtil.nil(domain) ? userName : domain + "\\" + userName, password, null, null, "windows", null);
        actionAttributes.put("query", url);
        String request = buildRequestXml("httpGet", actionAttributes, cred, null, null, false);
        WmiHttpResponse wmiResponse = null;

        for (int i = 0; i < getWmiCollectorCount(); i++) {
            String response = send(request, true, i);
            wmiResponse = parseHttpResponse(response);

            if (wmiResponse == null) {
                throw new CommandFailureException(ExceptionCode.HTTP_REQUEST_FAILURE_WITH_STATUS_CODE, url, errorMessage);
            }

            if (!isHttpAccessDenied(url, wmiResponse)) {
                break;
            } else {
            	logger.debugex("HTTP access denied. continue to next credentials. Status: " +
                               wmiResponse.getStatusCode() +
                               " Response is:" + wmiResponse.getResponse());
            }
        }

        logger.debugex("HTTP GET response:\n" + wmiResponse.getResponseAsString());
        return wmiResponse;
    }

    /**
     * Returns a response when the status is success or when an httpStatusCode attribute is
     * present. A failed status with, say, code 404 therefore still yields a WmiHttpResponse for
     * the caller to inspect. Missing attributes become empty strings.
     */
    private WmiHttpResponse parseHttpResponse(String respnose) {
        String httpResponseStr = "";
        String httpStatusCode = "";
        Node root = parseResponseXml(respnose);

        if (root == null) {
            return null;
        }

        if (root.getAttributes().getNamedItem("httpResponse") != null) {
            httpResponseStr = root.getAttributes().getNamedItem("httpResponse").getNodeValue();
        }

        if (root.getAttributes().getNamedItem("httpStatusCode") != null) {
            httpStatusCode = root.getAttributes().getNamedItem("httpStatusCode").getNodeValue();
        }

        if (!parseStatus(root) && StringUtil.nil(httpStatusCode)) {
            return null;
        }

        return new WmiHttpResponse(httpResponseStr, httpStatusCode);
    }

    @Override
    public WmiHttpResponse httpPost(String url, String postContent, String headers, String userName, String password, String domain) {
    	logger.debugex("HTTP POST from " + url +
                           ", user: " + userName +
                           ", domain: " + domain);

        Map<String, String> actionAttributes = new HashMap<String, String>();
        Credential cred = new Credential(CredentialType.WINDOWS, domain + "\\" + userName, password, null, null, "windows", null);
        actionAttributes.put("query", url);
        actionAttributes.put("postContent", postContent);
        actionAttributes.put("headers", headers);
        String request = buildRequestXml("httpPost", actionAttributes, cred, null, null, false);
        WmiHttpResponse wmiResponse = null;

        for (int i = 0; i < getWmiCollectorCount(); i++) {
            String response = send(request, true, i);
            wmiResponse = parseHttpResponse(response);

            if (wmiResponse == null) {
                throw new CommandFailureException(ExceptionCode.HTTP_REQUEST_FAILURE_WITH_STATUS_CODE, url, errorMessage);
            }

            if (!isHttpAccessDenied(url, wmiResponse)) {
                break;
            } else {
            	logger.debugex("HTTP access denied, continue to next credentials. Status: " + wmiResponse.getStatusCode() +
                               " Response is: " + wmiResponse.getResponse());
            }
        }

        logger.debugex("HTTP POST Response:\n" + wmiResponse.getResponseAsString());
        return wmiResponse;
    }

    /**
     * Writes text content to a file on the host through the collector's createFile action, trying
     * each credential; there is no host check and no PowerShell path. Skipping uses a literal
     * "Access is denied" substring. A " 1326" in the error names windowsUser, which
     * buildRequestXml set from this credential.
     */
    @Override
    public void createTextFile(String destFileName, String fileContent) {
    	logger.debug("Create file " + destFileName + "  on Windows host " + host);

        for (Credential cred : getCredentialsToTry()) {
            Map<String, String> actionAttributes = new HashMap<String, String>();
            actionAttributes.put("fileContent", fileContent);
            actionAttributes.put("query", destFileName);
            String request = buildRequestXml("createFile", actionAttributes, cred, null, null, false);
            String response = send(request, true, 0);
            boolean status = parseStatus(response);

            if (!status) {
                if (errorMessage != null && errorMessage.contains("Access is denied")) {
                    continue;
                }

            	logger.debug("Create file on Windows host " + host + ":" + host + " failed.  dest file name: "
                        + destFileName + " error: " + errorMessage);
                String authMessage = "";
                if (errorMessage.contains(" 1326")) {
                    authMessage = "(User " + windowsUser + " not authorized)";
                }

                throw new CommandFailureException(ExceptionCode.CREATE_FILE_FAILED, destFileName, host, authMessage, errorMessage);
            }

            successCred = cred;
            return;
        }

        throw new CommandFailureException(ExceptionCode.CREATE_FILE_FAILED, destFileName, host, "", errorMessage);
    }

    /**
     * Restarts the collector process on a Windows MID: it finds the PID, kills the process, waits
     * 5 seconds and looks again. A different PID means the process came back by itself, and
     * nothing more is done. Otherwise, including when no PID was found at first, the collector
     * service is started explicitly, and any failure is left in errorMessage.
     */
    @Override
    public void restartWmiCollector() {
        if (!SystemUtil.isWindows()) {
        	logger.debug("Cannot restart WMI collector is this is not Windows operating system");
            return;
        }

        LocalCommandRunner runner = new LocalCommandRunner();
        String wmiCollectorPid = null;

        wmiCollectorPid = findWmiCollectorProcessId(runner, wmiCollectorPid);

        if (StringUtil.nil(wmiCollectorPid)) {
        	logger.debug("Couldn't find wmi_collector.exe process iD");
        } else {
            logger.debug("Process ID before restart: " + wmiCollectorPid);

            runner.executeCommand("taskkill /F /PID " + wmiCollectorPid);
            logger.debug("Sleeping for 5 seconds until the wmi_collector.exe process is down");
            ThreadUtil.sleep(5 * 1000);
            String newWmiCollectorProcessID = findWmiCollectorProcessId(runner, wmiCollectorPid);

            if (StringUtil.notNil(newWmiCollectorProcessID) && !newWmiCollectorProcessID.equals(wmiCollectorPid)) {
                logger.debug("WMI Collector restarted automatically by Windows. New process ID is " + newWmiCollectorProcessID);
                return;
            }
        }

        WmiCollectorServiceStarter starter = new WmiCollectorServiceStarter();

        if (!starter.startWmiCollector()) {
            errorMessage = starter.getError();
        }
    }

    /**
     * Runs tasklist filtered by the executable name and takes the second whitespace token of the
     * output, so the sample line in the comment gives "2468". With no output, or fewer than three
     * tokens, it returns the wmiCollectorPid passed in. restartWmiCollector then sees no new PID
     * as the same PID.
     */
    private String findWmiCollectorProcessId(LocalCommandRunner runner, String wmiCollectorPid) {
        runner.executeCommand("tasklist | findstr wmi_collector.exe");
        String result = runner.getStdout();

        if (result.trim().isEmpty()) {
        	logger.debug("wmi_collector.exe is not running on the collector machine.");
        } else {
            //wmi_collector.exe     2468 RDP-Tcp#231                 1    411,286 K
            String[] parts = result.trim().split("\\s+");

            // With several matching lines, the split covers the whole output, so parts[1] is still
            // the PID from the first line.
            if (parts != null && parts.length > 2) {
                wmiCollectorPid = parts[1];
            }
        }
        return wmiCollectorPid;
    }

    /**
     * Flags output that reports a failure even though the collector call succeeded: "System error
     * 1312" from net commands, or connection and credential errors from rctrlx commands.
     */
    private boolean isCommandFailure(String command, String response) {
        if (command.startsWith("net ") && response.contains("System error 1312")) {
           logger.debug("Response: " + response);
           return true;
        }

        if (command.contains("\\rctrlx ") &&
            (response.contains("Error connecting to remote input/output") ||
             response.contains("Unable to connect to the remote host") ||
             response.contains("Unable to write server executable to remote host") ||
             response.contains("The supplied credential is invalid"))) {
           logger.debug("Response: " + response);
           return true;
        }

        return false;
    }

	/**
	 * Builds the collector list on first use; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	@Override
    public WMICollector getWmiCollector(int index) {
        if (wmiCollectors != null) {
            return wmiCollectors.get(index);
        }

        initWmiCollector();
        return wmiCollectors.get(index);
    }

    private int getWmiCollectorCount() {
        if (wmiCollectors != null) {
            return wmiCollectors.size();
        }

        initWmiCollector();
        return wmiCollectors.size();
    }

    /**
     * Pairs hosts and ports from the comma-separated settings. One host with several ports gives
     * one collector per port on that host, several hosts with one port share that port, and
     * otherwise hosts and ports are paired by index; "h1,h2" with "8585" gives h1:8585 and
     * h2:8585. Two lists that are both longer than one must have equal length. Ports are parsed
     * without trimming, so "8585, 8586" throws NumberFormatException.
     */
    private void initWmiCollector() {
        final String[] collectorsHosts = WMI_PROCESS_HOST.split(",");
        final String[] colPorts = WMI_PROCESS_PORT.split(",");
        WMICollector wmiCollector;

        if (collectorsHosts == null || collectorsHosts.length == 0 || colPorts == null || colPorts.length == 0) {
           throw new ConfigurationException(ExceptionCode.INCORRECT_WMI_COLLECTOR_PARAMS, "missing WMI host and / or ports.");
        }

        if ((collectorsHosts.length > 1 && colPorts.length > 1) &&
            (collectorsHosts.length != colPorts.length)) {
            throw new ConfigurationException(ExceptionCode.INCORRECT_WMI_COLLECTOR_PARAMS, "a mismatch in the number of hosts and ports.");
        }

        wmiCollectors = new ArrayList<WMICollector>();

        if ((collectorsHosts.length == 1) && (colPorts.length > 1)) {
        	for (int i = 0; i < colPorts.length; i++) {
            		wmiCollector = new WMICollector();
            		wmiCollector.host = collectorsHosts[0];
            		wmiCollector.port = Integer.valueOf(colPorts[i]);

            		wmiCollectors.add(wmiCollector);
        	}
        } else if ((collectorsHosts.length > 1) && (colPorts.length == 1)) {
		for (int i = 0; i < collectorsHosts.length; i++) {
            		wmiCollector = new WMICollector();
            		wmiCollector.host = collectorsHosts[i];
            		wmiCollector.port = Integer.valueOf(colPorts[0]);

            		wmiCollectors.add(wmiCollector);
        	}
        } else {
        	for (int i = 0; i < collectorsHosts.length; i++) {
            		wmiCollector = new WMICollector();
            		wmiCollector.host = collectorsHosts[i];
            		wmiCollector.port = Integer.valueOf(colPorts[i]);

            		wmiCollectors.add(wmiCollector);
        	}
        }
    }

    /**
     * A 401 status counts as denied. Otherwise an empty body does not, and a body counts as denied
     * when the regex helper's checkAccessDenied returns false for the URL.
     */
    private boolean isHttpAccessDenied(String url, WmiHttpResponse response) {
        if (response.getStatusCode() == 401) {
        	logger.debugex("HTTP status 401 on URL: " + url);
            return true;
        }

        if (StringUtil.nil(response.getResponse())) {
            return false;
        }

        boolean isAccessDenied = !RegexCommandValidationHelper.checkAccessDenied(url, response.getResponse());

        if (isAccessDenied) {
          logger.debugex("HTTP access denied by regex");
        }
        return isAccessDenied;
    }

    /**
     * True when the path has no double quote, carriage return or line feed, so it stays a single
     * quoted argument to type.
     */
    private static boolean isQuotableLocalPath(String filePath) {
        return filePath.indexOf('"') < 0 && filePath.indexOf('\r') < 0 && filePath.indexOf('\n') < 0;
    }

    /**
     * Case-insensitive extension test: "C:\App\Tool.EXE" counts as binary and "notes.txt" does
     * not. Binary paths skip the PowerShell read and the remote type.
     */
    private boolean isBinaryFile(String filePath) {
        if (StringUtil.nil(filePath)) {
            return false;
        }
        String lowerFilePath = filePath.toLowerCase();

        return (lowerFilePath.endsWith(".dll") ||
                    lowerFilePath.endsWith(".jar") ||
                    lowerFilePath.endsWith(".bin") ||
                    lowerFilePath.endsWith(".exe"));
    }

    /**
     * Commands whose whole text matches ignoreErrorsOnCommandsRegex are not recorded. The default
     * ".*rctrlx .*" skips any command containing "rctrlx ".
     */
    private void addPermissionProblem(String command, String response) {
        if (!StringUtil.nil(ignoreErrorsOnCommandsRegex) &&
            command.matches(ignoreErrorsOnCommandsRegex)) {
            return;
        }

        buildAndAddPermissionMessage(command, response);
    }

    public long getMaxBytesInResponse() {
        return maxBytesInResponse;
    }

    public void setMaxBytesInResponse(long maxBytesInResponse) {
        this.maxBytesInResponse = maxBytesInResponse;
    }

    @Override
    public boolean isCacheActive() {
        return false;
    }

    /**
     * Reads the stream as UTF-8 in 8192-character chunks. The elapsed-time check runs only after
     * each read returns, so a single blocked read is limited by the connection's read timeout
     * rather than by this check. maxBytes is compared with the characters read so far, so the 20
     * MB default allows 20971520 characters. A maxBytes of 0 disables the size limit, and a
     * timeout of 0 or less disables the time limit.
     */
    public static String readInputStreamWithTimeout(InputStream inputStream, long timeout, long maxBytes) throws IOException {
        StringBuilder result = new StringBuilder();
        int len;
        int buf_size = 8192;
        char [] buf = new char[buf_size];
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        long start = System.currentTimeMillis();

        while ((len = reader.read(buf, 0, buf_size)) != -1) {
            if (timeout > 0 && (System.currentTimeMillis() - start) > timeout)
                throw new IOException("Timeout expired while reading input stream. Current result: " + result.toString());

            if (maxBytes != 0 && (result.length() + len) > maxBytes) {
                throw new IOException("Max bytes length in steam exceeded the max allowed (" + maxBytes + "). " +
                		"First 256 bytes: " + result.substring(0, 256));
            }

            result.append(buf, 0, len);
        }

        return result.toString();
    }

    public void getWindowsDomainUsername(String username) {
        if (username == null) {
            return;
        }

        String[] domainAndUser = splitUserName(username, useDotInDomainlessUser());
        windowsDomain = domainAndUser[0];

        if (StringUtil.nil(windowsDomain)) {
        	windowsDomain = getDomain();
        }

        windowsUser = domainAndUser[1];
    }

    public static String[] splitUserName(String username, boolean useDotInDomainlessUser) {
        String [] domainAndUser = new String[2];

        if (username.contains("\\")) {
            domainAndUser[0] = username.substring(0, username.indexOf("\\"));

            if (".".equals(domainAndUser[0])) {
                if (useDotInDomainlessUser) {
                    domainAndUser[0] = ".";
                } else {
                    domainAndUser[0] = "";
                }
            }

            domainAndUser[1] = username.substring(username.indexOf("\\") + 1);
        } else if (username.contains("@")) {
            domainAndUser[0] = username.substring(username.indexOf("@") + 1);
            domainAndUser[1] = username.substring(0, username.indexOf("@"));
        } else {
            domainAndUser[0] = null;
            domainAndUser[1] = username;
        }

        return domainAndUser;
    }

    /**
     * Supplies the domain for names that carry none: the configured default first, then this
     * machine's USERDOMAIN when that option is on and the MID runs on Windows, otherwise null.
     */
    public String getDomain() {
        if (StringUtil.notNil(fDefaultDomain)) {
            return fDefaultDomain;
        }

        if (fUseLocalDomain && SystemUtil.isWindows()) {
            return java.lang.System.getenv("USERDOMAIN");
        }

        return null;
    }

    /**
     * Static form with no getDomain fallback, so a plain name yields null.
     */
    public static String getWindowsDomain(String username) {
        String[] userAndDomain = splitUserName(username, useDotInDomainlessUser());

        if (userAndDomain == null) {
            return null;
        }

        return userAndDomain[0];
    }

    public static String getWindowsUser(String username) {
        String[] userAndDomain = splitUserName(username, useDotInDomainlessUser());

        if (userAndDomain == null) {
            return null;
        }

        return userAndDomain[1];
    }

    @Override
    public void loadTestCredentials() {

    }

    /**
     * Loads settings from the MID configuration into fields, and each one keeps its default when
     * the property is empty. Order matters at the end: the WinRM port and the protocol flag must
     * be read before the https choice and before the target port is set.
     */
    private void initParams() {
        String temp;

        temp = Config.get().getProperty(MIDConfigParameter.WMI_PROCESS_PORT.getName());

        if (StringUtil.notNil(temp)) {
            WMI_PROCESS_PORT = temp;
        }

        temp = Config.get().getProperty(MIDConfigParameter.WMI_PROCESS_HOST.getName());

        if (StringUtil.notNil(temp)) {
            WMI_PROCESS_HOST = temp;
        }

        temp = Config.get().getProperty(MIDConfigParameter.WMI_PROCESS_PROTOCOL.getName());

        if (StringUtil.notNil(temp)) {
            WMI_PROCESS_PROTOCOL = temp;
        }

        // The timeout defaults to 60000 ms and the property is read in milliseconds;
        // buildRequestXml sends it in seconds.
        timeout = 60 * 1000;
        temp = Config.get().getProperty("mid.sa.wmi.timeout");

        if (StringUtil.notNil(temp)) {
            timeout = Integer.valueOf(temp);
        }

        retryCount = 1;
        temp = Config.get().getProperty("mid.sa.wmi.retry");

        if (StringUtil.notNil(temp)) {
            retryCount = Integer.valueOf(temp);
        }

        temp = Config.get().getProperty("mid.sa.wmi.max_bytes_in_response");

        if (StringUtil.notNil(temp)) {
            maxBytesInResponse = Long.valueOf(temp);
        }

        temp = Config.get().getProperty(MIDConfigParameter.GET_FILE_ON_SHARED_DRIVE_FROM_COLLECTOR.getName());

        // Boolean.valueOf returns false for a missing value or any value other than "true", so the
        // shared-drive read in getFile is on only when this property is "true", whatever the
        // field's default.
        if (!Boolean.valueOf(temp)) {
            getFileOnSharedDriveFromCollector = false;
        }

        temp = Config.get().getProperty("mid.sa.wmi.access_denied_regex");

        // A configured pattern replaces the whole default list rather than adding to it.
        if (StringUtil.notNil(temp)) {
            ACCESS_DENIED_REGEX = temp;
        }

        temp = Config.get().getProperty("mid.sa.wmi.ignore_errors_on_commands_regex");

        if (StringUtil.notNil(temp)) {
           ignoreErrorsOnCommandsRegex = temp;
        }

        // send makes sendRetryCount + 1 attempts, so a value of 0 means a single attempt.
        temp = Config.get().getProperty("mid.sa.wmi.send_retry_count");
        if (StringUtil.notNil(temp)) {
           sendRetryCount = Integer.valueOf(temp);
        }

        WMI_MUI_ACTIVE = Config.get().getBooleanProperty(MIDConfigParameter.WMI_PROCESS_MUI, false);

        temp = Config.get().getProperty(MIDConfigParameter.POWERSHELL_API_WINRM_REMOTE_PORT);
        if (StringUtil.notNil(temp)) {
            fWinRmPort = temp;
        }

        temp = Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL);
        if (StringUtil.notNil(temp)) {
            // WinRM is chosen when the protocol setting equals "winrm" in any letter case; any
            // other value switches it off.
            fIsWinRM =  temp.toLowerCase().equals("winrm");
        }

        // https is used only for the exact port string "5986"; every other port keeps http.
        if ("5986".equals(fWinRmPort))
            fWinRmProtocol = "https";

        // The PowerShell preference defaults to on here, overriding the field's false default.
        // Fallback to the collector also defaults to on.
        fUsePowershell = Config.get().getBooleanProperty("mid.sa.prefer_powershell", true);
        fPowershellFallback = Config.get().getBooleanProperty("mid.sa.prefer_powershell_fallback", true);

        fDefaultDomain = Config.get().getProperty("mid.sa.default_domain");
        fUseLocalDomain = Config.get().getBooleanProperty("mid.sa.use_local_domain", false);
        fReplaceDomainOnAffinityCred = Config.get().getBooleanProperty("sa.mid.replace_domain_on_affinity_cred", true);

        temp = Config.get().getProperty("mid.sa.extended_timeout_factor");
        if (StringUtil.notNil(temp))
            fExtendedTimeoutFactor = Double.parseDouble(temp);

        fReplaceDomainOnAffinityCred = Config.get().getBooleanProperty("sa.mid.hide_password_in_command_response", true);
        fUseProbeForWildcardRegQuery = Config.get().getBooleanProperty("sa.mid.use_probe_for_wildcard_reg_query", false);
        fChangeFilePermissionAfterPut = Config.get().getBooleanProperty("sa.mid.change_file_permission_after_put", true);

        temp = Config.get().getProperty("mid.sa.wmi.additional_wait_time");
        if (StringUtil.notNil(temp)) {
            fAdditionalWaitTime = Integer.parseInt(temp);
        }

        temp = Config.get().getProperty("mid.sa.wmi.retry_put_file_count");
        if (StringUtil.notNil(temp)) {
            fRetryPutFileCount = Integer.parseInt(temp);
        }

        temp = Config.get().getProperty("mid.sa.wmi.retry_put_file_wait");
        if (StringUtil.notNil(temp)) {
            fRetryPutFileWaitMs = Integer.parseInt(temp);
        }

        temp = Config.get().getProperty("mid.sa.wmi.wait_between_retry_ms");
        if (StringUtil.notNil(temp)) {
            fWaitBetweenRetry = Integer.parseInt(temp);
        }

        // port is the target host's port: the WinRM port when WinRM is on, otherwise 135 unless
        // mid.sa.wmi.port_for_scanning sets another value. Collector ports are kept separately.
        port = 135;

        if (isWinRM()) {
            port = Integer.parseInt(fWinRmPort);
        } else {
            temp = Config.get().getProperty("mid.sa.wmi.port_for_scanning");
            if (StringUtil.notNil(temp)) {
                port = Integer.parseInt(temp);
            }
        }
    }

    /**
     * Copies the collector settings to another provider. A comma-separated port list is passed as
     * 0, which the setter treats as keep-current, so "8585" passes 8585 while "8585,8586" passes 0
     * and the other provider keeps its own port. The host list is copied as it is.
     */
    @Override
    public void copyHostAndPortParameters(WMIProvider newWmi) {
        newWmi.setInterProcessCommHostProtocolPort(WMI_PROCESS_HOST, WMI_PROCESS_PROTOCOL, WMI_PROCESS_PORT.contains(",") ? 0 : Integer.valueOf(WMI_PROCESS_PORT));
    }

    /**
     * Runs a command on the host through the Powershell probe's launchProcess. The command is
     * passed as the cmd parameter, which the script text references as '${cmd}'.
     */
    @Override
    public String executeCommandUsingPowershell(String command) {
        logger.debugex("Executing WMI command on host " + host + " using powershell. command: " +  hideStrings(command));
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", command);
        return executePowershellScript("launchProcess -computer $computer -cred $cred -command '${cmd}'",
               params);
    }

    /**
     * The command is the whole script, and no parameters are passed.
     */
    public String executePowerShellGetRegistryCommand(String command) {
        logger.debugex("Executing WMI command on host " + host + " using powershell. command: " +  hideStrings(command));
        Map<String, String> params = new HashMap<String, String>();
        return executePowershellScript(command, params);
    }

    /**
     * Runs a PowerShell script through the Powershell probe on a Windows MID and returns standard
     * output followed directly by standard error. The caller's map is copied before the fixed keys
     * are added. A probe exception, error output with no standard output, or error text containing
     * "Failed to access target system" each throw. A non-Windows MID returns null.
     */
    @Override
    public String executePowershellScript(String script, Map<String, String> paramsArgs) {
        logger.debugex("Executing powershell script on host " + host);
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(paramsArgs);
        if (!SystemUtil.isWindows()) {
            logger.debugex("Powershell script can not be executed since MID is not running Windows");
            return null;
        }
        params.put("source", host);
        if (StringUtil.notNil(script)) {
            params.put("temp_script.ps1", script);
        }
        params.put("name", "WMI Provider PowerShell");
        params.put("topic", "Powershell");
        params.put("skip_test", "true");
        ScriptRunner probe = new Powershell(params);

        try {
            probe.probe();
        } catch (Exception e) {
            throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, e.getMessage());
        }

        ScriptResult res = probe.getScriptResult();
        StringBuilder sb = new StringBuilder();

        if (StringUtil.notNil(res.getStandardError()) && StringUtil.nil(res.getStandardOutput())) {
            throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, res.getStandardError());
        }
        if (res.getStandardError() != null && res.getStandardError().contains("Failed to access target system")) {
            throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, res.getStandardError());
        }

        if (StringUtil.notNil(res.getStandardOutput())) {
            sb.append(res.getStandardOutput());
        }
        if (StringUtil.notNil(res.getStandardError())) {
            sb.append(res.getStandardError());
        }

        return sb.toString();
    }

    /**
     * Loads a script through FileSystem and runs it. A missing file or empty content returns null
     * rather than throwing.
     */
    @Override
    public String executePowershellScriptFromFile(String scriptFile, Map<String, String> params) {
        File file = FileSystem.get().getScript(scriptFile);
        if (file == null) {
            return null;
        }
        String script = readFile(file.getAbsolutePath());
        if (StringUtil.notNil(script)) {
            return executePowershellScript(script, params);
        } else {
            return null;
        }
    }

    @Override
    public boolean isWinRM() {
        return fIsWinRM;
    }

    public boolean useProbeForWildcardRegQuery() {
        return fUseProbeForWildcardRegQuery;
    }

    @Override
    public void setUseProbeForWildcardRegQuery(boolean useProbeForWildcardRegQuery) {
        fUseProbeForWildcardRegQuery = useProbeForWildcardRegQuery;
    }

    /**
     * Read from configuration on every call: a missing value, or "true" in any letter case, means
     * true, and anything else means false.
     */
    private static boolean useDotInDomainlessUser() {
        String temp = Config.get().getProperty("mid.sa.wmi.use_dot_in_domainless_user");

        if (StringUtil.nil(temp)) {
            return true;
        }

        if ("true".equals(temp.toLowerCase())) {
           return true;
        }

        return false;
    }

    /**
     * Default namespace for executeQuery(query), invokeMethod and getMethods.
     */
    public static final String CIMV2_NAMESPACE = "\\root\\cimv2";
    /**
     * Random per instance and sent as connectionId on each request, so terminateConnection names
     * the same connection the requests used.
     */
    private String uuidStr = UUID.randomUUID().toString();
    private static final DiscoLog logger = DiscoLog.getLogger(WMIProviderImpl.class);
    /**
     * Set while terminate() is sending, so a nested call returns early.
     */
    private boolean bInTerminate = false;
    /**
     * Collector address defaults. The host and port may be comma-separated lists, which
     * initWmiCollector pairs up.
     */
    private String WMI_PROCESS_PORT = "8585";
    private String WMI_PROCESS_HOST = "localhost";
    private String WMI_PROCESS_PROTOCOL = "http";
    /**
     * Compared with the characters read by readInputStreamWithTimeout; 0 turns the limit off.
     */
    private long maxBytesInResponse = 20L * 1024L * 1024L; // 20MB
    private boolean getFileOnSharedDriveFromCollector = true;
    /**
     * Last error text from a collector reply, from send or from a service starter. Each operation
     * reads it right after a failed parse to choose between moving on to another credential and
     * failing.
     */
    private String errorMessage = "";
    private String MIN_DOT_NET_VERSION_REQUIRED = "3.5.1,4.0,4.5";
    /**
     * isAccessDenied matches these alternatives case-insensitively anywhere in an error message.
     */
    private String ACCESS_DENIED_REGEX = "Access is denied|Access denied|service installation failed|User credentials cannot be used for local connections|System error 1312|generic failure|Insufficient privilege|user rights|HRESULT: 0x800706BA";
    /**
     * Static, so the .NET check and the service start are shared by all instances in the JVM. Once
     * true, the checks are skipped, and a failed restart can set the service flag back to false.
     */
    private static boolean fIsDotNetOK = false;
    private static boolean fIsWmiCollectorServiceStarted = false;
    private WmiNamespaceManager namespaceManager = new WmiNamespaceManagerImpl();
    /**
     * Built lazily by getWmiCollector or getWmiCollectorCount and never rebuilt afterwards.
     */
    private List<WMICollector> wmiCollectors;
    private String ignoreErrorsOnCommandsRegex = ".*rctrlx .*";
    private int sendRetryCount = 2;
    private String fPrivCommandAffinity;
    /**
     * Cleared temporarily by getCurrentLanguageOnHost so that nested commands skip the language
     * switch.
     */
    private boolean WMI_MUI_ACTIVE = false;
    /**
     * Scratch values written by getWindowsDomainUsername while requests are built, and read by
     * createTextFile's error text.
     */
    private String windowsUser = "";
    private String windowsDomain = "";
    /**
     * Set once the first language switch has been attempted.
     */
    private boolean isEnglishSet = false;
    private boolean fIsWinRM = false;
    private String fWinRmPort = "5985";
    private String fWinRmProtocol = "http";
    /**
     * Starting at 0 lets the first collector restart happen at once.
     */
    private static long fLastCollectorRestartTime = 0L;
    private boolean fUsePowershell = false;
    private boolean fPowershellFallback = true;
    private PowerShellSessionHandler fPowerShellHandler = new PowerShellSessionHandler();
    private String fDefaultDomain;
    private boolean fUseLocalDomain;
    private WmiErrorAnalyzerManager fErrorAnalyzer = new WmiErrorAnalyzerManager();
    private boolean fReplaceDomainOnAffinityCred = true;
    private double fExtendedTimeoutFactor = 2.0;
    private boolean fUseProbeForWildcardRegQuery = false;
    private boolean fChangeFilePermissionAfterPut = true;
    /**
     * Added to the provider timeout for the HTTP read in singleSend.
     */
    private int fAdditionalWaitTime = 30 * 1000;
    private int fRetryPutFileCount = 1;
    private int fRetryPutFileWaitMs = 2000;
    private int fWaitBetweenRetry = 3000;
    
    
	public void setUsePowerShell(boolean isPowerShell) {
		fUsePowershell = isPowerShell;
		
	}

	public static long getLastCollectorRestartTime() {
		return fLastCollectorRestartTime;
	}

	public static void setLastCollectorRestartTime(long fLastCollectorRestartTime) {
		WMIProviderImpl.fLastCollectorRestartTime = fLastCollectorRestartTime;
	}

	public PowerShellSessionHandler getSessionHandler() {
		return fPowerShellHandler;
	}

	/**
	 * Closes the PowerShell session without checking isActive and without telling the collectors,
	 * unlike terminate().
	 */
	public void closeSession() {
		if (fPowerShellHandler != null) {
			fPowerShellHandler.closeSession(timeout);
		}
		
	}
	
    
}
