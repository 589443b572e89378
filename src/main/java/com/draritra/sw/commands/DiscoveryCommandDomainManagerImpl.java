/*
 * Turns each discovery request into a command-arguments object and runs it through the runner that
 * the command factory picks for the context and a CommandType. Most methods only wrap that call,
 * but several add their own logic. getFile caches file contents by management IP and path and
 * checks them against a last-modification time stored in the context. getMacByARP keeps MAC
 * answers in the same cache with an age limit. The WMI methods fail fast when the context marks
 * the WMI port closed, checkPort stores port states as context attributes, and a few methods build
 * shell commands from arp, find, grep and findstr output.
 */
package com.draritra.sw.commands;

import com.glide.collections.StringMap;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.util.MidIPs;
import com.draritra.sw.cache.CacheProvider;
import com.draritra.sw.cache.FileCacheEntry;
import com.draritra.sw.cache.FileCacheProviderFactory;
import com.draritra.sw.cache.FileCacheValue;
import com.draritra.sw.commands.arguments.BaseCommandArguments;
import com.draritra.sw.commands.arguments.CloudApiCommandArguments;
import com.draritra.sw.commands.arguments.FindArguments;
import com.draritra.sw.commands.arguments.HttpCommandArguments;
import com.draritra.sw.commands.arguments.IsPortOpenCommandArguments;
import com.draritra.sw.commands.arguments.PingCommandArguments;
import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.commands.arguments.ProcessByForeignAddressCommandArguments;
import com.draritra.sw.commands.arguments.ProcessListCommandArguments;
import com.draritra.sw.commands.arguments.PutFileCommandArguments;
import com.draritra.sw.commands.arguments.RegistryCommandArguments;
import com.draritra.sw.commands.arguments.ScanPortsCommandArguments;
import com.draritra.sw.commands.arguments.SetCommandArguments;
import com.draritra.sw.commands.arguments.SingleStringCommandArguments;
import com.draritra.sw.commands.arguments.SnmpTableCommandArguments;
import com.draritra.sw.commands.arguments.StringListCommandArguments;
import com.draritra.sw.commands.arguments.TrackedFileCommandArguments;
import com.draritra.sw.commands.arguments.WmiCommandArguments;
import com.draritra.sw.commands.arguments.WmiInvokeMethodCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.ExecutionContextFactory;
import com.draritra.sw.context.support.net.IPUtils;
import com.draritra.sw.context.support.net.MacAddressUtils;
import com.draritra.sw.dto.CiDTO;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.EnvironmentVariableDTO;
import com.draritra.sw.dto.FindParametersDTO;
import com.draritra.sw.dto.FindResultDTO;
import com.draritra.sw.dto.IpAndPortDTO;
import com.draritra.sw.dto.NLB;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.dto.OsClusterContainer;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.dto.RegistryValueDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ConnectionFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.HostDetectionFailedException;
import com.draritra.sw.kb.ResultPrettifier;
import com.draritra.sw.kb.lang.closure.CredentialsClosure;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.kb.lang.commands.FilterArguments;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.CommandValidator;
import com.draritra.sw.providers.IPortScannerProvider;
import com.draritra.sw.providers.PortScanner;
import com.draritra.sw.providers.ProtocolFamily;
import com.draritra.sw.providers.SSHProvider;
import com.draritra.sw.tracked_file.TrackedFileProperties;
import com.draritra.sw.util.DNSUtils;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.NativeObject;

/**
 * Keeps no per-host state of its own beyond the two instance fields; every public method takes the
 * ExecutionContext that supplies the target, OS family, providers and a per-run attribute store,
 * so values memoized in the context last only for that run while the file cache lives as long as
 * this object.
 */
public class DiscoveryCommandDomainManagerImpl implements DiscoveryCommandDomainManager {

    /**
     * The logger.
     */
    private static DiscoLog log = DiscoLog.getLogger(DiscoveryCommandDomainManagerImpl.class);
    /**
     * Source of every command runner used here; a runner is looked up per call from the context
     * and a CommandType, then given an arguments object and the same context.
     */
    private CommandFactory commandFactory = DiscoveryCommandFactory.get();
    /**
     * Shared by getFile and getMacByARP: getFile keys entries by management IP and file path,
     * while getMacByARP builds a composite key string from the management IP and target IP and
     * stores it as the path part.
     */
    private CacheProvider<FileCacheEntry, FileCacheValue> fileCache = FileCacheProviderFactory.get().create();
    /**
     * Sentinel for "no timestamp could be obtained"; it is a distinct boxed Long, and the code
     * compares it with equals before acting on it.
     */
    public static final Long LAST_MODIFICATION_TIME_NOT_FOUND = new Long(-1);
    /**
     * Sentinel stored in the context after a GET_FILE failure, so a later getFile for the same
     * path in the same context throws PREV_GET_FILE_FAILED instead of running the command again.
     */
    public static final Long FILE_NOT_FOUND = new Long(-2);

    public OsClusterContainer findOsCluster(ExecutionContext context) {
        return (OsClusterContainer) commandFactory.getCommandRunner(context, CommandType.FIND_OS_CLUSTER).execute(
                  new BaseCommandArguments(context), context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }

    public CiDTO detectNetworkDevice(ExecutionContext context) {
        return (CiDTO) commandFactory.getCommandRunner(context, CommandType.DETECT_INFRASTRCUTRE_DEVICE).execute(
                new BaseCommandArguments(context), context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }

    @Override
    public List<ProcessDTO> getProcesses(List<FilterArguments> filterList, ExecutionContext context) {
        // The filter list travels inside the arguments object; this method filters nothing itself
        // and returns whatever list the PROCESS_LIST runner builds.
        ProcessListCommandArguments args = new ProcessListCommandArguments(filterList, context);
        return (List<ProcessDTO>) commandFactory.getCommandRunner(context, CommandType.PROCESS_LIST).execute(
                  args, context);
    }

    @Override
    public String shellCommand(String command, boolean bSuperUser, ExecutionMode executionMode,
                               String commandParams, ExecutionContext context) {
        // Hands the caller's execution mode straight to CommandRunner.exec; smartShellCommand
        // below chooses the mode itself instead.
        return CommandRunner.exec(context, bSuperUser, command, executionMode, commandParams);
    }

    /**
     * Runs in LOCAL_SCRIPT mode when the management IP is one of the addresses in MidIPs,
     * otherwise leaves the mode null for the regular remote path; the full result is returned and
     * only a prefix is logged.
     */
    public String smartShellCommand(String command, boolean bSuperUser, String commandParams, ExecutionContext context) {
        String ip = context.getManagementIP();
        ExecutionMode executionMode = null;
        if (MidIPs.get().contains(ip)) {
            executionMode = ExecutionMode.LOCAL_SCRIPT;
        }
        String mode = (executionMode == null) ? "Regular(Remote)" : "Local";
        log.debugex("Running command in " + mode + " mode: " + command);
        String result = CommandRunner.exec(context, bSuperUser, command, executionMode, commandParams);
        // The cap applies to logging only: a 2500-character result logs characters 0 through 999
        // while the caller still receives all 2500.
        String truncatedResult = (result.length() < 1000) ? result : result.substring(0, 1000);
        log.debugex("Command result (truncated to 1000 characters):\n" + truncatedResult);
        return result;
    }

    public Map<Integer, CommunicationPortDTO> scanPorts(String protocol, String ports, ExecutionContext context) {
        ScanPortsCommandArguments args = new ScanPortsCommandArguments(context, protocol, ports);
        Map<Integer, CommunicationPortDTO> map;
        try {
            map = (Map<Integer, CommunicationPortDTO>) commandFactory.getCommandRunner(context, CommandType.SCAN_PORTS).execute(args, context);
        } catch (CommandFailureException e) {
            if (e.getRootException() instanceof UnknownHostException) {
                throw new HostDetectionFailedException(ExceptionCode.UNKNOWN_HOST_NAME,
                  new Object[]{context.getHostName(), e});
            }
            map = new HashMap();
        }
        return map;
    }

    /**
     * This function is use for finding ports that are open(listening) on local address
     * @param ipAddress
     * @param port
     */
    @Override
    public Map<Integer, List<CommunicationPortDTO>> getCommPorts(Integer port, String ipAddress, ExecutionContext context) {
        // Filters on the local end of connections; getCommPortsByForeignAddrAndPort uses the same
        // OPEN_PORTS runner with the foreign-address filter instead.
        PortCommandArguments args = new PortCommandArguments(context, port, ipAddress, PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT);
        return (Map<Integer, List<CommunicationPortDTO>>) commandFactory.getCommandRunner(
          context, CommandType.OPEN_PORTS).execute(args, context);
    }

    /**
     * Looks up the process that owns a local port; when the lookup reports that nothing listens
     * there, a port scan decides which error the caller receives.
     */
    @Override
    public ProcessDTO getProcessOnPort(Integer port, String ipAddress, ExecutionContext context) {
        PortCommandArguments args = new PortCommandArguments(context, port, ipAddress, PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT);
        ProcessDTO process = null;
        try {
            process = (ProcessDTO) commandFactory.getCommandRunner(
                    context,
                    CommandType.PROCESS_ON_PORT).execute(args, context);
        } catch (CategorizedException e) {
            // Only HOST_NOT_LISTENING_ON_PORT gets the second check; every other exception
            // category is rethrown unchanged.
            if (!ExceptionCode.HOST_NOT_LISTENING_ON_PORT.equals(e.getCode())) {
                throw e;
            }
            //Check if port is actually open using a different method (port scanning)
            if (checkPort(context, ipAddress, port)) {
                //Now, we have to throw some exception...
                //Let's throw the close port exception if it exists from the previous execution
                if (context.getCandidateRootCause() != null) {
                    throw context.getCandidateRootCause();
                }
                // Reached when the scan shows the port open but no candidate root cause was
                // stored; the port and IP go into the message parameters.
                throw new CommandFailureException(ExceptionCode.FAILED_TO_FIND_PROCESS_ON_PORT, new Object[]{port, ipAddress});
            }
            // The scan also found the port closed, so the original not-listening error stands.
            throw e;
        }
        return process;
    }

    public String getProcessWorkingDir(String pid, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, pid);
        return (String) commandFactory.getCommandRunner(context, CommandType.PROCESS_WORKING_DIR).execute(args, context);
    }

    @Override
    public String getFile(String filePath, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, filePath);

        String maxFileSizeInCacheStr;
        Long fileLastModificationTime;
        String fileContent;
        // When this property is true the timestamp lookup and the cache are skipped entirely and
        // GET_FILE runs directly.
        boolean useTestFramework = Config.get().getBooleanProperty("mid.sa.provider.use_test_framework");
        if (useTestFramework) {
            return (String) commandFactory.getCommandRunner(context, CommandType.GET_FILE).execute(args, context);
        }
        // Preset so that an exception from the timestamp lookup leaves the -1 sentinel in place
        // and routes the call into the plain GET_FILE branch below.
        fileLastModificationTime = LAST_MODIFICATION_TIME_NOT_FOUND;
        try {
            fileLastModificationTime = getFileLastModificationTime(filePath, context);
        } catch (Exception e) {
            //Do nothing, we will end up calling regular getFile
            log.debugex("Failed to get last modification time of  " + filePath + ". continue to get file regardless.", e);
        }
        fileContent = null;
        // Without a real timestamp the content is fetched first; the cache check below can then
        // never serve it, because a hit needs a timestamp other than -1, but the fresh content may
        // still be stored.
        if (LAST_MODIFICATION_TIME_NOT_FOUND.equals(fileLastModificationTime)) {
            //This is using also in case of error 'file not found'
            log.debug("File not found or No support for GET_FILE_LAST_MODIF_TIME command, fallbacking to regular get file, OsFamily=" + context.getOsFamily()
                    + ",OsType=" + context.getOsType());
            try {
                fileContent = (String) commandFactory.getCommandRunner(context, CommandType.GET_FILE).execute(
                        args, context);
            }
            catch (CategorizedException e)
            {
                // Records -2 for this path before rethrowing, so the next getFile in this context
                // gets -2 back from getFileLastModificationTime and stops at the
                // PREV_GET_FILE_FAILED check.
                context.addLastModificationTimeToContext(filePath, FILE_NOT_FOUND);
                throw e;
            }
        }
        // A value of -2 only arrives from a context entry written by an earlier failed GET_FILE in
        // the same context.
        if (FILE_NOT_FOUND.equals(fileLastModificationTime))
        {
            throw new CommandFailureException(ExceptionCode.PREV_GET_FILE_FAILED, new Object[]{filePath});
        }

        maxFileSizeInCacheStr = Config.get().getProperty("mid.sa.max_file_size_in_cache_kb");
        // The default is 2000 KB, that is 2000 * 1024 = 2,048,000 characters; a non-numeric
        // property value makes parseInt throw NumberFormatException.
        Integer maxFileSizeInCacheKB = StringUtil.nil(maxFileSizeInCacheStr) ? 2000 :  Integer.parseInt(maxFileSizeInCacheStr);
        String ip = context.getManagementIP();
        // The key pairs the management IP with the path, so the same path on two different hosts
        // maps to two separate entries.
        FileCacheEntry entry = new FileCacheEntry(ip, filePath);

        FileCacheValue cachedFile = fileCache.get(entry);
        //Value exists in cache
        if  (cachedFile != null)
        {
            // A cached value without a stored timestamp is treated as 0 for the comparison below.
            long lastModifTime = (cachedFile.getLastMofificationTime() != null) ? cachedFile.getLastMofificationTime() : 0L;
            //Compare timestamps
            if ((fileLastModificationTime == lastModifTime) && !(LAST_MODIFICATION_TIME_NOT_FOUND.equals(fileLastModificationTime)))
            {
                // Example: remote time 1700 equals cached time 1700 and is not -1, so the cached
                // content is returned without running GET_FILE.
                log.debugex("file " + filePath + " was served from cache....");
                return cachedFile.getContent();
            }
            // Stale entry: the timestamps differ, or the remote time is -1.
            log.debug("file " + filePath + " was update to cache....");
            // Content is already present only when the -1 branch above fetched it; otherwise it is
            // fetched here.
            if (fileContent == null) {
                fileContent = (String) commandFactory.getCommandRunner(context, CommandType.GET_FILE).execute(args, context);
            }
            // Size is counted in characters, not bytes; content over the limit is returned but not
            // stored, which leaves the older cache entry in place.
            if (fileContent.length()  <= (maxFileSizeInCacheKB) * 1024)
            {
                fileCache.put(entry, new FileCacheValue(fileLastModificationTime, fileContent));
            }
            return fileContent;
        }
        // No cache entry exists yet for this host and path.
        log.debug("file " + filePath + " was added to cache....");
        // Same fetch-then-store rule as the stale-entry branch above, applied to a path with no
        // cache entry yet.
        if (fileContent == null)
        {
            fileContent = (String) commandFactory.getCommandRunner(context, CommandType.GET_FILE).execute(args, context);
        }
        if (fileContent.length()  <= (maxFileSizeInCacheKB) * 1024)
        {
            fileCache.put(entry, new FileCacheValue(fileLastModificationTime, fileContent));
        }
        return fileContent;
    }

    @Override
    public String putFile(String filePath, ExecutionContext context) {
        PutFileCommandArguments args = new PutFileCommandArguments(context, filePath);
        return (String) commandFactory
                  .getCommandRunner(context, CommandType.PUT_FILE)
                  .execute(args, context);
    }

    @Override
    public Map<String, EnvironmentVariableDTO> getEnvironmentVariable(String processId, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, processId);
        return (Map<String, EnvironmentVariableDTO>)commandFactory
                  .getCommandRunner(context, CommandType.ENVIRONMENT_VAR)
                  .execute(args, context);
    }

    public List<String> globalDNSLookup(String host, ExecutionContext context) {
        // Same behaviour as dnsLookup, including the local-host shortcut and the IPv4 filtering.
        return dnsLookup(host, context);
    }

    @Override
    public List<String> dnsLookup(String host, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, host);
        // Names that DNSUtils.isLocal accepts are answered with the loopback address without
        // running any command.
        if (DNSUtils.isLocal(host))  {
            List<String> result = new ArrayList<String>();
            result.add("127.0.0.1");
            return result;
        }
        List<String> ipList = (List<String>) commandFactory.getCommandRunner(context, CommandType.DNS_LOOKUP).execute(args, context);
        List<String> result = new ArrayList<String>();
        // Only IPv4 answers are kept: a lookup returning one IPv4 and one IPv6 address yields a
        // one-element list, and an all-IPv6 answer yields an empty list.
        for (String ip : ipList) {
            if (IPUtils.isIPv4Address(ip))
                result.add(ip);
        }
        return result;
    }

    @Override
    public List<String> getFilesNamesByExpression(String expression, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, expression);
        return (List<String>) commandFactory.getCommandRunner(context, CommandType.GET_FILE_NAMES_BY_EXPRESSION).execute(args, context);
    }

    public CommandResultTable wmiQuery(String query, ExecutionContext context) {
        // Fails fast with WMI_PORT_CLOSED, carrying the host name, when the context already
        // records the WMI port as closed, so no WMI command is attempted.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        // The namespace is null here; the three-argument overload below supplies one to the same
        // WMI_QUERY runner.
        WmiCommandArguments args = new WmiCommandArguments(context, null, query);
        return (CommandResultTable) commandFactory
                .getCommandRunner(context, CommandType.WMI_QUERY)
                .execute(args, context);
    }

    public Serializable getRegistryValues(String baseKey, String keyExpression, String[] valueNames, String[] valueTypes, ExecutionContext context) {
        // Same closed-WMI-port guard as wmiQuery.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        RegistryCommandArguments args = new RegistryCommandArguments(context, baseKey, keyExpression, valueNames, valueTypes);
        return (Serializable) commandFactory
                  .getCommandRunner(context, CommandType.REGISTRY)
                  .execute(args, context);
    }

    @Override
    public String snmpScalarQuery(String oid, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, oid);
        return (String) commandFactory
                  .getCommandRunner(context, CommandType.SNMP_SCALAR)
                  .execute(args, context);
    }

    @Override
    public CommandResultTable snmpTableQuery(String tableEntryOid, String[] columns, ExecutionContext context) {
        // Uses no SNMP context strings; snmpTableQueryWithContext adds v1 and v3 context values
        // for the same SNMP_TABLE runner.
        SnmpTableCommandArguments args = new SnmpTableCommandArguments(context, tableEntryOid, columns);
        return (CommandResultTable) commandFactory
                  .getCommandRunner(context, CommandType.SNMP_TABLE)
                  .execute(args, context);
    }

    public Set<String> extractProxyUrls(Set<String> dllFileNames, ExecutionContext context) {
        return (Set<String>) commandFactory.getCommandRunner(context, CommandType.EXTRACT_PROXY_URLS).execute(
                new SetCommandArguments(context, dllFileNames), context);
    }

    @Override
    public CommandResultTable wmiQuery(String namespace, String query, ExecutionContext context) {
        // Same closed-WMI-port guard as the other WMI methods.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        WmiCommandArguments args = new WmiCommandArguments(context, namespace, query);
        return (CommandResultTable) commandFactory
                .getCommandRunner(context, CommandType.WMI_QUERY)
                .execute(args, context);
    }

    @Override
    public Map<Integer, List<CommunicationPortDTO>> getCommPortsByForeignAddrAndPort(String foreignIPAddress, Integer foreignPort,  ExecutionContext context) {
        // Same OPEN_PORTS runner as getCommPorts, but the filter matches the foreign address and
        // port of each connection.
        PortCommandArguments args = new PortCommandArguments(context, foreignPort, foreignIPAddress, PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT);
        return (Map<Integer, List<CommunicationPortDTO>>)commandFactory.getCommandRunner(context, CommandType.OPEN_PORTS).execute(args, context);
    }

    @Override
    public List<ProcessDTO> findProcessByForeignIpAndPort(ExecutionContext context, String foreignIPAddress, Integer foreignPort) {
        ProcessByForeignAddressCommandArguments args = new ProcessByForeignAddressCommandArguments(context, foreignIPAddress, foreignPort);
        return (List<ProcessDTO>) commandFactory.getCommandRunner(context, CommandType.PROCESS_BY_FOREIGN_ADDRESS).execute(args, context);
    }

    /**
     * Returns last modification time for given file. Please note it is added to context to avoid executing the command on same file
     * within the same execution.
     * @param fileName name of file
     * @return timestamp
     */
    @Override
    public Long getFileLastModificationTime(String fileName, ExecutionContext context) {
        // Memoized per context: the first call for a name runs GET_FILE_LAST_MODIF_TIME, and later
        // calls return the stored value, including the -1 and -2 sentinels.
        Long lastModificationTime = context.getLastModificationTimeFromContext(fileName);
        if (lastModificationTime == null) {
            SingleStringCommandArguments args = new SingleStringCommandArguments(context, fileName);
            lastModificationTime = (Long) commandFactory.getCommandRunner(context, CommandType.GET_FILE_LAST_MODIF_TIME)
                    .execute(args, context, CommandsRunnerStrategy.CAN_RETURN_NULL);
            // A null runner result is stored as -1 as well, so the command is not run again for
            // this name within the same context.
            if (lastModificationTime == null)
            {
              lastModificationTime =  LAST_MODIFICATION_TIME_NOT_FOUND;
            }
            context.addLastModificationTimeToContext(fileName, lastModificationTime);
        }
        return lastModificationTime;
    }

    public Long getFileChecksum(String fileName, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, fileName);
        // Runs with CAN_RETURN_NULL and passes the result through unchanged, so callers may
        // receive null.
        return (Long) commandFactory.getCommandRunner(context, CommandType.GET_FILE_CHECKSUM)
                .execute(args, context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }


    /**
     * This function returns a list of properties managed by the get_file_info command.
     */
    @Override
    public List<Map<String,String>> getFileInfo(String fileName, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, fileName);
        // Runs with CAN_RETURN_NULL like getFileChecksum, and the list comes back unchanged from
        // the GET_FILE_INFO runner.
        return (List<Map<String, String>>) commandFactory.getCommandRunner(context, CommandType.GET_FILE_INFO)
                .execute(args, context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }

    @Override
    public List<String> getChildDirectories(ExecutionContext context, String dir) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, dir);
        return (List<String>) commandFactory.getCommandRunner(context, CommandType.GET_CHILD_DIRECTORIES).execute(args, context);
    }

    @Override
    public List<String> getChildFiles(ExecutionContext context, String dir) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, dir);
        return (List<String>) commandFactory.getCommandRunner(context, CommandType.GET_CHILD_FILES).execute(args, context);
    }

    public Serializable invokeWmiMethod(ExecutionContext context, String objNameOrReference, String nameSpace, String method, List<WmiMethodArgument> arguments) {
        // Same closed-WMI-port guard before invoking the method.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        WmiInvokeMethodCommandArguments args = new WmiInvokeMethodCommandArguments(context, objNameOrReference, nameSpace, method, arguments);
        return (Serializable) commandFactory
                  .getCommandRunner(context, CommandType.WMI_INVOKE_METHOD)
                  .execute(args, context);
    }

    @Override
    public List<String> enumRegistryKeys(ExecutionContext context, String key) {
        // Same closed-WMI-port guard before enumerating subkeys.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, key);
        return (List<String>) commandFactory
                .getCommandRunner(context, CommandType.WMI_ENUM_REGISTRY_KEYS)
                .execute(args, context);
    }

    @Override
    public List<RegistryValueDTO> enumRegistryValues(ExecutionContext context, String key) {
        // Same closed-WMI-port guard before enumerating values.
        if (context.isPortClosed(context.getPort(ProviderType.WMI))) {
            throw new ConnectionFailureException(ExceptionCode.WMI_PORT_CLOSED, new Object[]{context.getHostName()});
        }
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, key);
        CommandResultTable table = (CommandResultTable)commandFactory.getCommandRunner(
              context, CommandType.WMI_ENUM_REGISTRY_VALUES).execute(args, context);
        // A null table is returned as null, not as an empty list.
        if (table == null) {
            return null;
        }
        List<RegistryValueDTO> values = new ArrayList();
        for (ObjectReference row : table) {
            // Rows whose Data field is not a String are skipped, so only string-valued entries
            // reach the result.
            if (row.getFieldValue("Data") instanceof String) {
                RegistryValueDTO regVal = new RegistryValueDTO();
                regVal.setName((String) row.getFieldValue("Name"));
                regVal.setValue((String) row.getFieldValue("Data"));
                values.add(regVal);
            }
        }
        // Sorted by RegistryValueDTO's natural ordering, which this call requires the class to
        // define through Comparable.
        Collections.sort(values);
        return values;
    }

    @Override
    public CommandResultTable traceRoute(ExecutionContext context, String host) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, host);
        return (CommandResultTable) commandFactory
                .getCommandRunner(context, CommandType.TRACE_ROUTE)
                .execute(args, context);
    }

    @Override
    public Boolean ping(ExecutionContext context,String host, int retryCount) {
        // retryCount goes to the PING runner unchanged; getMacByARP calls this with 0 and ignores
        // the result.
        PingCommandArguments args = new PingCommandArguments(context, host, retryCount);
        return (Boolean) commandFactory
                .getCommandRunner(context, CommandType.PING)
                .execute(args, context);
    }

    public String reverseDNS(ExecutionContext context, String address) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, address);
        // Runs with NO_EXCEPTION_ON_FAILURE, unlike the other single-argument wrappers in this
        // class.
        return (String) commandFactory
                .getCommandRunner(context, CommandType.REVERSE_DNS)
                .execute(args, context, CommandsRunnerStrategy.NO_EXCEPTION_ON_FAILURE);
    }

    public CommandResultTable snmpTableQueryWithContext(String tableEntryOid, String[] columns, String snmpV1Context, String snmpV3Context, ExecutionContext context)
    {
        SnmpTableCommandArguments args = new SnmpTableCommandArguments(context, tableEntryOid, columns, snmpV1Context, snmpV3Context);
        return (CommandResultTable) commandFactory
                .getCommandRunner(context, CommandType.SNMP_TABLE)
                .execute(args, context);
    }

    public String scanDirectoriesForPattern(ExecutionContext context, List<String> dirs, String pattern ) {
        // A null or empty directory list returns the empty string without running anything on the
        // host.
        if (dirs == null || dirs.isEmpty()) {
            return "";
        }
        // The Windows family, matched as an upper-cased prefix, runs one findstr per directory
        // through the shell in WMI mode; every other family runs a single find and grep over SSH.
        if (context.getOsFamily().toUpperCase().startsWith("WINDOWS")) {
            String result = "";
            for (String d : dirs) {
                try {
                    // Trailing backslashes are removed before the directory goes into the /D:
                    // option, so C:\app\ becomes C:\app.
                    d = removeSlashAtTheEnd(d);
                    // The findstr output is piped through find on the same pattern, so only lines
                    // containing the pattern are kept.
                    String r = this
                            .shellCommand("findstr /D:\"" + d + "\" /s /i /p  \"" + pattern + "\" *.* | find \"" + pattern + "\"", false,
                                    ExecutionMode.WMI, null, context);
                    r = lrtrim(r);
                    // Each non-empty trimmed result is appended with a line separator; an
                    // exception for one directory is swallowed so the remaining directories still
                    // run.
                    if (!r.isEmpty()) {
                        result += r + StringUtil.LINE_SEPARATOR;
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            return result;
        }
        String dir = "";
        for (String d : dirs) {
            // Each directory is wrapped in single quotes with any embedded quote rewritten as '\''
            // so that a directory named a'b becomes 'a'\''b' and reaches find as one literal
            // argument.
            dir += " '" + d.replace("'", "'\\''") + "'";
        }

        // The SSH provider comes from the context, so the command runs against that context's
        // host.
        SSHProvider provider = (SSHProvider) context.getDiscoveryProvider(ProviderType.SSH);
        //Escape single quotes so the pattern stays inside the quoted grep argument
        String quotedPattern = pattern.replace("'", "'\\''");
        // grep stderr goes to /dev/null, and the validator returns true for every response, so
        // whatever output the command produced is returned as is.
        return provider.execCommand("find " + dir + " -type f -exec grep '" + quotedPattern + "' {} + 2>/dev/null", new CommandValidator() {
            @Override
            public boolean validate(String command, String response, String status, String privilegedCommand) {
                return true;
            }
        });
    }

    /**
     * Null stays null; otherwise leading and trailing whitespace is removed.
     */
    private String lrtrim(String source) {
        if (source != null) {
            return source.trim();
        }
        return null;
    }

    /**
     * Recursive, so every trailing backslash is removed: a path ending in two backslashes loses
     * both, and a lone backslash becomes the empty string; forward slashes are left alone.
     */
    private String removeSlashAtTheEnd(String d) {
        if (d.endsWith("\\")) {
            return removeSlashAtTheEnd(d.substring(0, d.length() - 1));
        } else
            return d;
    }

    @Override
    public void getOutgoingConnections(ExecutionContext context, String attributeName) {
        // The string argument is empty; the FIND_OUTGOING_CONNS runner works from the context
        // alone.
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, "");
        Serializable result = null;
        try {
            result = (Serializable) commandFactory.getCommandRunner(context, CommandType.FIND_OUTGOING_CONNS)
                    .execute(args, context);
        } catch (Exception e) {
            //Do nothing
        }
        // Because the failure above is swallowed, the attribute is always written, and it holds
        // null when the command failed.
        context.setAttribute(attributeName, result);
    }

    @Override
    public Set<String> findGlobalZoneAddress(ExecutionContext context) {
        Set<String> globalZoneCandidates = new HashSet<String>();
        // A hypervisor address that parses as an IP is returned as the only candidate, and no arp
        // command runs.
        String hypervisorAddr = context.getSystem().getHypervisorAddress();
        if (IPUtils.isIPAddress(hypervisorAddr))
        {
            globalZoneCandidates.add(hypervisorAddr);
            return globalZoneCandidates;
        }
        Set<String> macAddresses = new HashSet<String>();
        ComputerSystemDTO localZoneHost = context.getSystem();
        String primaryHostName = localZoneHost.getPrimaryHostname();
        // With no primary host name the empty MAC set is returned, so the caller gets an empty
        // candidate set.
        if (StringUtil.nil(primaryHostName))
            return macAddresses;
        // The host name is escaped for the single-quoted grep argument, and -- stops grep from
        // reading a name that starts with a dash as an option.
        String quotedHostName = primaryHostName.replace("'", "'\\''");
        String arpResponse = context.getCommandManager().shellCommand("arp -a | grep -- '" + quotedHostName + "'", false, null, null, context);
        // parseText applies the five-group regex to each newline-separated line and names the
        // groups ifName, host, mask, type and mac.
        CommandResultTable commandResult = new CommandResultTableImpl(new String[]{"ifName", "host", "mask", "type", "mac"}, "\n");
        commandResult.parseText(arpResponse, "([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)");
        for (ObjectReference row : commandResult.getRows()) {
            if (row.getFieldValue("host") != null) {
                String hostName =  (String) row.getFieldValue("host");
                // Matches an exact name ignoring case, or a short name against its dotted form in
                // either direction: primary zone1 matches arp host zone1.lab, and primary
                // zone1.lab matches arp host zone1. The two prefix tests are case-sensitive.
                if (hostName.equalsIgnoreCase(primaryHostName)
                        || ((hostName.contains(".")) && !primaryHostName.contains(".") && hostName.startsWith(primaryHostName)) ||
                        ((primaryHostName.contains(".")) && !hostName.contains(".") && primaryHostName.startsWith(hostName)))
                {
                    if (row.getFieldValue("mac") != null) {
                        String mac = (String) row.getFieldValue("mac");
                        // MACs are normalized so that the second pass compares them in one form; a
                        // value that normalizes to null is dropped.
                        mac = MacAddressUtils.normalize(mac);
                        if (mac != null) {
                            macAddresses.add(mac);
                        }
                    }
                }
            }
        }


        //retrieve mac addresses from SPs
        arpResponse = context.getCommandManager().shellCommand("arp -a | grep SP", false, null, null, context);
        // The second arp pass reads lines containing SP and keeps a row only when its normalized
        // MAC is among those collected in the first pass and its host column is present.
        commandResult = new CommandResultTableImpl(new String[]{"ifName", "host", "mask", "type", "mac"}, "\n");
        commandResult.parseText(arpResponse, "([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)[\\s]+([^\\s]+)");
        for (ObjectReference row : commandResult.getRows()) {
            if (row.getFieldValue("mac") == null)
                continue;
            String macFromArp = (String) row.getFieldValue("mac");
            macFromArp = MacAddressUtils.normalize(macFromArp);
            if (macFromArp == null)
                continue;
            if (!macAddresses.contains(macFromArp))
                continue;
            if (row.getFieldValue("host") == null)
                continue;
            String host = (String) row.getFieldValue("host");
            // An IPv4 host column is used directly unless it is one of this system's own IP
            // addresses.
            if (IPUtils.isIPv4Address(host))
            {
                String ip = host;
                if (context.getSystem().getIpList().contains(ip))
                    continue;
                globalZoneCandidates.add(ip);
            }
            else
            {
                //TODO: do something else if suggested IP is IPV6
                try {
                    // A host column that is not IPv4 is resolved by name; this system's own IPs
                    // are skipped, and a failed lookup is only logged so that the loop goes on
                    // with the next row.
                    List<String> ipList = context.getCommandManager().dnsLookup(host, context);
                    for (String ipAddr : ipList) {
                        if (context.getSystem().getIpList().contains(ipAddr))
                            continue;
                        globalZoneCandidates.add(ipAddr);
                    }
                }
                catch(Exception e)
                {
                    log.debug("DNS lookup on " + host + " failed. " + e.getMessage());
                }
            }

        }
        return globalZoneCandidates;
    }

    public String shellCommandOnGlobalZone(String command, boolean isSuperUser, ExecutionContext context) {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    public String invokeHttp(ExecutionContext context, String url, String method, String content, String contentType, String ciType)
    {
        // The second constructor slot gets an empty string; this overload sends no extra headers
        // and does not set the authentication flag.
        HttpCommandArguments arg = new HttpCommandArguments(context, "", ciType, content, contentType, method, url);
        return (String) commandFactory.getCommandRunner(context, CommandType.HTTP)
                .execute(arg, context);
    }

    @Override
    public String invokeHttp(ExecutionContext context, String url, String method, String content, String contentType, String ciType, Map<String,String> headers, Boolean requiredAuthentication)
    {
        HttpCommandArguments arg = new HttpCommandArguments(context, "", ciType, content, contentType, method, url, headers);
        // The authentication flag is set after construction, because the header-taking constructor
        // does not accept it.
        arg.setRequiredAuthentication(requiredAuthentication);

        return (String) commandFactory.getCommandRunner(context, CommandType.HTTP)
                .execute(arg, context);
    }

    public NLB findNLB(ExecutionContext context) {
        return (NLB) commandFactory.getCommandRunner(context, CommandType.FIND_NLB).execute(
                      new BaseCommandArguments(context),
                      context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }


    public CommandResultTable snmpWalk(String startOid, ExecutionContext context) {
        SingleStringCommandArguments args = new SingleStringCommandArguments(context, startOid);
        return (CommandResultTable) commandFactory.getCommandRunner(context, CommandType.SNMP_WALK).execute(args, context);
    }

    public List<FindResultDTO> find(FindParametersDTO params, ExecutionContext context) {
        FindArguments args = new FindArguments(context);
        args.setParams(params);
        // isFindFiles chooses between the file-search and registry-search runners, and both
        // receive the same FindArguments.
        if (params.isFindFiles())
            return (List<FindResultDTO>) commandFactory.getCommandRunner(context, CommandType.FIND_IN_FILES).execute(args, context);
        else
            return (List<FindResultDTO>) commandFactory.getCommandRunner(context, CommandType.FIND_IN_REGISTRY).execute(args, context);
    }

    public void fireGetProcessOutgoingConnectionsScript(ExecutionContext context, List<String> pids) {
        StringListCommandArguments stringListCommandArguments = new StringListCommandArguments(context, pids);
        // The runner's result is discarded.
        commandFactory.getCommandRunner(context, CommandType.FIRE_GET_PROCESS_OUT_CONNS_SCRIPT).execute(stringListCommandArguments, context, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }

    public List<Boolean> isPortOpen(List<IpAndPortDTO> ipAndPorts, ExecutionContext context) {
        IsPortOpenCommandArguments args = new IsPortOpenCommandArguments(context, ipAndPorts);
        return (List<Boolean>) commandFactory.getCommandRunner(context, CommandType.IS_PORT_OPEN).execute(args, context);
    }

    public Boolean isPortOpen(String ip, int port, ExecutionContext context) {
        // Wraps the single ip and port into a one-element list, with the port turned into a String
        // so that 8080 becomes "8080", and returns the first answer; an empty answer would make
        // next() throw NoSuchElementException.
        return isPortOpen(Lists.newArrayList(new IpAndPortDTO(ip, port + "")), context).iterator().next();
    }

    @Override
    public String getMacByARP(String ip, ExecutionContext context) {
        //Run ping in order to register the ip in arp table
        ping(context, ip, 0);

        SingleStringCommandArguments args = new SingleStringCommandArguments(context, ip);
        String arpAgingTimeMinutesStr = Config.get().getProperty("mid.sa.arp_aging_time_min");
        // The default aging time is 20 minutes, passed below as 20 * 60 = 1200 seconds.
        int arpAgingTimeMinutes = (StringUtil.nil(arpAgingTimeMinutesStr)) ? 20 : Integer.parseInt(arpAgingTimeMinutesStr);
        String managementIP = context.getManagementIP();
        String cacheKey = null;
        FileCacheEntry entry = null;
        // Caching applies only when the context has a management IP; without one the command
        // always runs and nothing is stored.
        if (StringUtil.notNil(managementIP)) {
            // The key is the management IP, an underscore, MAC_BY_ARP_ and then the target IP, and
            // it is stored as the path part of a FileCacheEntry for that management IP.
            cacheKey = new StringBuilder().append(managementIP).append("_").append("MAC_BY_ARP_").append(ip).toString();
            entry = new FileCacheEntry(managementIP, cacheKey);

            //Lookup if we have a recent cache value
            try {
                // Only an entry within the aging window is returned; an older or missing entry
                // leaves cacheValue null and falls through to the command.
                FileCacheValue cacheValue = fileCache.getEntryNotOlderThan(entry, arpAgingTimeMinutes * 60); //second parameter in seconds
                if (cacheValue != null) {
                    return cacheValue.getContent();
                }
            } catch (Exception e) {
                //Just log the error and try to get it by running commands on the remote host
                log.error("Failed to get Mac by ARP from cache for host " + ip + " Will continue to get it by running commands on the host", e);
            }
        }

        //Now run the regular sequence
        String mac = (String) commandFactory.getCommandRunner(context, CommandType.GET_MAC_BY_ARP)
                .execute(args, context);

        //Add to cache if needed
        if (cacheKey != null && mac != null) {
            // The stored timestamp is the current time in milliseconds, and a null MAC is never
            // cached.
            FileCacheValue value = new FileCacheValue(System.currentTimeMillis(), mac);
            fileCache.put(entry, value);
        }
        return mac;

    }

    @Override
    public boolean checkPort(ExecutionContext context, String host, Integer port) {
        //Let's try to check if the port was tested previously in the same execution context
        Object checkPort = context.getAttribute("CHECK_PORT_" + port);
        // Any value under the key that is not a Boolean is ignored, and the port is scanned again.
        if (checkPort != null && checkPort instanceof Boolean) {
            String portState = ((Boolean) checkPort).booleanValue()  ? "open" : "closed";
            log.debugex("Port "+port+" is " + portState);
            return ((Boolean) checkPort).booleanValue();
        }

        //If we reached this point, it means that we didn't test the port yet

        //Try to first scan the ports
        IPortScannerProvider portScanner = (IPortScannerProvider) context.getDiscoveryProvider(
                ProviderType.PORTSCANNER);
        // The scanner provider comes from the context and is pointed at the given host before
        // scanning.
        portScanner.setHost(host);
        log.debugex("Checking if host "+host+" is listening on TCP port "+port);
        Map<Integer, CommunicationPortDTO> ports =
                portScanner.scanPorts(port.toString(), ProtocolFamily.TCP);
        // The port counts as open only when the scan returned an entry for it whose state equals
        // "open" ignoring case; a null map, a missing entry or a null state all count as not open.
        if (ports != null && ports.get(port)!= null
                && ports.get(port).getState() != null
                && ports.get(port).getState().toLowerCase().equals("open")) {
            log.debugex("host "+host+" is listening on TCP port "+port);
            context.getAttributes().put("CHECK_PORT_" + port, Boolean.TRUE);

            return true;
        }

        //Try to scan for UDP port
        log.debugex("Checking if host "+host+" is listening on UDP port "+port);
        // UDP is scanned only after the TCP scan did not find the port open.
        ports = portScanner.scanPorts(port.toString(), ProtocolFamily.UDP);
        if (ports != null && ports.get(port)!= null
                && ports.get(port).getState() != null
                && ports.get(port).getState().toLowerCase().equals("open")) {
            log.debugex("host "+host+" is listening on UDP port "+port);
            context.getAttributes().put("CHECK_PORT_" + port, Boolean.TRUE);

            return true;
        }

        // Closed is stored as well, so later calls for this port in the same context skip both
        // scans.
        context.getAttributes().put("CHECK_PORT_" + port, Boolean.FALSE);

        return false;
    }

    public String findManagementIP(ExecutionContext ec, String startIP)
    {
        // Without a system record there are no candidates, so startIP is returned unchanged.
        if (ec.getSystem() == null)
            return startIP;
        List<String> candidateIPs =  ec.getSystem().getIpList();

        // When startIP is among the candidates it is moved to the front so it is tried first; the
        // reordering happens in the list that getIpList returned.
        if (!StringUtil.nil(startIP) && candidateIPs.contains(startIP))
        {
            candidateIPs.remove(startIP);
            candidateIPs.add(0, startIP);
        }


        for (String candidateIP : candidateIPs)
        {
            ExecutionContextFactory contextFactory  = new ExecutionContextFactory();
            // Each candidate gets a new context built with a null second argument, and the finally
            // block terminates it whether or not the probe succeeds.
            ExecutionContext currentContext = contextFactory.create(candidateIP, null);
            try
            {
                //First run port scan on the candidate IP
                PortScanner.scanPorts(currentContext);
                // The probe system copies OS family, type, class name and OS from the original
                // system and uses the candidate as its management IP, so the new context carries
                // the same OS details.
                ComputerSystemDTO host = new ComputerSystemDTO();
                host.setOsFamily(ec.getSystem().getOsFamily());
                host.setOsType(ec.getSystem().getOsType());
                host.setOsClassName(ec.getSystem().getOsClassName());
                host.setOs(ec.getSystem().getOs());
                host.setManagementIP(candidateIP);
                currentContext.setSystem(host);
                // The first candidate on which the echo runs without an exception is returned.
                shellCommand("echo test", false, null, null, currentContext);
                return candidateIP;
            } catch (CategorizedException e)
            {
                log.debug("Failed to run command using candidate management IP (" + candidateIP + ") " + e.getMessage());
            }
            finally
            {
                currentContext.terminate();
            }
        }
        // No candidate passed, so startIP is returned, even though it may have been among the ones
        // that failed.
        return startIP;
    }

    public Map<String, String> findProcessCreationTime(ExecutionContext ec)
    {
        BaseCommandArguments args = new BaseCommandArguments(ec);
        return (Map<String, String>)commandFactory.getCommandRunner(ec, CommandType.FIND_PROCESS_CREATION_TIME).execute(args, ec);
    }


    public Boolean establishedConnectionToPort(String port, ExecutionContext ec)
    {
        SingleStringCommandArguments args = new SingleStringCommandArguments(ec, port);
        return (Boolean) commandFactory
                .getCommandRunner(ec, CommandType.ESTABLISHED_CONNECTION_TO_PORT)
                .execute(args, ec);
    }

	@Override
	public String getAddressWidth(ExecutionContext ec) {
		BaseCommandArguments args = new BaseCommandArguments(ec);
		return (String)commandFactory.getCommandRunner(ec, CommandType.GET_ADDRESS_WIDTH).execute(args, ec);
	}
	
    public OperationStatus changeUser(CredentialsClosure credClosure, ExecutionContext ec)
    {
        ChangeUserHandler changeUserHandler = new ChangeUserHandler();
        // Exact, case-sensitive match on UNIX or WINDOWS; any other family gets a SUCCESS status
        // without any change being made.
        if (ec.getOsFamily().equals("UNIX"))
            return changeUserHandler.handleUnix(ec, credClosure);
        else
            if (ec.getOsFamily().equals("WINDOWS"))
                return changeUserHandler.handleWindows(ec, credClosure);
            else
                return new OperationStatus(OperationStatusType.SUCCESS);
    }

    public OperationStatus unchangeUser(ExecutionContext ec)
    {
        // A new handler is created here, just as in changeUser; this class keeps nothing between
        // the two calls.
        ChangeUserHandler changeUserHandler = new ChangeUserHandler();
        return changeUserHandler.unchangeUser(ec);
    }

    @Override
    public List<Map<String,Serializable>> getTrackedFile(List<TrackedFileProperties> trackedFilesProperties, ExecutionContext ec) {
        TrackedFileCommandArguments args = new TrackedFileCommandArguments(ec, trackedFilesProperties);
        return (List<Map<String,Serializable>>)commandFactory.getCommandRunner(ec, CommandType.GET_TRACKED_FILE).execute(args, ec, CommandsRunnerStrategy.CAN_RETURN_NULL);
    }

    @Override
    public String sessionSetup(ExecutionContext ec) {
        // Any Throwable, including Errors, is logged and turned into the string ERROR; a null
        // result from the runner is returned as null, not as ERROR.
        try {
            SingleStringCommandArguments args = new SingleStringCommandArguments(ec, "");
            return (String) commandFactory.getCommandRunner(ec, CommandType.SESSION_SETUP).execute(args, ec, CommandsRunnerStrategy.CAN_RETURN_NULL);
        }catch(Throwable e){
            log.error("Failed to execute SESSION_SETUP command", e);
        }
        return "ERROR";
    }

    public String cloudApi(String resource, String cloudApiContextAttributeName, String credId, Object headers, String method, String body, String formatted, ExecutionContext ec) {
        // Headers may arrive as a Rhino NativeObject or as a Java Map; each key and value is
        // converted with toString, and a headers object of any other type leaves the map empty.
        StringMap headersMap = new StringMap();
        if(headers != null){
            if(headers instanceof NativeObject) {
                NativeObject headersNative = (NativeObject)headers;
                for (Object headerName:headersNative.keySet()){
                    headersMap.put(headerName.toString(), headersNative.get(headerName).toString());
                }
            }
            else if(headers instanceof Map) {
                Map<?,?> headersParam = (Map<?,?>)headers;
                for (Object headerName:headersParam.keySet()){
                    headersMap.put(headerName.toString(), headersParam.get(headerName).toString());
                }
            }
        }
        CloudApiCommandArguments args = new CloudApiCommandArguments(ec, resource, cloudApiContextAttributeName, credId, headersMap, method, body);
        String response = (String) commandFactory.getCommandRunner(ec, CommandType.CLOUD_API).execute(args, ec);
        // formatted must parse as true, ignoring case, for the response to be pretty-printed; JSON
        // is tried first, then XML, and the raw response is returned when both throw.
        if(StringUtil.notNil(response) && Boolean.parseBoolean(formatted)) {
            try {
                return ResultPrettifier.jsonToPrettyString(response);
            } catch (RuntimeException e) {
                try {
                    return ResultPrettifier.xmlToPrettyString(response);
                } catch (RuntimeException e1) {
                    //Neither JSON nor XML, return the raw response
                }
            }
        }
        return response;
    }

    @Override
    public String sessionCleanup(ExecutionContext ec) {
        // Same error handling as sessionSetup: a Throwable becomes ERROR, while a null result
        // passes through as null.
        try {
            SingleStringCommandArguments args = new SingleStringCommandArguments(ec, "");
            return (String) commandFactory.getCommandRunner(ec, CommandType.SESSION_CLEANUP).execute(args, ec, CommandsRunnerStrategy.CAN_RETURN_NULL);
        }catch(Throwable e){
            log.error("Failed to execute SESSION_CLEANUP command", e);
        }
        return "ERROR";
    }

    @Override
    public String patternPreLaunchInitialize(ExecutionContext ec) {
        // Same error handling as sessionSetup, applied to the PRE_PATTERN_EXE command.
        try {
            SingleStringCommandArguments args = new SingleStringCommandArguments(ec, "");
            return (String) commandFactory.getCommandRunner(ec, CommandType.PRE_PATTERN_EXE).execute(args, ec, CommandsRunnerStrategy.CAN_RETURN_NULL);
        }catch(Throwable e){
            log.error("Failed to execute PRE_PATTERN_EXE command", e);
        }
        return "ERROR";
    }
}
