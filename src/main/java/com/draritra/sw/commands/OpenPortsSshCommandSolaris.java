/*
 * Finds the processes bound to a given port on a Solaris host over SSH and returns them as a map
 * from an integer key to lists of communication port records. On each call, execute reloads its
 * settings from configuration, works out whether commands can run with root rights, and checks the
 * Solaris version and whether the host is a local zone. A local zone that cannot use netstat is
 * handed off to the global zone instead. Otherwise lsof is tried first, then netstat on Solaris
 * 11.2 or later, then a dtrace script that is triggered by opening a TCP connection to the port.
 * Failure messages are collected along the way and recorded on the context as the candidate root
 * cause.
 */
package com.draritra.sw.commands;

import com.glide.util.StringUtil;
import com.glide.util.ThreadUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.ExecutionContextFactory;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exeption.CommandOutputParsingException;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.PortScanner;
import com.draritra.sw.providers.SSHProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CommandMetaData(applyToOsFamily = "UNIX", applyToOsType = "SOLARIS", order = 0)
public class OpenPortsSshCommandSolaris extends OpenPortsSshCommand {

    private static final String SERVICEWATCH_DIR_NAME = "ServiceWatch";

    /**
     * The script is uploaded and then run from /tmp under its bare file name, which is the text
     * after the last slash (trace_port.d).
     */
    private final String TRACE_PORT_SCRIPT = SERVICEWATCH_DIR_NAME + "/SSHScriptFiles/trace_port.d";

    /**
     * Context attribute key: the global zone context stores the local zone's SSH host name here so
     * the dtrace ping targets the local zone rather than the global host.
     */
    public static final String LOCAL_ZONE_ADDRESS = "local_zone_address";

    /**
     * Milliseconds to wait after the TCP ping before stopping dtrace: 10000 gives a 10 second
     * wait.
     */
    private long sleepTime = 10000;

    private Boolean isDtraceEnabled = true;
    private Boolean isLsofEnabled = true;

    private static DiscoLog logger = DiscoLog.getLogger(OpenPortsSshCommandSolaris.class);

    /**
     * Each property only overrides its field when it is non-empty, so a removed property leaves
     * the value from an earlier call in place. Boolean.valueOf treats anything other than a
     * case-insensitive "true" as false, and Long.valueOf throws on a non-numeric wait time.
     */
    private void initParams() {
        String temp = Config.get().getProperty("mid.sa.solaris.dtrace.waittime");
        if (StringUtil.notNil(temp)) {
            sleepTime = Long.valueOf(temp);
        }

        temp = Config.get().getProperty("mid.servicewatch.solaris.dtrace");
        if (StringUtil.notNil(temp)) {
            isDtraceEnabled = Boolean.valueOf(temp);
        }

        temp = Config.get().getProperty("mid.sa.solaris.lsof");
        if (StringUtil.notNil(temp)) {
            isLsofEnabled = Boolean.valueOf(temp);
        }

    }

    @Override
    public Map<Integer, List<CommunicationPortDTO>> execute(PortCommandArguments input) {
        // Runs on every call, so configuration changes apply without recreating the command.
        initParams();
        ExecutionContext context = input.getContext();

        SSHProvider ssh = getSSHProvider(context);
        // No SSH provider means nothing can be probed; null is returned and no root cause is
        // recorded.
        if (ssh == null) {
            return null;
        }
        // in some cases we get here without a success credential - execute some command first
        // so that the isRoot method will work properly

        if(ssh.getSuccessCred() == null){
            ssh.execCommand("id");
        }

        StringBuilder rootCauseMessage = new StringBuilder();
        boolean sudoRequired = false;
        // Root never needs sudo, and a user that has a root password but no sudo escalates without
        // it; every other case is marked as needing sudo.
        boolean isRoot = ssh.isRoot();
        if (isRoot) {
            sudoRequired = false;
        } else {
            if (ssh.hasRootPassword() && !ssh.isSudo()) {
                sudoRequired = false;
            } else {
                sudoRequired = true;
            }
        }

        boolean solaris11_2 = SolarisHelper.isSolaris11_2OrUpper(SolarisHelper.getSolarisVersion("SOLARIS", context, ssh));
        // netstat is only used on 11.2 or later, and only when the property is absent or exactly
        // "true".
        boolean useNetstatOnSolaris11_2 = solaris11_2 && useNetstatOnSolaris11_2();

        // in case we are in local zone and we are using lsof or dtrace, don't continue on the local zone and try to check the global zone
        if (isLocalZone(context) && !useNetstatOnSolaris11_2) {
            // For a local zone this returns either an empty map, when the filter is not by local
            // address and port, or the global zone's result; the lsof and dtrace paths are
            // skipped.
            return handleSolarisZones(context, input, sudoRequired);
        }

        Map<Integer, List<CommunicationPortDTO>> ports = null;
        // Returns null when lsof is disabled or when both the super-user and regular-user runs
        // throw.
        ports = getPortsUsingLsof(input, context, ssh, sudoRequired, rootCauseMessage);

        if (ports == null || ports.isEmpty()) {
            try{
                if (useNetstatOnSolaris11_2) {
                    try {
                        ports = getPortsUsingNetstat(input, context, ssh, sudoRequired, rootCauseMessage);

                        if (ports != null && !ports.isEmpty()) {
                            return ports;
                        }

                        logger.debugex("Failed to find listening port using netstat");
                    } catch (Exception e) {
                        logger.debugex("Failed to find listening port using netstat", e);
                    }
                }

                // This overwrites any empty lsof result, so a disabled dtrace leaves ports null
                // even if lsof returned an empty map.
                ports = getCommPortsUsingDtrace(input, context, ssh, sudoRequired);
                // Keeps only records whose PIDs appear in this context's process list.
                ports = filterPortsOfOtherZones(context, ports);
                if (ports != null && !ports.isEmpty()) {
                    return ports;
                } else {
                    logger.debugex("Failed to find listening port using drace");
                }
            } catch (Exception e) {
                rootCauseMessage.append(e.getMessage());
                logger.debugex("dtrace failed", e);
            }
        }

        // The root cause is recorded when no result exists at all, or when the result is empty and
        // some failure text was collected. For example, an empty lsof map with dtrace disabled
        // becomes null at the dtrace step and triggers it, possibly with an empty message.
        if (ports == null || (ports.isEmpty() && StringUtil.notNil(rootCauseMessage.toString()))) {
            context.setCandidateRootCause(new CommandFailureException(ExceptionCode.PROCESS_DETECTION_ROOT_CAUSE, new Object[]{rootCauseMessage.toString()}), false);
        }

        return ports;
    }

    /**
     * Only an absent or empty value, or exactly "true", enables netstat; "TRUE" or "yes" disable
     * it.
     */
    private boolean useNetstatOnSolaris11_2() {
        String useNetstatAnu = Config.get().getProperty("mid.solaris.use_netstat_u_param");
        if(!StringUtil.nil(useNetstatAnu) && !"true".equals(useNetstatAnu)) {
            return false;
        }
        return true;
    }

    private Map<Integer, List<CommunicationPortDTO>> getPortsUsingNetstat(PortCommandArguments input,
                                                                           ExecutionContext context,
                                                                           SSHProvider ssh,
                                                                           boolean sudoRequired, StringBuilder rootCauseMessage) {
        if (!useNetstatOnSolaris11_2()) {
            return null;
        }
        SolarisNetstatParser parser = new SolarisNetstatParser();
        // The parser builds the command from the input and later interprets its output. The
        // command runs without super-user rights, and a failure is only logged, not added to the
        // root cause.
        String command = parser.buildCommand(input);
        String response;
        try {
            response = ssh.execCommand(command);
        } catch (Exception e) {
            logger.debugex("Failed to execute netstat command. " + e.getMessage());
            return null;
        }
        return parser.parseNetStat(response, input, context);
    }

    private Map<Integer, List<CommunicationPortDTO>> getPortsUsingLsof(PortCommandArguments input, ExecutionContext context
            , SSHProvider ssh, boolean sudoRequired, StringBuilder rootCauseMessage) {
        if (!isLsofEnabled) {
            return null;
        }
        String command = SolarisLsofParser.getListeningProcessCommand(input);
        String response;
        try {
            // The super-user attempt comes first. Its failure message goes into the root cause
            // even when the regular-user retry then succeeds.
            response = ssh.execSuperUser(command);
        } catch (Exception e) {
            rootCauseMessage.append("\n").append(e.getMessage());
            logger.debug("Failed lsof as root, trying as regular user: " + e.getMessage());
            try {
                response = ssh.execCommand(command);
            } catch (Exception e1) {
                logger.debug("Failed lsof as regular user." + e1.getMessage());
                return null;
            }
        }
        // A sudo refusal arrives as command output rather than as an exception. matches needs the
        // whole response to fit, and '.' does not cross line breaks, so only a one-line refusal is
        // caught. The response is still parsed afterwards.
        if (response.matches("Sorry, user .* is not allowed.*")){
            rootCauseMessage.append("\n").append(response);
        }

        return SolarisLsofParser.parseLsofOutput(response, input);
    }

    private Map<Integer, List<CommunicationPortDTO>> getCommPortsUsingDtrace(PortCommandArguments input,
                                                                             ExecutionContext context,
                                                                             SSHProvider ssh,
                                                                             boolean sudoRequired) {
        if (!isDtraceEnabled) {
            return null;
        }
        // The script traces a single local port, so filtering by foreign address and port is not
        // supported here.
        if (PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT.equals(input.getFilter())) {
            return null;
        }
        // On Solaris 11, dtrace is skipped only when the property is explicitly set to something
        // other than true.
        if (SolarisHelper.isSolaris11(SolarisHelper.getSolarisVersion(context.getSystem().getOsType(), context, ssh))) {
            String temp = Config.get().getProperty("mid.sa.solaris11.dtrace");
            if (StringUtil.notNil(temp) && !Boolean.valueOf(temp)) {
                logger.debugex("Will not run dtrace since mid.sa.solaris11.dtrace property is false");
                return null;
            }
        }
        // The upload happens before the try, so a failure here propagates without the sncssh
        // setting being touched.
        checkAndUploadScriptFile(ssh, TRACE_PORT_SCRIPT);
        try {
            // Disable the mid's sncssh while running dtrace; restored in the finally block.
            if (ssh.isUseSncssh()) {
                ssh.setUseSncssh(false);
            }

            String scriptName = TRACE_PORT_SCRIPT.substring(TRACE_PORT_SCRIPT.lastIndexOf("/") + 1);
            Integer port = input.getLocalPort();
            // For port 8080 this builds "dtrace -C -s /tmp/trace_port.d 8080".
            String command = "dtrace -C -s " + "/tmp/" + scriptName + " " + port;
            ssh.execSuperUser("cat /tmp/" + scriptName + " | grep XXX");
            // dtrace is started without waiting for it to finish. The "PROC" text is then awaited
            // for up to 60000 ms as the sign that tracing is active; without it the run fails with
            // DTRACE_FAILED.
            ssh.execSuperUserNoWait(command);
            logger.debug("Wait for PROC in the output for up to 60 seconds");
            if (!ssh.waitForStringInResponse(60000, "PROC")) {
                throw new CommandFailureException(ExceptionCode.DTRACE_FAILED, new Object[]{context.getHostName()});
            }

            // The address comes from the entry point IP first. Failing that, the SSH host name is
            // used, replaced by the local zone address when one was set by the global zone flow.
            // If neither yields an address, null is returned.
            String address = null;
            if (context.getEntryPoint() != null) {
                address = context.getEntryPoint().getIp();
            }
            if (StringUtil.nil(address)) {
                address = ssh.getHostName();
                String localZoneAddress = (String) context.getAttribute(LOCAL_ZONE_ADDRESS);
                if (localZoneAddress != null) {
                    address = localZoneAddress;
                }

                if (StringUtil.nil(address)) {
                    return null;
                }
            }

            // The connection produces traffic on the port for dtrace to observe; a failed
            // connection is only logged, and the wait still follows.
            tcpPing(address, port);
            logger.debug("Wait for dtrace output " + (sleepTime / 1000) + " seconds");
            ThreadUtil.sleep(sleepTime);
            // Interrupts dtrace and collects the output it produced; a null response is reported
            // as a command failure.
            String response = ssh.sendCtrlC(command, true);
            if (response == null) {
                throw new CommandFailureException("Failed to execute dtrace command output on host " +
                        context.getHostName() + " command:" + command +
                        "\nresponse: " + response, null);
            }

            HashMap<Integer, List<CommunicationPortDTO>> commPorts = new HashMap<>();
            // The parser fills commPorts in place and returns false when the output cannot be
            // interpreted.
            boolean bRet = SolarisDtraceParser.parseDtrace(response, input, commPorts);
            if (!bRet) {
                throw new CommandOutputParsingException("Failed to parse dtrace command output on host " +
                        context.getHostName() + " command:" + command +
                        "\nresponse: " + response, null);
            }
            return commPorts;
        } catch (Exception e) {
            throw e;
        } finally {

            // sncssh is restored from configuration (default true) on every exit, whatever its
            // value was before this method changed it.
            boolean usSncSSH = Config.get().getBooleanProperty("mid.sa.ssh.use_sncssh", true);

            ssh.setUseSncssh(usSncSSH);
        }

    }


    /**
     * Opens a TCP connection, sends the single byte 'a', and closes it. Any IOException, including
     * a refused connection, is logged and swallowed.
     */
    private void tcpPing(String localAddress, Integer localPort) {
        try {
            logger.debug("Performing tcp ping to " + localAddress + ":" + localPort);
            try (Socket socket = new Socket(localAddress, localPort)) {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write('a');
                outputStream.flush();
                outputStream.close();
                socket.close();
            }
        } catch (IOException e) {
            logger.debug("Failed to connect to: " + localAddress + ":" + localPort, e);
        }

    }

    public static void main(String[] args) {
        OpenPortsSshCommandSolaris cmd = new OpenPortsSshCommandSolaris();
        cmd.tcpPing("10.1.0.146", 32926);
    }


    private Map<Integer, List<CommunicationPortDTO>> handleSolarisZones(ExecutionContext context,
                                                                        PortCommandArguments input,
                                                                        boolean sudoRequired) {
        // Any filter other than LOCAL_ADDRESS_AND_PORT gives an empty map rather than null, so
        // execute returns it without recording a root cause.
        if (!input.getFilter().equals(PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT)) {
            return new HashMap<>();
        }
        return executeOnGlobalZone(context, input);
    }

    /**
     * Inside a non-global zone, "zoneadm list" prints just that zone's name. Output "z1" (a
     * trailing newline is dropped by split) means local zone, while "global" or "global\nz1" does
     * not. Any exception counts as not zoned.
     */
    private boolean isLocalZone(ExecutionContext context) {
        SSHProvider ssh = getSSHProvider(context);
        try {
            String response = ssh.execCommand("zoneadm list");
            String[] lines = response.split("\n");
            // Not Zoned
            if (lines == null || lines.length != 1 || lines[0].equals("global")) {
                return false;
            }
            // Solaris Zones
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Tries each global zone address in turn, and the first attempt that does not throw a
     * CategorizedException returns, even with an empty result. If the set is empty or every
     * address fails, NEED_GLOBAL_ZONE_ADDRESS is recorded and thrown.
     */
    private Map<Integer, List<CommunicationPortDTO>> executeOnGlobalZone(ExecutionContext context, PortCommandArguments input) {
        Set<String> globalZoneAddressList = context.getCommandManager().findGlobalZoneAddress(context);
        ExecutionContextFactory contextFactory = new ExecutionContextFactory();
        for (String globalZoneAddress : globalZoneAddressList) {
            ExecutionContext globalZoneContext = contextFactory.create(globalZoneAddress, null);
            try {
                // The new context is port-scanned before its system is replaced with a copy of the
                // local zone's OS details addressed at the global zone.
                PortScanner.scanPorts(globalZoneContext);
                ComputerSystemDTO globalZoneHost = new ComputerSystemDTO();
                globalZoneHost.setOsFamily(context.getSystem().getOsFamily());
                globalZoneHost.setOsType(context.getSystem().getOsType());
                globalZoneHost.setManagementIP(globalZoneAddress);
                globalZoneHost.setOsClassName(context.getSystem().getOsClassName());
                globalZoneHost.setOs(context.getSystem().getOs());
                globalZoneContext.setSystem(globalZoneHost);
                // Records the local zone's host name so the dtrace ping in the global zone targets
                // the local zone.
                globalZoneContext.setAttribute(LOCAL_ZONE_ADDRESS, getSSHProvider(context).getHostName());
                globalZoneContext.setEntryPoint(context.getEntryPoint());

                // The global zone context is queried through the command manager with the same
                // local port and address.
                Map<Integer, List<CommunicationPortDTO>> commPorts = context.getCommandManager().getCommPorts(input.getLocalPort(), input.getLocalAddress(), globalZoneContext);
                if (commPorts == null || commPorts.isEmpty()) {
                    // The global zone's root cause is only copied back when it found nothing.
                    context.setCandidateRootCause(globalZoneContext.getCandidateRootCause(), false);
                }
                Map<Integer, List<CommunicationPortDTO>> filteredCommPorts = filterPortsOfOtherZones(context, commPorts);

                DiscoveryResultDTO result = context.getDiscoveryResult();
                // A successful global zone lookup records that address as the hypervisor in the
                // discovery result.
                result.setHypervisorAddress(globalZoneAddress);
                return filteredCommPorts;
            } catch (CategorizedException e) {
                logger.debug("Failed to get ports from global zone (" + globalZoneAddress + ") " + e.getMessage());
                continue;
            } finally {
                // Each global zone context is terminated after its attempt, on success and on
                // failure alike.
                globalZoneContext.terminate();
            }
        }

        CommandFailureException exception = new CommandFailureException(ExceptionCode.NEED_GLOBAL_ZONE_ADDRESS,
                new Object[]{context.getSystem().getPrimaryHostname()});
        context.setCandidateRootCause(exception, false);
        throw exception;
    }

    /**
     * Keeps only records that have at least one PID in the current zone's process list, and omits
     * ports left with no records. For example, port 22 with a record for PIDs [100, 200] is kept
     * when only 200 runs locally. A record is added once for each matching PID, and records with a
     * null PID list are dropped.
     */
    Map<Integer, List<CommunicationPortDTO>> filterPortsOfOtherZones(ExecutionContext context,
                                                                      Map<Integer, List<CommunicationPortDTO>> commPorts) {
        logger.debug("Filtering processes from other zones");
        if (commPorts == null || commPorts.isEmpty()) {
            return commPorts;
        }

        List<ProcessDTO> procList = context.getCommandManager().getProcesses(null, context);
        Set<String> pidSet = new HashSet<>();
        for (ProcessDTO proc : procList) {
            if(!StringUtil.nil(proc.getPid())) {
                pidSet.add(proc.getPid());
            }
        }
        Map<Integer, List<CommunicationPortDTO>> filteredMap = new HashMap<>();
        for( Integer port :  commPorts.keySet()) {
            List<CommunicationPortDTO> portList = commPorts.get(port);
            if(portList == null) {
                continue;
            }
            List<CommunicationPortDTO> filteredList = new ArrayList<CommunicationPortDTO>();
            for(CommunicationPortDTO commPort: portList) {
                List<String> pidList = commPort.getPidList();
                if (pidList == null) {
                    continue;
                }
                for(String pid: pidList) {
                    if(pidSet.contains(pid)) {
                        filteredList.add(commPort);
                        logger.debug("Process ID " + pid + " is running on the local zone");
                    } else {
                        logger.debug("Process ID " + pid + " is not running on the local zone");
                    }
                }
                if(!filteredList.isEmpty()) {
                    filteredMap.put(port, filteredList);
                }
            }
        }
        return filteredMap;
    }

}
