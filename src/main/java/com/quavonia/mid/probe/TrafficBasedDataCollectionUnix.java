/*
 * Drives a collector shell script on a Unix host over one SSH session. probe() reads and checks
 * its parameters, looks for the remote workspace and a running collector, then acts by mode:
 * INSTALL stops any running collector, fetches its earlier results, deletes the old directory,
 * rebuilds the workspace, uploads the scripts for the OS by SCP and starts the collector in the
 * background. UNINSTALL stops the collector and deletes the directory. The helpers share state
 * through fields: fSession must be set before any remote command, catProcessId fills fProcessId,
 * fErrorMessage holds the latest failure text and fErrorMap gathers coded errors. Every path ends
 * in one output string whose sections are split by a separator marker.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.probe.util.ProbeReaper;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.snc_ssh.PrivilegedCommandRequest;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.quavonia.mid.snc_ssh.SSHExecutor;
import com.quavonia.mid.snc_ssh.ShellScript;
import com.quavonia.mid.snc_ssh.ShellUtil;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.collections.map.HashedMap;

/**
 * The instance fields hold the state of one run, which probe() and its helpers read and write in
 * turn. fErrorMap only ever gains entries.
 */
public class TrafficBasedDataCollectionUnix extends SSHProbe {

    private boolean fDebug;

    private PrivilegedCommandProvider fPrivProvider;
    private ConnectionWrapper<SNC_SSHSession> fSessionWrapper;
    private SNC_SSHSession fSession;
    private SNC_SSHConfig fSSHConfig;

    /**
     * The text of both result logs as fetched by retrieveResult. It stays empty unless both logs
     * were read, and probe() adds it as the last payload section only when it is not empty.
     */
    private String fResult = "";

    private static final String KILL_PROCESS = "kill -9 ";
    /**
     * An octal literal, given to the SCP put as the mode of every uploaded script.
     */
    private static final int FILE_PERMISSIONS = 0700; // -rwx------
    private String fBaseLocation;
    private String fWorkspaceName;
    private String fWorkspaceFullPath;
    /**
     * The sampling interval and the sample limit are passed to the collector script as its second
     * and third arguments.
     */
    private int fSamplingInterval;
    /**
     * A byte cap that retrieveResult checks against the summed size of the remote .log files
     * before it reads them.
     */
    private int fMaxResultPayloadSize;
    private int fSampleCountLimit;
    private static final String BASE_DIR = "base_dir";
    private static final String TIME_OUT = "time_out";
    private static final String SAMPLING_INTERVAL = "sampling_interval";
    private static final String MAX_TOTAL_SAMPLES = "max_total_samples";
    private static final String MODE = "mode";
    private static final String OS_TYPE = "os_type";
    /**
     * Splits the sections of the output payload. Inside the result section it also splits the
     * process log from the connection log.
     */
    private static final String ADME_PAYLOAD_SEPARATOR = "====ADME_PAYLOAD_SEPARATOR====";
    
    private static final String WORKSPACE_NAME = "com.quavonia.adme";
    private static final String DEFAULT_BASE_LOCATION = "/tmp/";
    private static final int DEFAULT_SAMPLING_INTERVAL = 60;
    /**
     * 480000 ms is eight minutes, used when no time_out parameter is given.
     */
    private static final int DEFAULT_PROBE_TIMEOUT_MS = 480000;
    private static final int DEFAULT_MAX_RESULT_PAYLOAD_SIZE = 4 * 1024 * 1024; //4MB
    private static final int DEFAULT_TOTAL_SAMPLE_COUNT_LIMIT = 100;
    /**
     * A max_total_samples above this puts the probe into retrieve-only mode instead of being
     * clamped.
     */
    private static final int TOTAL_SAMPLE_COUNT_UPPER_LIMIT = 3000; 
    
    /**
     * These codes are keys in fErrorMap, so each code keeps one entry, and a later put with the
     * same code replaces the earlier message.
     */
    private static final String SSH_JOB_ERROR = "SN-5500";
    private static final String INVALID_PROBE_PARAMETER = "SN-5202";
    private static final String UNEXPECTED_ERROR = "SN-5999";
    
    private static final String PAYLOAD_SIZE_ERROR = "SN-5400";

    private static final String UNINSTALL = "UNINSTALL";
    private static final String INSTALL = "INSTALL";

    /**
     * A path relative to the local script store, read through FileSystem.getScript.
     */
    private static final String ADME_SCRIPT_DIR = "ServiceWatch/SSHScriptFiles/ADME/";
    private static final String[] AIX_SCRIPTS = {"aix_lsof_command.sh", "aix_ps_command.sh", "aix_netstat_command.sh"};
    private static final String[] LINUX_SCRIPTS = {"linux_lsof_command.sh", "linux_ps_command.sh", "linux_netstat_command.sh"};
    private static final String[] SOLARIS_SCRIPTS = {"solaris_lsof_command.sh", "solaris_ps_command.sh", "solaris_netstat_command.sh"};
    /**
     * HP-UX gets two scripts, without a netstat script.
     */
    private static final String[] HPUX_SCRIPTS = {"hpux_lsof_command.sh", "hpux_ps_command.sh"};
    /**
     * Appended to every OS list, whichever list is chosen.
     */
    private static final String[] COMMON_SCRIPTS = {"adme_collector.sh"};

    private static final Logger fLogger = LoggerFactory.getLogger(TrafficBasedDataCollectionUnix.class);
    /**
     * The most recent failure text. Helpers set it, and callers prefix it with context before
     * storing it in fErrorMap.
     */
    private String fErrorMessage;
    private Map<String, String> fErrorMap;

    /**
     * Both flags are set once, near the start of probe(), and describe the host before any mode
     * acts. Install steps do not update them.
     */
    private boolean fAdmeProcessExist;
    private boolean fWorkspaceExist;
    
    /**
     * The trimmed contents of the remote pid file. It stays empty until catProcessId succeeds and
     * also goes into the payload's second line.
     */
    private String fProcessId = "";
    /**
     * The upper-cased os_type, which chooses the script set in deployScript.
     */
    private String fOSType = "";

    /**
     * Only gets the privilege provider and creates the error map. No remote work happens before
     * probe().
     */
    public TrafficBasedDataCollectionUnix(Map<String, String> parameters) {
        super(parameters);
        fPrivProvider = PrivilegedCommandProvider.get();
        fErrorMap = new HashedMap();
    }

    /**
     * Configuration problems are recorded and logged but do not end the run. They set
     * retrieveOnly, so INSTALL still stops the old collector and fetches its results but skips the
     * redeploy.
     */
    @Override
    public void probe() throws AAutomationException {
        super.probe();
        setTimeoutMs(getIntParameter(TIME_OUT, DEFAULT_PROBE_TIMEOUT_MS));
        
        // The returned future is cancelled in the finally block once the session work ends.
        ScheduledFuture<?> timeout = ProbeReaper.scheduleTimeout(this);

        fMaxResultPayloadSize = Config.get().getIntProperty(
                MIDConfigParameter.MID_ADME_MAX_RESULT_SIZE, DEFAULT_MAX_RESULT_PAYLOAD_SIZE);

        // the result retrieval limit must not exceed the discovery payload limit
        int maxDiscoveryPayloadSize = Config.get().getIntProperty(MIDConfigParameter.MAX_DISCOVERY_PAYLOAD_SIZE,
                5242880);
        boolean retrieveOnly = false;
        // For example, with a result cap of 6291456 and a discovery cap of 5242880, the check
        // fails, error SN-5400 is recorded and retrieveOnly is set.
        if (fMaxResultPayloadSize > maxDiscoveryPayloadSize) {
            fErrorMessage = "Configuration Error: max.adme_result_payload_size " + fMaxResultPayloadSize
                    + "  is greater than mid.discovery.max_payload_size " + maxDiscoveryPayloadSize;
            fErrorMap.put(PAYLOAD_SIZE_ERROR, fErrorMessage);
            fLogger.error(fErrorMessage);
            retrieveOnly = true;
        }
        
        fSampleCountLimit = getIntParameter(MAX_TOTAL_SAMPLES, DEFAULT_TOTAL_SAMPLE_COUNT_LIMIT);

        if (fSampleCountLimit > TOTAL_SAMPLE_COUNT_UPPER_LIMIT) {
            fErrorMessage = "Configuration Error: " + MAX_TOTAL_SAMPLES + " "
                    + fSampleCountLimit + " cannot be more than upper limit "
                    + TOTAL_SAMPLE_COUNT_UPPER_LIMIT;
            fErrorMap.put(INVALID_PROBE_PARAMETER, fErrorMessage);
            fLogger.error(fErrorMessage);
            retrieveOnly = true;
        }
        
        String baseLocation = getParameter(BASE_DIR, DEFAULT_BASE_LOCATION);
        // The check is true if a space or tab appears anywhere, so "/var/my dir" is rejected.
        if (baseLocation.matches(".*([ \t]).*")) {
            fErrorMessage = "Configuration Error: " + BASE_DIR + " "
                    + baseLocation + " contains space. Space is not allowed.";
            fErrorMap.put(INVALID_PROBE_PARAMETER, fErrorMessage);
            fLogger.error(fErrorMessage);
            retrieveOnly = true;
        }
        fSSHConfig = new SNC_SSHConfig(this);
        // This debug flag is later passed to every ShellUtil that is built.
        fDebug = fSSHConfig.isDebugLogging();

        try {
            fSessionWrapper = getSession(fSSHConfig);
            fSession = fSessionWrapper.getConnection();
            String instance = Instances.get().getPrimaryInstance().getInstanceInfo().getInstanceName();
            // With the default "/tmp/" and instance "abc", this gives "/tmp//abc". The doubled
            // slash is read by the shell as one. wipeOutWorkspace deletes this per-instance
            // directory, not just the workspace below it.
            fBaseLocation = baseLocation + "/" + instance;
            fWorkspaceName = WORKSPACE_NAME;
            fWorkspaceFullPath = fBaseLocation + "/" + fWorkspaceName;
            fSamplingInterval = getIntParameter(SAMPLING_INTERVAL, DEFAULT_SAMPLING_INTERVAL);
            fSampleCountLimit = getIntParameter(MAX_TOTAL_SAMPLES, DEFAULT_TOTAL_SAMPLE_COUNT_LIMIT);
            // A missing os_type becomes "", which falls to the default branch of deployScript and
            // deploys all scripts.
            fOSType = getParameter(OS_TYPE, "").toUpperCase();

            // The existence test is the exit status of ls on the path.
            fWorkspaceExist = pathExist(fWorkspaceFullPath);
            // A running process is checked only when the pid file is readable. Otherwise
            // fAdmeProcessExist stays false.
            if (fWorkspaceExist && catProcessId()) {
                fAdmeProcessExist = isCollectorProcessRunning();
            }
            fLogger.debug("ADME process exist on "+fSource+": "+fAdmeProcessExist);
            fLogger.debug("ADME workspace exist on: "+fSource+": "+fWorkspaceExist);

            // The match against the constants is case-sensitive, so "install" goes to the default
            // branch.
            String mode = getRawParameter(MODE, "INSTALL");
            String adme_log = "";
            // Each "break loop" leaves the switch, so every outcome, failures included, still goes
            // on to build the payload.
            loop:
            switch (mode) {
                case UNINSTALL:
                    // In this mode the collector is only stopped. No results are fetched.
                    postCollectorProcessing(UNINSTALL);
                    if (fWorkspaceExist) {
                        if (!wipeOutWorkspace()) {
                            fErrorMessage = "Error when trying to wipe out ADME workspace. There maybe dirty data on machine "
                                    + fSource
                                    + " under folder "
                                    + fBaseLocation
                                    + ", message: "
                                    + fErrorMessage;
                            fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                            break loop;
                        }
                    }
                    // This log text is set only on success. After a failed wipe it stays empty.
                    adme_log = "ADME workspace is cleaned up.";
                    break loop;
                case INSTALL:
                    // This runs before the retrieveOnly test, so even a bad configuration still
                    // stops the old collector and gathers its results.
                    postCollectorProcessing(INSTALL);
                    if (retrieveOnly) {
                        break loop;
                    }
                    // The wipe deletes the whole base directory, including the result files just
                    // read into fResult.
                    if (fWorkspaceExist) {
                        if (!wipeOutWorkspace()) {
                            fErrorMessage = "Error when trying to wipe out ADME workspace. There maybe dirty data on machine "
                                    + fSource
                                    + " under folder "
                                    + fBaseLocation
                                    + ", message: "
                                    + fErrorMessage;
                            fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                            break loop;
                        }
                    }
                    if (!buildWorkspace()) {
                        fErrorMessage = "Error when creating data collector workspace. " + fErrorMessage;
                        fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                        break loop;
                    }
                    if (!deployScript()) {
                        fErrorMessage = "Error when deploying scripts to data collection workspace. " + fErrorMessage;
                        fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                        break loop;
                    }
                    if (!invokeCollectorScript()) {
                        fErrorMessage = "Error when starting data collection script. " + fErrorMessage;
                        fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                        break loop;
                    } else if (catProcessId() && !isCollectorProcessRunning()) {
                        fErrorMessage = "Successfully started the adme collector, but can't locate the process. Error log: "
                                + getStdErrLog();
                        fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                        //remove workspace
                        if (!wipeOutWorkspace()) {
                            fErrorMessage = "Error when trying to wipe out ADME workspace. There maybe dirty data on machine "
                                    + fSource
                                    + " under folder "
                                    + fBaseLocation
                                    + ", message: "
                                    + fErrorMessage;
                            fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                        }
                        break loop;
                    }
                    break loop;
                default:
                    fErrorMessage = "Unrecognized mode for Unix ADME probe: " + mode;
                    fErrorMap.put(INVALID_PROBE_PARAMETER, fErrorMessage);
                    fLogger.error(fErrorMessage);
            }

            // The payload is laid out as: workspace path, newline, process id, newline, then
            // "true" or "false", then a separator, the log text, another separator and the error
            // JSON. When results were fetched, a separator and the results follow. Example:
            // "/tmp//abc/<workspace>\n4211\nfalse====...====...".
            StringBuilder collectorInfo = new StringBuilder();
            collectorInfo.append(fWorkspaceFullPath + "\n"); 
            collectorInfo.append(fProcessId + "\n"); 
            // "true" means the workspace was absent when the probe began, which is still so after
            // a fresh install built it.
            if (!fWorkspaceExist) {
                collectorInfo.append("true"); 
            } else {
                collectorInfo.append("false"); 
            }
            collectorInfo.append(ADME_PAYLOAD_SEPARATOR);
            collectorInfo.append(adme_log);
            collectorInfo.append(ADME_PAYLOAD_SEPARATOR);
            collectorInfo.append(buildErrorMap());
            if (StringUtil.notNil(fResult)) {
                collectorInfo.append(ADME_PAYLOAD_SEPARATOR);
                collectorInfo.append(fResult);
            }
            createOutputResult(collectorInfo.toString());
        } finally {
            // cancel(true) lets the scheduled timeout task be interrupted if it is already
            // running.
            timeout.cancel(true);
            returnSession(fSessionWrapper);
        }
    }

    /**
     * Builds a JSON array from the codes. For example {SN-5202: "bad"} gives [{"errorCode" :
     * "SN-5202", "errorMsg" : "bad" }]. Only messages are escaped, and an empty map gives ""
     * rather than "[]".
     */
    private String buildErrorMap() {
        if (fErrorMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String code : fErrorMap.keySet()) {
            sb.append("{\"errorCode\" : \"");
            sb.append(code);
            sb.append("\", \"errorMsg\" : \"");
            sb.append(StringUtil.escapeJson(String.valueOf(fErrorMap.get(code))));
            sb.append("\" },");
        }
        // Drops the comma left after the last object.
        String result = sb.substring(0, sb.length() - 1);
        return result + "]";
    }

    /**
     * Failures here only extend fErrorMessage and do not stop probe(). The kill comes before the
     * fetch, so the logs read belong to a collector that has already been stopped.
     */
    private void postCollectorProcessing(String mode) throws SSHInvalidSessionException {
        if (fAdmeProcessExist) {
            if (!stopAdmeCollector()) {
                fErrorMessage = "Error when trying to stop ADME collector. " + fErrorMessage;
            }    
        }
        if (mode.equals(UNINSTALL)) {
            return;
        }
        if (fWorkspaceExist) {
            if (!retrieveResult()) {
                fErrorMessage = "Error when trying to retrieve data collection result: " + fErrorMessage;
            }
        }
    }

    /**
     * True exactly when executor.execute reports success for ls on the quoted path.
     */
    private boolean pathExist(String path) throws SSHInvalidSessionException {
        boolean result;
        SSHExecutor executor = new SSHExecutor();
        String lsCommand = "ls " + shellQuote(path);
        if (executor.execute(fSession, lsCommand, true)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The plain "ps <pid>" form runs only if "ps -p" fails or its output lacks "adme", by the
     * short-circuit of ||. Either form's output must contain "adme" for a match.
     */
    private boolean isCollectorProcessRunning() throws SSHInvalidSessionException {
        boolean result = false;
        SSHExecutor executor = new SSHExecutor();
        String psCommand01 = "ps -p " + shellQuote(fProcessId);
        String psCommand02 = "ps " + shellQuote(fProcessId);
        if ((executor.execute(fSession, psCommand01, true)
                && executor.getStdOut().contains("adme"))
                || (executor.execute(fSession, psCommand02, true)
                        && executor.getStdOut().contains("adme"))) {
            result = true;
            fLogger.debug("ps command confirmed that adme collector process is running on target: %s",
                    fSource);
        }
        return result;
    }

    /**
     * Returns null when the cat fails, and string concatenation in the callers then shows "null".
     */
    private String getStdErrLog() throws SSHInvalidSessionException {
        SSHExecutor executor = new SSHExecutor();
        String command = "cat " + shellQuote(fWorkspaceFullPath + "/logs/stderr.log");
        String result = null;
        if (executor.execute(fSession, command, true)) {
            result = executor.getStdOut();
        } else {
            fLogger.debug("Failed to get stderr.log on target: %s, error: %s.", fSource, executor.getStdErr());
        }
        return result;
    }

    /**
     * Deletes the per-instance base directory, not only the workspace. It refuses an empty base or
     * one starting with "./", and records SN-5202 when it does.
     */
    private boolean wipeOutWorkspace() throws SSHInvalidSessionException {
        SSHExecutor executor = new SSHExecutor();
        boolean result;
        if (StringUtil.nil(fBaseLocation) || fBaseLocation.startsWith("./")) {
            result = false;
            fErrorMessage = "'" + BASE_DIR + "' is empty, or 'workspace_name' is empty, or '" + BASE_DIR
                    + "' is a relative path";
            fErrorMap.put(INVALID_PROBE_PARAMETER, fErrorMessage);
            fLogger.error(fErrorMessage + " base dir: " + fBaseLocation + " workspace: " + fWorkspaceName);
        } else {
            String wipeCommand = "rm -rf " + shellQuote(fBaseLocation);
            if (executor.execute(fSession, wipeCommand, true)) {
                result = true;
                fLogger.debug("Wipe out data collector workspace: %s, on host: %s", fBaseLocation, fSource);
            } else {
                result = false;
                fErrorMessage = "Unable to wipe out data collector workspace: " + fBaseLocation + ", error: "
                        + executor.getStdErr();
                fLogger.debug(fErrorMessage);
            }
        }
        return result;
    }

    private boolean buildWorkspace() throws SSHInvalidSessionException {
        boolean result;
        SSHExecutor executor = new SSHExecutor();
        String buildWorkSpace = "mkdir -p " + shellQuote(fWorkspaceFullPath);
        // Sent as one remote line, so cd and mkdir run in the same shell. It creates five
        // subfolders, which later steps use: scripts for uploads, result for fetched logs and logs
        // for stderr.log.
        String buildDirStructure = "cd " + shellQuote(fWorkspaceFullPath)
                + "; mkdir process_samples connection_samples "
                + " logs result scripts";
        if (executor.execute(fSession, buildWorkSpace, true)) {
            fLogger.debug("Successfully created data collector workspace: %s on target: %s", fWorkspaceFullPath, fSource);
            if (executor.execute(fSession, buildDirStructure, true)) {
                result = true;
                fLogger.debug("Successfully created workspace directory structure on target: %s", fSource);
            } else {
                result = false;
                fErrorMessage = "Failed to create workspace directory structure, error: " + executor.getStdErr();
                fLogger.debug(fErrorMessage);
            }
        } else {
            result = false;
            fErrorMessage = "Unable to create data collector workspace: " + fBaseLocation + "/" + fWorkspaceName;
            fLogger.debug(fErrorMessage);
        }
        return result;
    }

    /**
     * On success it overwrites fProcessId with the trimmed output. On failure fProcessId keeps its
     * old value and fErrorMessage gets the remote stderr.
     */
    private boolean catProcessId() throws SSHInvalidSessionException {
        boolean result = false;
        String processIDCommand = "cat " + shellQuote(fWorkspaceFullPath + "/adme_collector.pid");
        SSHExecutor executor = new SSHExecutor();
        if (executor.execute(fSession, processIDCommand, true)) {
            fProcessId = executor.getStdOut().trim();
            result = true;
        } else {
            result = false;
            fErrorMessage = executor.getStdErr();
            fLogger.debug("Failed to identify collector process, error: %s, command: %s, target: %s",
                    fErrorMessage, processIDCommand, fSource);
        }
        return result;
    }

    /**
     * Re-reads the pid file first. An empty pid counts as nothing to stop, and a value that
     * StringUtil.isNumeric rejects records SN-5999. Only a numeric pid reaches the unquoted "kill
     * -9". If the pid file cannot be read, it returns false without adding a map entry.
     */
    private boolean stopAdmeCollector() throws SSHInvalidSessionException {
        boolean result = false;
        SSHExecutor executor = new SSHExecutor();
        if (catProcessId()) {
            fLogger.debug("Collector process identified on target %s, process id: %s", fSource,
                    fProcessId);
            if (StringUtil.nil(fProcessId.trim())) {
                result = true;
                fLogger.debug("No data collector script is running on target: " + fSource);
            } else if (!StringUtil.isNumeric(fProcessId)) {
                result = false;
                fLogger.debug("Process ID retrieved from target %s is not a number. %s", fSource, fProcessId);
                fErrorMessage = "Retrieved unknown process id from target machine. " + fProcessId;
                fErrorMap.put(UNEXPECTED_ERROR, fErrorMessage);
            } else {
                if (executor.execute(fSession, KILL_PROCESS + fProcessId, true)) {
                    result = true;
                    fLogger.debug("Killed collector process: %s", fProcessId);
                } else {
                    result = false;
                    fErrorMessage = "Failed to kill collector process: " + fProcessId + ", error: "
                            + executor.getStdErr();
                    fErrorMap.put(SSH_JOB_ERROR, fErrorMessage);
                    fLogger.debug("Failed to kill collector process: %s, error: %s, target: %s", fProcessId,
                            executor.getStdErr(), fSource);
                }
            }
        }
        return result;
    }

    /**
     * First sums the sizes of the remote .log files with ls and awk. For example, 3 MB of logs
     * under a 4 MB cap are fetched, while 5 MB returns false before any cat. processes.log is read
     * before connections.log, and the two are joined by the separator into fResult only when both
     * reads succeed.
     */
    private boolean retrieveResult() throws SSHInvalidSessionException {
        boolean result;
        SSHExecutor executor = new SSHExecutor();
        String retrieveProcessResult = new StringBuilder().append("cd ")
                .append(shellQuote(fBaseLocation + "/" + fWorkspaceName + "/result"))
                .append(";").append("cat processes.log").toString();
        String retrieveConnectionResult = new StringBuilder().append("cd ")
                .append(shellQuote(fBaseLocation + "/" + fWorkspaceName + "/result"))
                .append(";").append("cat connections.log").toString();
        
        String resultPayloadSize = "ls -al " + shellQuote(fBaseLocation
                + "/" + fWorkspaceName
                + "/result/") + "*.log | awk '{ total += $5 }; END { print total }'";
        StringBuilder resultPayload = new StringBuilder();
        // The size check applies only when stderr is empty and stdout is numeric. With no .log
        // files, awk prints an empty line, the check is skipped and the fetch goes ahead.
        if (executor.execute(fSession, resultPayloadSize, false)
                && StringUtil.nil(executor.getStdErr())
                && StringUtil.isNumeric(executor.getStdOut().trim())) {
            int size = Integer.parseInt(executor.getStdOut().trim());
            if (size > fMaxResultPayloadSize) {
                fErrorMessage = "Declining to fetch result due to size limitation. Actual size: " + size + " Max allowed: "
                        + fMaxResultPayloadSize;
                fLogger.error(fErrorMessage);
                return false;
            }
        } else {
            fLogger.debug("Failed to get result payload size. " + executor.getStdErr());
        }
        
        if (executor.execute(fSession, retrieveProcessResult, true)) {
            result = true;
            resultPayload.append(executor.getStdOut());
            fLogger.debug("Successfully retrieved process information from target: " + fSource);
        } else {
            result = false;
            fErrorMessage = executor.getStdErr();
            fLogger.debug("Failed to retrieve process information on target: %s, error: %s", fSource, fErrorMessage);
        }
        // The connection log is read only after the process log was read. A failure at either step
        // leads to this else branch.
        if (result && executor.execute(fSession, retrieveConnectionResult, true)) { 
            resultPayload.append(ADME_PAYLOAD_SEPARATOR);
            result = true;
            resultPayload.append(executor.getStdOut());
            fLogger.debug("Successfully retrieved connection information from target: " + fSource);
        } else {
            result = false;
            fErrorMessage = executor.getStdErr();
            fLogger.debug("Failed to retrieve connection information on target: %s, error: %s", fSource, fErrorMessage);
        }

        if (result) {
            fResult = resultPayload.toString();
        } else {
            // Appends the collector's own stderr.log to help explain the failed fetch.
            fErrorMessage = fErrorMessage + "\nStdErrLog: " + getStdErrLog();
        }
        return result;
    }

    /**
     * Chooses the script set from fOSType, adds the common collector, loads each script from the
     * local store and uploads it into the workspace's scripts folder. A script file that is not
     * found is skipped with a stack trace instead of failing the deploy. False is returned only
     * for an IOException or a session error.
     */
    private boolean deployScript() {
        List<String> admeScripts = new ArrayList<String>();
        switch (fOSType) {
        case "AIX":
            admeScripts.addAll(Arrays.asList(AIX_SCRIPTS));
            break;
        case "LINUX":
            admeScripts.addAll(Arrays.asList(LINUX_SCRIPTS));
            break;
        case "HPUX":
        case "HP_UX":
        case "HP/UX":
            admeScripts.addAll(Arrays.asList(HPUX_SCRIPTS));
            break;
        case "SOLARIS":
            admeScripts.addAll(Arrays.asList(SOLARIS_SCRIPTS));
            break;
        default:
            fLogger.debug("Unknown os_type %s, deploying all scripts.", fOSType);
            // An unrecognised type such as "" or "FREEBSD" gets all eleven OS scripts, plus the
            // common one.
            admeScripts.addAll(Arrays.asList(LINUX_SCRIPTS));
            admeScripts.addAll(Arrays.asList(AIX_SCRIPTS));
            admeScripts.addAll(Arrays.asList(HPUX_SCRIPTS));
            admeScripts.addAll(Arrays.asList(SOLARIS_SCRIPTS));
            break;
        }
        admeScripts.addAll(Arrays.asList(COMMON_SCRIPTS));
        try {
            List<ShellScript> scripts = new ArrayList<ShellScript>();
            for (String scriptName : admeScripts) {
                try {
                    scripts.add(fileToScript(ADME_SCRIPT_DIR + scriptName, scriptName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            PrivilegedCommandRequest privRequest = new PrivilegedCommandRequest(fSSHConfig, fSession, fPrivProvider);
            // The request gets the full script list before any upload, and its warnings are passed
            // to this probe just after.
            privRequest.buildCommand(new ShellUtil(fDebug), scripts, new StringBuilder("PLACE_HOLDER"));
            privRequest.propagateWarning(this);
            for (ShellScript script : scripts) {
                writeFile(fWorkspaceFullPath + "/scripts/" + script.getName(), script.getScript().toString());
                fLogger.debug("Scp file %s to target %s", script.getName(), fSource);
            }
            return true;
        } catch (IOException e) {
            fErrorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        } catch (SSHInvalidSessionException e) {
            fErrorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        }
    }

    private ShellScript fileToScript(String filePath, String fileName) throws FileNotFoundException {
        Scanner scanner = null;
        try {
            scanner = new Scanner(FileSystem.get().getScript(filePath));
            // The "\\Z" delimiter is the end of input, so next() returns the whole file in one
            // token.
            String fileContent = scanner.useDelimiter("\\Z").next();
            return new ShellScript("", "", fileName, fileContent);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    private void writeFile(String remotePath, String content) throws IOException {
        // upload over SCP with owner-only permissions
        SCPClient scpClient = fSession.getSession().getSCPClient();
        // The declared length and the bytes written both come from getBytes() with the same
        // default charset, so they agree.
        try (SNCOutputStream os = scpClient.put(remotePath, content.getBytes().length, FILE_PERMISSIONS)) {
            os.write(ByteBuffer.wrap(content.getBytes()));
            os.flush();
        }
    }

    private boolean invokeCollectorScript() throws SSHInvalidSessionException {
        boolean result;
        SSHExecutor executor = new SSHExecutor();
        // With workspace "/w", interval 60 and limit 100, this gives RESULT=`nohup
        // '/w/scripts/adme_collector.sh' '/w' 60 100&`. The two numbers are ints, so they need no
        // quoting.
        String command = "RESULT=`nohup " + shellQuote(fWorkspaceFullPath
                + "/scripts/adme_collector.sh") + " " + shellQuote(fWorkspaceFullPath) + " "
                + fSamplingInterval + " " + fSampleCountLimit + "&`";
        // Hands the command to ShellUtil.prependPath, which may edit it before it runs.
        command = preparePath(command);
        if (executor.execute(fSession, command, false)) {
            result = true;
            fLogger.debug("Successfully invoked adme collector on target: %s, invoking command: %s",
                    fSource, command);
        } else {
            result = false;
            fErrorMessage = executor.getStdErr();
            fLogger.debug("Failed to invoke adme collector on target: %s, invoking command: %s, error: %s",
                    fSource, command, executor.getStdErr());
        }
        return result;
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'', so "it's" becomes
     * 'it'\''s'. A leading "~/" is kept outside the quotes so the shell still expands it, for
     * example "~/a b" becomes ~/'a b'.
     */
    private static String shellQuote(String value) {
        if (value.startsWith("~/")) {
            return "~/" + shellQuote(value.substring(2));
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Edits a copy of the command through ShellUtil with this session and config, and returns the
     * result as a new string.
     */
    private String preparePath(String command) throws SSHInvalidSessionException {
        ShellUtil su = new ShellUtil(fDebug);
        StringBuilder sb = new StringBuilder(command);
        su.prependPath(sb, fSession, fSSHConfig);
        return sb.toString();
    }
}
