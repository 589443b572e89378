/*
 * Runs generated or supplied PowerShell scripts against a target computer by launching
 * powershell.exe with a fixed wrapper command, and turns the exit status into probe errors or
 * success. A run starts in runScript, which picks either the credential path, trying each Windows
 * credential from the credentials provider, or the no-credential path that relies on the MID
 * service account. Both paths build the command in getCommand, which fills shared ParamString
 * templates and gathers environment variables, including DPAPI-protected username and password and
 * the script parameters. Each run resets and then captures the PowerShell process ID from a marker
 * output line, so that a timeout can kill the process by PID.
 */
package com.quavonia.mid.probe;

import com.github.windpapi4j.InitializationFailedException;
import com.glide.util.AutomationEncrypter;
import com.glide.util.CommandRunner;
import com.glide.util.Log;
import com.glide.util.ParamString;
import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.powershell.PowerShellUtils;
import com.quavonia.mid.probe.util.PowershellProcessRunner;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.config.WindowsDPAPIEncrypter;
import com.quavonia.mid.win.powershell.api.RemotePowerShellSession;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.automation_common.integration.exceptions.ErrorType;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.mid.config.IMidServerEncrypter;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsDebugInfo;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ExecutionContext;
import com.draritra.sw.providers.wmi.WmiPowershellWmiRunnerHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Powershell extends ScriptRunner {
    /**
     * Used both to read script files and to turn clear text into bytes before DPAPI encryption, so
     * the two stay consistent.
     */
    private static final Charset ENCODING = StandardCharsets.UTF_8;

    private static final Logger fLogger = LoggerFactory.getLogger(Powershell.class);

    /**
     * Run once per JVM by determinePowershellPath when no configured path exists; its first output
     * line is taken as the full path of powershell.exe.
     */
    private static final String CMD_WHERE_POWERSHELL = "where.exe powershell.exe";
    private static final String SYSTEM32_DIR = "System32";
    /**
     * Swapped in for System32 so that a 32-bit JVM reaches the native 64-bit PowerShell folder
     * instead of the redirected one.
     */
    private static final String SYSNATIVE_DIR = "Sysnative";

    protected static final String POWERSHELL_SCRIPT_EXT = ".PS1";
    protected static final String POWERSHELL_PARAMETER_PREFIX = "powershell_";
    /**
     * All of these prefixes begin with POWERSHELL_PARAMETER_PREFIX, so addScriptParameters must
     * test the longer prefixes before the shorter one or every key would be taken as encrypted.
     */
    protected static final String POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX = "powershell_param_";
    protected static final String POWERSHELL_TRUE_PARAMETER_PREFIX = "powershell_true_";
    protected static final String POWERSHELL_FALSE_PARAMETER_PREFIX = "powershell_false_";
    protected static final String POWERSHELL_NULL_PARAMETER_PREFIX = "powershell_null_";
    /**
     * Relative path, resolved against the process working directory; PSSCRIPTFILE is the wrapper
     * script that receives the user script and the flags below.
     */
    protected static final String POWERSHELL_SCRIPT_DIR = "scripts" + File.separator + "PowerShell";
    protected static final String PSSCRIPTFILE = POWERSHELL_SCRIPT_DIR + File.separator + "PSScript.ps1";

    /**
     * A probe parameter named powershell_true_use_mid_service_account turns on fUseMidService,
     * which makes useCredentials return false; the same key is also passed to the script as a true
     * switch.
     */
    protected static final String USE_MID_SERVICE_ACCOUNT = POWERSHELL_TRUE_PARAMETER_PREFIX + "use_mid_service_account";

    /**
     * Flag pairs substituted whole into the wrapper command, so each value already holds the
     * switch name and its PowerShell boolean literal.
     */
    protected static final String NO_CREDENTIALS = "-useCred $false";
    protected static final String USE_CREDENTIALS = "-useCred $true";

    protected static final String IS_MID = "-ismid $true";
    protected static final String IS_NOT_MID = "-ismid $false";

    protected static final String IS_RUNBOOK = "-isDiscovery $false";
    protected static final String IS_DISCOVERY = "-isDiscovery $true";

    protected static final String DEBUG_TRUE = "-debug $true";
    protected static final String DEBUG_FALSE = "-debug $false";

    protected static final String SKIP_TEST_TRUE = "-skipTest $true";
    protected static final String SKIP_TEST_FALSE = "-skipTest $false";

    /**
     * Placeholder names used inside the ${...} templates below; each must match the name given to
     * setParameter exactly.
     */
    protected static final String PSSCRIPT = "psscript";
    protected static final String POWERSHELL = "powershell";
    protected static final String PATH = "path";
    protected static final String COMMAND = "command";
    protected static final String COMPUTER = "computer";
    protected static final String USER = "user";
    protected static final String PASSWORD = "password";
    protected static final String USERSCRIPT = "userscript";
    protected static final String USECRED = "usecred";
    protected static final String ISMID = "ismid";
    protected static final String ISDISCO = "isdisco";
    protected static final String SKIP_TEST = "skip_test";
    protected static final String KEY = "key";
    protected static final String VALUE = "value";
    protected static final String GENERIC_PARAMS = "genericparams";
    protected static final String WARNING = "warning";
    protected static final String CREDENTIAL_ID = "credential_id";
    protected static final String CREDENTIAL_TAG = "credential_tag";

    /**
     * Environment variable names under which tryOneCredential hands the credential to the script,
     * DPAPI-encrypted when possible.
     */
    protected static final String USER_ENV_KEY = "SNCUser";
    protected static final String PASS_ENV_KEY = "SNCPass";

    /**
     * Older property names, read only as the default when the MIDConfigParameter properties for
     * the same settings are absent.
     */
    protected static final String MID_PROPERTY_POWERSHELL_COMMAND_PARAMETER_PASSING = "mid.property" + ".powershell"
            + ".command.parameter_passing";
    protected static final String MID_PROPERTY_POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING = "mid.property"
            + ".powershell.command" + ".script.parameter_passing";
    /**
     * Example: a probe parameter powershell_param_Port becomes the environment variable SNC_Port;
     * WinRM settings use the same prefix.
     */
    protected static final String SNC_ENV_PREFIX = "SNC_";

    private static final String PID_OUTPUT_KEY = "SNC_PowerShell_PID";
    /**
     * Whole-line match with optional surrounding whitespace, so a line such as "
     * SNC_PowerShell_PID=4120 " yields 4120, while any other text on the line stops the match.
     */
    static final Pattern PID_OUTPUT_PATTERN = Pattern.compile(
                    "^\\s*" + PID_OUTPUT_KEY + "=(\\d+)\\s*$");
    /**
     * We include `-noprofile` in the main powershell options
     * so that the current user's profile won't be loaded.
     * 
     * We also ensure that the PowerShell output encoding is
     * set to UTF8 so that we can capture accented characters.
     */
    private static final String OPTIONS = "-executionpolicy unrestricted -noninteractive -nologo -noprofile";
    private static final String UTF8_OUTPUT_CMD = "[Console]::OutputEncoding = [Text.UTF8Encoding]::UTF8";
    /**
     * $pid is PowerShell's own process ID; printing it before the main script runs means the ID is
     * known even if the script later hangs.
     */
    private static final String PID_OUTPUT_CMD = "Write-Output " + PID_OUTPUT_KEY + "=$pid";
    private static final String MAIN_SCRIPT_CMD =
            "& ${"
            + PSSCRIPT
            + "} "
            + "${computer} ${user} ${password} ${userscript} ${genericparams} ${usecred} ${ismid} ${isdisco} ${debug} ${log_info} ${skip_test}";
    /**
     * Exits with the exit code of the last external program that was run,
     * so this command must be the last one in the chain.
     */
    private static final String EXIT_CODE_CMD = "exit $LASTEXITCODE";
    /**
     * Order matters: the output encoding is set first so the PID line and script output come out
     * as UTF-8, the PID line comes before the script, and the exit must be last so that
     * $LASTEXITCODE is the wrapper script's code.
     */
    private static final String FULL_CMD = String.join("; ",
            UTF8_OUTPUT_CMD,
            PID_OUTPUT_CMD,
            MAIN_SCRIPT_CMD,
            EXIT_CODE_CMD);
    /**
     * The full command line that this probe wants to run.
     */
    protected static final String DEFAULT_PARAM_STRING = "${" + POWERSHELL + "} "
            + OPTIONS + " -command \"& { "
            + FULL_CMD
            + " }\"";
    /**
     * Example: with path "C:\Windows\System32\WindowsPowerShell\v1.0\" this gives the full exe
     * path; with an empty path it gives just powershell.exe and lets the system search path
     * resolve it.
     */
    protected static final String POWERSHELL_PARAM = "${" + PATH + "}powershell.exe";
    protected static final String COMPUTER_PARAM = "-" + COMPUTER + " ${" + COMPUTER + "}";
    protected static final String USER_PARAM = "-" + USER + " ${" + USER + "}";
    protected static final String PASSWORD_PARAM = "-" + PASSWORD + " ${" + PASSWORD + "}";
    protected static final String SCRIPT_PARAM = "-script ${script}";
    /**
     * Example: key 'Name' and value 'x' give "'Name' 'x'"; the boolean and null templates take no
     * value and emit $true, $false or $null instead.
     */
    protected static final String GENERIC_PARAM = "${" + KEY + "} ${" + VALUE + "}";
    protected static final String TRUE_PARAM = "${" + KEY + "} $true";
    protected static final String FALSE_PARAM = "${" + KEY + "} $false";
    protected static final String NULL_PARAM = "${" + KEY + "} $null";
    private static final String LOG_INFO = "log_info";
    private static final String LOG_INFO_TRUE = "-logInfo " + "$true";
    private static final String LOG_INFO_FALSE = "-logInfo " + "$false";
    private static final String SNC_ENCRYPTED_VARS = "SNCEncryptedVars";

    /**
     * Exit codes from the wrapper script: 1 means no credential worked, 3 is the same failure
     * without credentials, and 4 is an error raised by the user script.
     */
    protected static final int SUCCESS = 0;
    protected static final int ACCESS_DENIED = 1;
    protected static final int ACCESS_DENIED_NOCRED = 3;
    protected static final int ERROR_FROM_SCRIPT = 4;
    /**
     * Taken from the shared ErrorType so that it matches the status ProcessRunner reports when the
     * command exceeds getTimeout.
     */
    protected static final int COMMAND_TIMEOUT = ErrorType.COMMAND_TIMEOUT.getErrorCode();
    protected static final int PARAMETER_ERROR = 99;
    protected static final int THREAD_PERMITS = 3;

    private static final long UNKNOWN_PID = -1;

    /**
     * Only Windows credentials are requested from the provider and recorded in debug info.
     */
    private static final CredentialType[] CREDENTIAL_TYPES =
            new CredentialType[] { CredentialType.WINDOWS };

    /**
     * Shared by all instances and set once in the static block; null when DPAPI is disabled or
     * fails to start, in which case encryptWithDPAPI returns clear text.
     */
    private static final WindowsDPAPIEncrypter fDPAPIEncrypter;
    /**
     * Cache for the System32-style directory found by determinePowershellPath; guarded by that
     * method's class lock.
     */
    private static String fPowershellExe = null;

    protected ParamString fCommandParam;
    protected ParamString fPowershellParam;
    protected ParamString fComputerParam;
    protected ParamString fUserParam;
    protected ParamString fPasswordParam;
    protected ParamString fScriptParam;
    protected ParamString fGenericParam;
    protected ParamString fTrueParam;
    protected ParamString fFalseParam;
    protected ParamString fNullParam;

    protected boolean fUseLocalMIDServiceUser = true;
    protected boolean fCleanupScripts = true;
    protected boolean fCommandParameterPassing = false;
    protected boolean fCommandScriptParameterPassing = false;
    protected boolean fUseMidService = false;
    protected boolean fPowershellLogInfo = false;

    /**
     * Reset to UNKNOWN_PID by createProcessRunner before every run and set from output by
     * captureProcessID; handleCommandTimeout kills only when it holds a real ID.
     */
    private long fPID = UNKNOWN_PID;

    /**
     * Read once per instance at construction; when true, probe first offers the work to the WMI
     * runner handler.
     */
    private boolean fPreferPowershell = Config.get().getBooleanProperty("mid.sa.prefer_powershell_wmi_runner", false);

    static {
        // Stays null unless DPAPI is enabled and an encrypter is obtained; final fields need
        // exactly one assignment, hence the local.
        WindowsDPAPIEncrypter dpapiEnc = null;

        Config conf = Config.get();
        if (!conf.getBooleanProperty(MIDConfigParameter.MID_DISABLE_WINDOWS_DPAPI, false)) {
            IMidServerEncrypter enc = conf.getEncrypter();
            // Reuses the MID configuration's encrypter when it is already a DPAPI one rather than
            // creating a second instance.
            if (enc instanceof WindowsDPAPIEncrypter) {
                dpapiEnc = (WindowsDPAPIEncrypter) enc;
            } else {
                try {
                    dpapiEnc = new WindowsDPAPIEncrypter();
                } catch (InitializationFailedException | UnsupportedOperationException ex) {
                    // Failure is not fatal: the probe still runs, but SNCUser and SNCPass are then
                    // passed unencrypted.
                    fLogger.warn("Error initializing DPAPI, PowerShell credential will be unencrypted");
                    fLogger.warn(ex);
                }
            }
        }

        fDPAPIEncrypter = dpapiEnc;
    }

    /**
     * init runs after the superclass has stored the parameters, since it reads them through
     * hasParameter and getBooleanParameter.
     */
    public Powershell(Map<String, String> parameters) {
        super(parameters);
        init();
    }
    
    /**
     * Falls through to the ScriptRunner probe whenever the preferred WMI runner is off or its
     * handleProbe returns false.
     */
    @Override
    public void probe() throws InvalidCommandException { 
        if (fPreferPowershell) {
            WmiPowershellWmiRunnerHandler handler = new WmiPowershellWmiRunnerHandler(this);
            if (handler.handleProbe()) {
                return;
            }
        }
        
        super.probe();
    }

    /**
     * A fresh CredentialsDebugInfo collects the decisions made by useCredentials and the chosen
     * run path for this single script.
     */
    @Override
    public ProcessRunner runScript(File file) {
        CredentialsDebugInfo debugInfo = new CredentialsDebugInfo();

        return useCredentials(debugInfo) ?
                runCredentialScript(file, debugInfo) :
                    runNoCredentialScript(file, debugInfo);
    }

    /**
     * Builds all parameter templates and reads per-run settings; called again by a subclass
     * override must keep these fields set before getCommand is used.
     */
    protected void init() {
        fCommandParam = new ParamString(DEFAULT_PARAM_STRING);
        fPowershellParam = new ParamString(POWERSHELL_PARAM);
        fComputerParam = new ParamString(COMPUTER_PARAM);
        fUserParam = new ParamString(USER_PARAM);
        fPasswordParam = new ParamString(PASSWORD_PARAM);
        fScriptParam = new ParamString(SCRIPT_PARAM);
        fGenericParam = new ParamString(GENERIC_PARAM);
        fTrueParam = new ParamString(TRUE_PARAM);
        fFalseParam = new ParamString(FALSE_PARAM);
        fNullParam = new ParamString(NULL_PARAM);

        fUseMidService = getBooleanParameter(USE_MID_SERVICE_ACCOUNT);
        fExtension = POWERSHELL_SCRIPT_EXT;

        // Without a workflow parameter the script generator is chosen by the wql parameter; with
        // one, the inherited generator is left as it is.
        if (!hasParameter("workflow"))
            fScriptGenerator =
            hasParameter("wql") ? "GenerateWQLScriptPS1" : "GenerateWMIScriptPS1";

        // Fallback to the local MID service account after credentials fail is off when a
        // credential tag narrows the choice or when the fallback property is false.
        if (hasParameter(CREDENTIAL_TAG)
                || !Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_LOCAL_MID_SERVICE_CREDENTIAL_FALLBACK, true)) {
            fUseLocalMIDServiceUser = false;
        }

        // Lookup order: the MIDConfigParameter property, then the older mid.property name, then
        // the field's default of false.
        fCommandParameterPassing =
                Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_COMMAND_PARAMETER_PASSING,
                        Config.get().getBooleanProperty(MID_PROPERTY_POWERSHELL_COMMAND_PARAMETER_PASSING,
                                fCommandParameterPassing));
        fCommandScriptParameterPassing =
                Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING,
                        Config.get().getBooleanProperty(MID_PROPERTY_POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING,
                                fCommandScriptParameterPassing));
        fPowershellLogInfo = Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_LOG_INFO, false);
    }

    /**
     * Command without a user or password; an empty user makes USECRED resolve to NO_CREDENTIALS.
     */
    protected String getCommand(File file, List<String> envVars) {
        return getCommand(file, "", "", envVars);
    }

    /**
     * Returns the complete command line, or null when addScriptParameters fails; envVariables,
     * when given, is filled with the variables the process needs, and a null list gets a throwaway
     * one.
     */
    protected String getCommand(File file, String user, String password, List<String> envVariables) {
        List<String> envVars = (envVariables == null ? new ArrayList<String>() : envVariables);

        // Each WinRM setting reported by the callback becomes an SNC_name=value variable; errors
        // are only logged so the command is still built without them.
        try {
            // Set WinRM Config in environment variables.
            RemotePowerShellSession.setWinRMConfig((name, value) -> {
                envVars.add("SNC_" + name + "=" + value);
            });
        } catch (CommandException | AutomationIOException e) {
            fLogger.warn(e);
        }

        // fCommandParam is one shared template, so every placeholder is set again on each call and
        // values from a previous credential are overwritten.
        fCommandParam.setParameter(POWERSHELL, getPowershellExe());
        fCommandParam.setParameter(PSSCRIPT, wrapParam(PSSCRIPTFILE));
        fCommandParam.setParameter(COMPUTER, getComputer());

        // Only when command-line passing is enabled are the user and password put on the command;
        // otherwise the script reads them from SNCUser and SNCPass.
        if (fCommandParameterPassing) {
            fCommandParam.setParameter(USER, getUser(user));
            fCommandParam.setParameter(PASSWORD, getPassword(password));
        }

        // Credentials count as used whenever a non-empty user name is given, even though the
        // password may be null as in the debug logging call.
        fCommandParam.setParameter(USECRED, StringUtil.notNil(user) ? USE_CREDENTIALS : NO_CREDENTIALS);
        fCommandParam.setParameter("debug", isDebugging() ? DEBUG_TRUE : DEBUG_FALSE);
        // The user script path is wrapped in quotes and escaped first, then embedded whole as the
        // -script argument of the wrapper.
        fScriptParam.setParameter("script", wrapParam(file.getAbsolutePath()));
        fCommandParam.setParameter(USERSCRIPT, fScriptParam.toString());
        // ismid tells the wrapper whether the target is the MID host itself; isdisco is true only
        // when the probe has no workflow parameter.
        fCommandParam.setParameter(ISMID, isLocalhost() ? IS_MID : IS_NOT_MID);
        fCommandParam.setParameter(ISDISCO, hasParameter("workflow") ? IS_RUNBOOK : IS_DISCOVERY);
        fCommandParam.setParameter(LOG_INFO, fPowershellLogInfo ? LOG_INFO_TRUE : LOG_INFO_FALSE);
        fCommandParam.setParameter(SKIP_TEST, hasParameter(SKIP_TEST) ? SKIP_TEST_TRUE : SKIP_TEST_FALSE);

        List list = new ArrayList();
        // A parameter error aborts the whole command; the error element has already been created
        // by addScriptParameters.
        if (addScriptParameters(list, envVars) != SUCCESS) {
            return null;
        }
        // Example: entries "'Verbose' $true" and "'Name' 'x'" are joined into "'Verbose' $true
        // 'Name' 'x'".
        fCommandParam.setParameter(GENERIC_PARAMS, list.size() > 0 ? StringUtil.join(list, " ") : "");

        return fCommandParam.toString();
    }

    /**
     * Determine whether or not this probe should use credentials.
     *
     * @param debugInfo a CredentialsDebugInfo object or null. If non-null,
     * debugging information is added to the CredentialsDebugInfo object.
     */
    protected boolean useCredentials(CredentialsDebugInfo debugInfo) {
        // The MID service account switch overrides every other setting and forces the
        // no-credential path.
        if (fUseMidService)
            return false;

        // With Windows credentials enabled, a remote target always uses credentials, while the MID
        // host itself needs the runbook checks.
        if (Config.get().getBooleanProperty(MIDConfigParameter.USE_WINDOWS_CREDENTIALS, true)) {
            if (isLocalhost()) {
                return credTagUseLocalMIDCredChecker(debugInfo);
            }

            return true;
        }

        // Reached only when the Windows credentials property is false; the reason is recorded for
        // debugging.
        trySetDebugInfo(debugInfo, "skipping_windows_credentials_mid_parameter_set");
        return false;
    }

    /**
     * On the MID host, credentials are used only for runbook probes, either with a credential tag
     * or when the MID service account flag is off.
     */
    private boolean credTagUseLocalMIDCredChecker(CredentialsDebugInfo debugInfo) {
        // On the MID Server host, credentials are only used for runbook probes
        if (!fUseMidService && StringUtil.nil(getParameter(CREDENTIAL_TAG)) && getBooleanParameter("used_by_runbook"))
            return true;
        else if (!StringUtil.nil(getParameter(CREDENTIAL_TAG)) && getBooleanParameter("used_by_runbook"))
            return true;

        trySetDebugInfo(debugInfo, "skipping_windows_credentials_running_on_localhost");
        return false;
    }

    /**
     * Accepts null so callers such as processContent can ask useCredentials without collecting
     * debug data.
     */
    private void trySetDebugInfo(CredentialsDebugInfo debugInfo, String text) {
        if (debugInfo != null) {
            debugInfo.tryPut(text, true);
        }
    }

    /**
     * Passed to the runner as the special output line handler; returns true when the line was the
     * PID marker so the runner can treat it apart from normal output.
     */
    private boolean captureProcessID(String outputLine) {
        Matcher m = PID_OUTPUT_PATTERN.matcher(outputLine);
        if (m.matches()) {
            fPID = Long.parseLong(m.group(1));
            return true;
        }

        return false;
    }

    /**
     * Each run gets its own runner, and the PID is cleared here so a timeout never kills a process
     * left over from an earlier attempt.
     */
    private PowershellProcessRunner createProcessRunner() {
        PowershellProcessRunner runner = new PowershellProcessRunner();
        runner.setDebug(fDebug);

        fPID = UNKNOWN_PID;
        runner.setSpecialOutputLineHandler(this::captureProcessID);
        return runner;
    }

    /**
     * Runs a compiled script file.
     *
     * @param file name of the file to run
     */
    private ProcessRunner runNoCredentialScript(File file, CredentialsDebugInfo debugInfo) {
        // The runner is returned even when nothing runs, so callers always get a non-null
        // ProcessRunner to read results from.
        ProcessRunner noCredProcessRunner = createProcessRunner();
        if (file == null) {
            createElement("error", "There no command or script to run");
            return noCredProcessRunner;
        }

        debug("Attempting script with credential from the local MID server service credential");
        // This extra getCommand call passes no environment list, so no variables from it reach the
        // process.
        boolean scriptParameterPassing = fCommandScriptParameterPassing;
        fCommandScriptParameterPassing = false;
        debug("Running command: " + getCommand(file, null));
        fCommandScriptParameterPassing = scriptParameterPassing;

        // envVars is filled by getCommand with WinRM settings, script parameters and
        // SNCEncryptedVars before being handed to the runner.
        ArrayList<String> envVars = new ArrayList<>();
        String command = getCommand(file, envVars);

        if (envVars.size() > 0) {
            String[] envVarArray = envVars.toArray(new String[envVars.size()]);
            noCredProcessRunner.addEnvironmentVariable(envVarArray);
        }

        // The command runs under the MID service's own account since no user or password is
        // supplied.
        int status = noCredProcessRunner.runCommand(command, getTimeout());
        debug("The status code returned from running the command is " + status);

        // Status 3 is the wrapper's no-credential access denial; it marks an auth error and
        // records the local credential as failed.
        if (status == ACCESS_DENIED_NOCRED) {
            createElement("error", "Authentication failure with the local MID server service credential.");
            setAuthError(true);
            debugInfo.tryPut("local_mid_credential_success", false);
            ExecutionContext.appendCurrentDebugInfo(fSource, debugInfo.getJSON());
        } else if (status == COMMAND_TIMEOUT) {
            // After a timeout the PowerShell process is killed by PID if known, and the debug info
            // is not appended.
            handleCommandTimeout(noCredProcessRunner.getInvocationError());
            return noCredProcessRunner;
        } else if (status == ERROR_FROM_SCRIPT) {
            // Status 4 copies the invocation error text into the probe result; other non-zero
            // codes add no error element here.
            createElement("error", noCredProcessRunner.getInvocationError());
        } else if (status == SUCCESS) {
            debugInfo.tryPut("local_mid_credential_success", true);
            ExecutionContext.appendCurrentDebugInfo(fSource, debugInfo.getJSON());
        }

        return noCredProcessRunner;
    }

    /**
     * Tries each credential in turn on the same runner; returns on the first success or timeout,
     * stops on a script error, and otherwise may fall back to the local MID account.
     */
    protected ProcessRunner runCredentialScript(File file, CredentialsDebugInfo debugInfo) {
        ProcessRunner processRunner = createProcessRunner();
        if (file == null) {
            createElement("error", "There is no command or script to run");
            return processRunner;
        }

        // Starts as ACCESS_DENIED so that an empty credential list is reported as an
        // authentication failure.
        int status = ACCESS_DENIED;
        ArrayList usernames = new ArrayList();
        // The iterator can hand out different sets per pass, so credentials are consumed only
        // through hasNext and next.
        ICredentialsIterator credentials = getCredentials(debugInfo);
        while(credentials.hasNext()) {
            Credential credential = credentials.next();

            // Example: credentials A then B, where A returns 1 and B returns 0, ends with B
            // reported as worked and its runner returned.
            status = tryOneCredential(file, processRunner, usernames, credential, debugInfo);
            if (status == SUCCESS) {
                // Tells the provider which credential succeeded for this probe, which may shape
                // the order of later lookups.
                credentials.worked(getParameter("probe"));
                ExecutionContext.appendCurrentDebugInfo(fSource, debugInfo.getJSON());
                debug("Username " + credential.getUsername() + " worked!");
                return processRunner;
            }

            /** Don't care about next credentials, there was a timeout. */
            if (status == COMMAND_TIMEOUT) {
                handleCommandTimeout(processRunner.getInvocationError());
                return processRunner;
            } else if (status == ERROR_FROM_SCRIPT) {
                /**
                 * ERROR_FROM_SCRIPT could happen the first time.
                 * rerunning the script could generate the error again
                 * don't bother trying the next credential.
                 */
                createElement("error", processRunner.getInvocationError());
                break;
            }
        }

        // If all the credentials failed
        // Attempt to use the MIDs local credentials
        if (fUseLocalMIDServiceUser && status != ERROR_FROM_SCRIPT) {
            // Any status except a script error or an early return ends up here when fallback is
            // on, so the local run's result replaces the credential failure.
            return runScriptAsLocalMIDUser(processRunner, file,  debugInfo);
        }

        // Only a final status of 1 counts as an authentication failure; usernames tried are listed
        // only in debug mode.
        if (status == ACCESS_DENIED) {
            createElement("error", "Authentication failure(s) with " +
                    "available Windows credentials from the instance." +
                    ((fDebug) ? " Credentials tried: " + StringUtil.join(usernames, ",") : ""));

            setAuthError(true);
            ExecutionContext.appendCurrentDebugInfo(fSource, debugInfo.getJSON());
        } else if (status != ERROR_FROM_SCRIPT) {
            // Covers other non-zero statuses; a script error already produced its own error
            // element before the loop ended.
            createElement("error", "Failure(s) with available Windows credentials from the instance." +
                    ((fDebug) ? " Credentials tried: " + StringUtil.join(usernames, ",") : ""));
        }
        return processRunner;
    }

    /**
     * Uses fPID captured from the current run's output; with no PID nothing is killed and no
     * parameter is recorded.
     */
    private void handleCommandTimeout(String errorMessage) {
        if (fPID != UNKNOWN_PID) {
            Log.warn("Attempting to kill PowerShell, PID =" + fPID);

            ProcessRunner killPIDRunner = new ProcessRunner();
            // Taskkill /F forces termination of that PID and is given ten seconds to finish.
            int status = killPIDRunner.runCommand("Taskkill /F /PID " + fPID, Duration.ofSeconds(10L));
            if (status != 0) {
                Log.warn("Unable to kill PowerShell PID " + fPID + ": " + killPIDRunner.getInvocationError());
            }

            // Record the PID in the probe parameters.
            fParameters.put("powershell_pid", String.valueOf(fPID));
        }
    }

    /**
     * We should only have reached this point if all credentials tried
     * failed. We will attempt to see if using the MID Server local credential
     * works.
     */
    private ProcessRunner runScriptAsLocalMIDUser(ProcessRunner credProcessRunner, File file, CredentialsDebugInfo debugInfo) {
        // If the rewrite fails, the runner from the credential attempts is returned so callers
        // still see its results.
        ProcessRunner lastProcessRunner = credProcessRunner;

        debug("Windows credentials all failed... Attempting to use the credential from the local MID server.");
        File noCredFile = null;
        try {
            debugInfo.tryPut("creds_failed_trying_local_mid_cred", true);

            // The script is reread and rewritten without -credential $cred, since the credential
            // variable does not exist when running as the service account.
            String content = new String(Files.readAllBytes(file.toPath()), ENCODING);
            // The rewritten copy goes to a separate temporary file so the original script is left
            // unchanged for its own cleanup.
            noCredFile = createTempFile(file.getName(), removeCredentialReferences(content));

            lastProcessRunner = runNoCredentialScript(noCredFile, debugInfo);
        } catch (IOException ioe) {
            createElement("error", "Error converting script to version without credentials: "
                    + ioe.getMessage());
        } finally {
            // Runs on both success and failure so the temporary no-credential script never stays
            // on disk.
            if (noCredFile != null) {
                cleanupScript(noCredFile);
            }
        }

        return lastProcessRunner;
    }

    /**
     * Runs a compiled script file using a single credential.
     *
     * @param file name of the file to run
     * @param cred credential to run the file with
     *
     * @return the status code of the script; uses the same codes as ProcessRunner
     */
    private int tryOneCredential(File file, ProcessRunner pr, ArrayList usernames, Credential cred, CredentialsDebugInfo debugInfo) {
        // Fresh for each credential, so variables holding one credential's secrets are built per
        // attempt.
        ArrayList<String> envVars = new ArrayList<>();

        debug("Attempting to use credential with username '" + cred.getUsername() + "'");
        // The logged command is built with a null password and no environment list, so the
        // password never reaches the debug log.
        boolean scriptParameterPassing = fCommandScriptParameterPassing;
        fCommandScriptParameterPassing = false;
        debug("Running command:-> " + getCommand(file, cred.getUsername(), (String)null, null));
        fCommandScriptParameterPassing = scriptParameterPassing;

        String command = getCommand(file, cred.getUsername(), cred.getPassword(), envVars);

        // Added after getCommand so they follow the script parameter variables; SNCPass is already
        // named in SNCEncryptedVars for the script to decrypt.
        envVars.add(USER_ENV_KEY + "=" + encryptWithDPAPI(cred.getUsername()));
        envVars.add(PASS_ENV_KEY + "=" + encryptWithDPAPI(cred.getPassword()));
        String[] envVarArray = envVars.toArray(new String[envVars.size()]);
        pr.addEnvironmentVariable(envVarArray);

        // Only wall-clock times of day are logged before and after the run; the elapsed time is
        // not computed.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        fLogger.debug("before running the powershell command, Time: " + dtf.format(now));

        int status = pr.runCommand(command, getTimeout());

        now = LocalDateTime.now();
        fLogger.debug("after running the powershell command, ElapsedTime: " + dtf.format(now));

        // Records the attempt and its outcome against the credential_id affinity parameter for
        // debug output.
        debugInfo.tryAddOneCredential(cred, getParameter(CREDENTIAL_ID), (status == SUCCESS));
        usernames.add(cred.getUsername());

        debug("The status code returned from running the command is " + status);
        return status;
    }

    /**
     * Returns clear text unchanged when DPAPI is unavailable, the input is empty or null, or
     * encryption throws; otherwise returns ENC_VAL[...] holding Base64 of the DPAPI bytes.
     */
    public static String encryptWithDPAPI(String clearText) {
        if (fDPAPIEncrypter != null && !StringUtil.nil(clearText)) {
            try {
                // Encrypting without entropy means the script can decrypt with DPAPI alone, under
                // the same Windows account.
                byte[] encryptedData = fDPAPIEncrypter.encryptWithoutEntropy(clearText.getBytes(ENCODING));
                return String.format("ENC_VAL[%s]", Base64.getEncoder().encodeToString(encryptedData));
            } catch (EncryptionException ex) {
                fLogger.error(ex);
            }
        }

        return clearText;
    }

    /**
     * Processes parameters and generates the parameters to be passed
     * onto the script.
     *
     * Keys in the parameter block that start with the POWERSHELL_PARAMETER_PREFIX
     * are passed onto the script as quoted key/value pairs, with the
     * parameter names and values wrapped in single quotes.
     *
     * @param list empty list where parameters will copied into
     * @param envVars if not null the available parameters will also be added
     *    as environment variables
     * @return 0 when successful,
     *  PARAMETER_ERROR if unable to process the script parameters.
     */
    protected int addScriptParameters(List list, List<String> envVars) {
        // Walks every probe parameter once, turning prefixed keys into command arguments and SNC_
        // environment variables, and lists which variables hold decrypted secrets.
        int rval;
        // Lazily instance encrypter since it may not be needed
        AutomationEncrypter decrypter = null;
        try {
            // SNCPass is always listed, since tryOneCredential adds it later on the credential
            // path.
            List<String> listOfEncryptedVars = new ArrayList<>();
            listOfEncryptedVars.add(PASS_ENV_KEY);

            StringBuilder builder = new StringBuilder();

            // Find all the script parameters
            Map<String, String> params = this.getParameters();
            // Iteration order follows the parameters map, so the order of arguments and variables
            // depends on that map's ordering.
            Iterator keyIter = params.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = (String) keyIter.next();

                // Boolean and null keys become switch-style arguments with the prefix removed and
                // never become environment variables.
                if (key.startsWith(POWERSHELL_FALSE_PARAMETER_PREFIX)) {
                    fFalseParam.setParameter(KEY, wrapParam(key.substring(POWERSHELL_FALSE_PARAMETER_PREFIX.length())));
                    list.add(fFalseParam.toString());
                } else if (key.startsWith(POWERSHELL_TRUE_PARAMETER_PREFIX)) {
                    fTrueParam.setParameter(KEY, wrapParam(key.substring(POWERSHELL_TRUE_PARAMETER_PREFIX.length())));
                    list.add(fTrueParam.toString());
                } else if (key.startsWith(POWERSHELL_NULL_PARAMETER_PREFIX)) {
                    fNullParam.setParameter(KEY, wrapParam(key.substring(POWERSHELL_NULL_PARAMETER_PREFIX.length())));
                    list.add(fNullParam.toString());
                } else if (key.startsWith(POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX)) {
                    // Plain values go on the command line only when script parameter passing is
                    // on, but always into the environment when a list is given.
                    if (fCommandScriptParameterPassing) {
                        fGenericParam.setParameter(KEY, wrapParam(key.substring(POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX.length())));
                        fGenericParam.setParameter(VALUE, wrapParam(params.get(key)));
                        list.add(fGenericParam.toString());
                    }

                    // Example: powershell_param_Port with value 5985 becomes SNC_Port=5985; the
                    // builder is cleared after each use.
                    if (envVars != null) {
                        String paramName = key.substring(POWERSHELL_UNENCRYPTED_PARAMETER_PREFIX.length());
                        String paramValue = params.get(key);

                        builder.append("SNC_");
                        builder.append(paramName);
                        builder.append("=");
                        builder.append(paramValue);
                        envVars.add(builder.toString());
                        builder.setLength(0);
                    }
                } else if (key.startsWith(POWERSHELL_PARAMETER_PREFIX)) {
                    // The decrypter is created only when the first encrypted parameter appears.
                    if (decrypter == null) {
                        decrypter = new AutomationEncrypter();
                    }

                    if (fCommandScriptParameterPassing) {
                        fGenericParam.setParameter(KEY, wrapParam(key.substring(POWERSHELL_PARAMETER_PREFIX.length())));
                        fGenericParam.setParameter(VALUE, wrapParam(decrypter.decrypt(params.get(key))));
                        list.add(fGenericParam.toString());
                    }

                    if (envVars != null) {
                        String paramName = key.substring(POWERSHELL_PARAMETER_PREFIX.length());
                        String paramValue = decrypter.decrypt(params.get(key));

                        // Both the bare and the SNC_ names are listed in SNCEncryptedVars,
                        // although only the SNC_ form is set here.
                        listOfEncryptedVars.add(paramName);
                        listOfEncryptedVars.add("SNC_" + paramName);

                        builder.append("SNC_");
                        builder.append(paramName);
                        builder.append("=");
                        builder.append(paramValue);
                        envVars.add(builder.toString());
                        builder.setLength(0);
                    }
                }
            }

            // Example: one parameter powershell_Secret gives
            // SNCEncryptedVars=SNCPass,Secret,SNC_Secret.
            if (envVars != null) {
                envVars.add(SNC_ENCRYPTED_VARS + "=" + String.join(",", listOfEncryptedVars));
            }

            rval = SUCCESS;
        } catch (Exception e) {
            // Any failure, such as a decryption error, turns into an error element and
            // PARAMETER_ERROR, which makes getCommand return null.
            createElement("error", "Failed to add script parameters: " + e.getMessage());
            rval = PARAMETER_ERROR;
        }

        return rval;
    }

    /**
     * When no credentials are used, strips out the credential references
     * (ie -credential $cred) from the content.
     *
     * @return content with the occurrences of "-credential $cred" removed
     *    if credentials are not used
     */
    @Override
    protected String processContent(String content) {
        // Asks useCredentials without debug info, so the same rules that pick the run path also
        // decide whether references are removed.
        String updatedContent = content;
        if (!useCredentials(null)) {
            updatedContent = removeCredentialReferences(content);
        }

        return updatedContent;
    }

    @Override
    protected String processError(String content) {
        // Error text handling is delegated entirely to PowerShellUtils.
        return PowerShellUtils.processError(content);
    }

    /**
     * Remove references to a Windows PowerShell Credential Object in
     * a string with the format:
     *   -credential $cred
     *
     * @param content the content to have the credential references removed from
     * @return the content with the credential references removed, or null if content is null
     */
    protected String removeCredentialReferences(String content) {
        // Matches -credential, any whitespace, then the literal $cred; example: "Get-Item
        // -credential  $cred x" becomes "Get-Item  x".
        return (content != null) ? content.replaceAll("-credential\\s+\\$cred", "") : content;
    }

    /**
     * Retrieves a collection of one or more Credential objects. This is not
     * necessarily a single list. A CredentialsProvider is allowed to return
     * different sets of credentials on each iteration.
     *
     * @return collection of one or more Credential objects
     */
    private ICredentialsIterator getCredentials(CredentialsDebugInfo debugInfo) {
        // Credential affinity and tag come from probe parameters and are recorded in debug info
        // before the iterator is created.
        ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();

        String affinityCredentialId = getParameter(CREDENTIAL_ID);
        String credentialTag = getParameter(CREDENTIAL_TAG);

        debugInfo.addConnectionParameters(CREDENTIAL_TYPES, fSource,
                affinityCredentialId, credentialTag);

        return provider.iterator(CREDENTIAL_TYPES, fSource,
                affinityCredentialId, credentialTag);
    }

    /**
     * If path doesn't end with a File.separator, one will be added.
     * If the path is null it will be returned as null.
     *
     * @param  path to format
     * @return formatted path
     */
    protected static String formatPath(String path) {
        // Example: "C:\Windows\System32" becomes "C:\Windows\System32\"; a path already ending
        // with the separator is unchanged.
        if (path != null && !path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * Determine the path of the PowerShell executable.
     * @return the PowerShell executable, prefixed with its directory when known
     */
    protected String getPowershellExe() {
        // A configured path always wins; where.exe discovery runs only when the property is
        // missing.
        String powershellPath = Config.get().getProperty(MIDConfigParameter.POWERSHELL_PATH);
        if (powershellPath == null) {
            powershellPath = determinePowershellPath();
        }
        if (powershellPath != null) {
            powershellPath = formatPath(powershellPath);
        }

        // A null path becomes empty, leaving the bare powershell.exe name.
        fPowershellParam.setParameter(PATH, StringUtil.nullToEmpty(powershellPath));
        return fPowershellParam.toString();
    }

    /**
     * Overwritten to allow passing in of an MID script file
     * @see ScriptRunner#getScriptsToRun()
     */
    @Override
    protected ArrayList getScriptsToRun() {
        // Generated scripts are preferred; the MIDScriptFile parameter is used only when none were
        // produced.
        ArrayList scripts = super.getScriptsToRun();
        if (scripts.size() == 0) {
            // No scripts created, check to see if an MID script was specified
            fCleanupScripts = false;

            // Cleanup is turned off even when the file is missing, so a supplied MID script is
            // never deleted.
            String param = getParameter("MIDScriptFile");
            if (param != null) {
                File file = new File(param);
                if (file.exists()) {
                    scripts.add(file);
                }
            }
        }
        return scripts;
    }

    /**
     * Overwritten to support MID scripts, in which case we don't want to cleanup
     * scripts.
     * @see ScriptRunner#cleanupScripts(ArrayList)
     */
    @Override
    public void cleanupScripts(ArrayList files) {
        // Skips deletion entirely once getScriptsToRun has switched to a supplied MID script.
        if (fCleanupScripts) {
            super.cleanupScripts(files);
        }
    }

    /*
     * Locates powershell.exe with where.exe. The same path under the
     * "Sysnative" folder is preferred when it exists; otherwise the
     * reported path is used. Only the latter result is cached.
     */
    private static synchronized String determinePowershellPath()  {
        // Cached System32-style result is reused; a Sysnative hit is computed again on every call.
        if (fPowershellExe != null) {
            return fPowershellExe;
        }

        // Runs from the MID home directory; an empty output means powershell.exe was not found.
        CommandRunner whereCommand = new CommandRunner(FileSystem.get().getHomeDir(), CMD_WHERE_POWERSHELL);
        CommandRunner.Result whereResult = whereCommand.run();

        // Trim the result to remove the trailing new line character("\r\n")
        String path = whereResult.getOutput().trim();
        // trim removes the trailing line break, so the check sees only real path text.
        if (StringUtil.nil(path)) {
            return null;
        }

        //
        // First, check under the "Sysnative" folder to see if it exists.
        // If not, try to see if the file exists in the "System32" directory.
        //

        File nativeFile = new File(path.replace(SYSTEM32_DIR, SYSNATIVE_DIR)).getAbsoluteFile();
        // Returns the parent directory, not the exe, because getPowershellExe appends
        // powershell.exe itself.
        if (nativeFile.exists()) {
            return nativeFile.getParentFile().getAbsolutePath();
        }

        File file = new File(path).getAbsoluteFile();
        if (!file.exists()) {
            return null;
        }

        // Cached only after confirming the file exists, so a failed lookup is retried on the next
        // call.
        fPowershellExe = file.getParentFile().getAbsolutePath();
        return fPowershellExe;
    }

    /**
     *  Return the computer name parameter, ie "-computer 'myserver'".
     */
    protected String getComputer() {
        // Example: source server's gives "-computer 'server''s'".
        fComputerParam.setParameter(COMPUTER, wrapParam(fSource));
        return fComputerParam.toString();
    }

    /**
     * Return the user name parameter for the credential.  In the
     * case that no credential is specified, an empty string will be
     * assigned to the return parameter. For example:
     *    -user 'username'
     *
     * @return the user name parameter for the credential
     */
    protected String getUser(String user) {
        // A null or empty user gives "-user ''" because escapeParam maps both to an empty string.
        fUserParam.setParameter(USER, wrapParam(user));
        return fUserParam.toString();
    }


    /**
     * Return the password parameter, ie -password 'mypassword'.
     **/
    @Override
    protected String getPassword(String password) {
        // Uses the same quoting as the user; only called when command-line parameter passing is
        // on.
        fPasswordParam.setParameter(PASSWORD, wrapParam(password));
        return fPasswordParam.toString();
    }

    /**
     * Wrap a parameter value in single quotes to avoid conflicts with reserved words
     * @param param the parameter value
     * @return the escaped value surrounded by single quotes
     */
    protected String wrapParam(String param) {
        // Surround parameter with quotes just in case that
        // value has spaces in it, ie: it is on a path with spaces in it.
        StringBuilder sb = new StringBuilder();
        // Example: the value it's becomes 'it''s', a single quoted PowerShell literal.
        sb.append("'");
        sb.append(escapeParam(param));
        sb.append("'");
        return sb.toString();
    }

    /**
     * Escape a string being used as a Powershell parameter.
     *   - In Powershell literal strings, single quotes are
     *     escaped using two single quotes ('' --> ').
     *   - Double quotes are escaped with a backslash.
     */
    protected String escapeParam(String param) {
        // Single quotes are doubled for the PowerShell literal and double quotes get a backslash
        // so they survive the outer double-quoted -command; example: a"b becomes a\"b.
        return StringUtil.nil(param) ? "" : param.replaceAll("'", "''")
                .replaceAll("\"", "\\\\\"");
    }

    /**
     * Exposes the fixed Windows-only credential types, the same array passed to the credentials
     * provider.
     */
    protected CredentialType[] getCredentialTypes() {
        return CREDENTIAL_TYPES;
    }
}
