/*
 * The discovery operations patterns call on a target host: shell, files, processes, ports,
 * registry, WMI/SNMP queries, HTTP, DNS, ping and tracked files.
 */
package com.draritra.sw.kb.lang.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.EnvironmentVariableDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.dto.RegistryValueDTO;
import com.draritra.sw.tracked_file.TrackedFileProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DiscoveryCommandDomainManager {
    Boolean ping(ExecutionContext context, String host, int retryCount);

    CommandResultTable snmpTableQuery(String tableEntryOid, String[] columns, ExecutionContext context);

    CommandResultTable traceRoute(ExecutionContext context, String host);

    CommandResultTable wmiQuery(String namespace, String query, ExecutionContext context);

    List<Map<String, Serializable>> getTrackedFile(List<TrackedFileProperties> properties, ExecutionContext context);

    List<Map<String, String>> getFileInfo(String fileName, ExecutionContext context);

    List<ProcessDTO> findProcessByForeignIpAndPort(ExecutionContext context, String foreignIp, Integer foreignPort);

    List<ProcessDTO> getProcesses(List<FilterArguments> filterList, ExecutionContext context);

    List<RegistryValueDTO> enumRegistryValues(ExecutionContext context, String key);

    List<String> dnsLookup(String host, ExecutionContext context);

    List<String> enumRegistryKeys(ExecutionContext context, String key);

    List<String> getChildDirectories(ExecutionContext context, String dir);

    List<String> getChildFiles(ExecutionContext context, String dir);

    List<String> getFilesNamesByExpression(String expression, ExecutionContext context);

    Long getFileLastModificationTime(String fileName, ExecutionContext context);

    Map<Integer, List<CommunicationPortDTO>> getCommPorts(Integer port, String ipAddress, ExecutionContext context);

    Map<Integer, List<CommunicationPortDTO>> getCommPortsByForeignAddrAndPort(String foreignIp, Integer foreignPort, ExecutionContext context);

    Map<String, EnvironmentVariableDTO> getEnvironmentVariable(String processId, ExecutionContext context);

    ProcessDTO getProcessOnPort(Integer port, String ipAddress, ExecutionContext context);

    Set<String> findGlobalZoneAddress(ExecutionContext context);

    String getAddressWidth(ExecutionContext context);

    String getFile(String filePath, ExecutionContext context);

    String getMacByARP(String ip, ExecutionContext context);

    String invokeHttp(ExecutionContext context, String url, String method, String content, String contentType, String ciType,
            Map<String, String> headers, Boolean requiredAuthentication);

    String patternPreLaunchInitialize(ExecutionContext context);

    String putFile(String filePath, ExecutionContext context);

    String sessionCleanup(ExecutionContext context);

    String sessionSetup(ExecutionContext context);

    String shellCommand(String command, boolean superUser, ExecutionMode mode, String params, ExecutionContext context);

    String snmpScalarQuery(String oid, ExecutionContext context);

    boolean checkPort(ExecutionContext context, String host, Integer port);

    void getOutgoingConnections(ExecutionContext context, String pids);
}
