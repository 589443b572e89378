/*
 * WMI access to a Windows target through the WMI collector or PowerShell: queries, commands,
 * files, registry, method calls and HTTP requests made from the target.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;
import com.draritra.sw.providers.wmi.CommandImplementations;
import com.draritra.sw.providers.wmi.WMIProviderImpl;
import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface WMIProvider extends MIDServerDiscoveryProvider {
    CommandResultTable executeQuery(String query);
    CommandResultTable executeQuery(String namespace, String query);
    CommandResultTable extractUrls(String[] dllList);
    List<Credential> getCredentialsToTry();
    List<String> enumClasses(String namespace);
    List<String> enumKeys(String baseKey, String key);
    List<String> enumNamespaces();
    List<String> enumProperties(String namespace, String className);
    Map<String, String> getMethods(String namespace, String className);
    Map<String, String> getObjectMethods(String objectReference);
    Serializable getRegistryValue(String baseKey, String key, String[] valueNames, String[] valueTypes);
    Serializable invokeMethod(String objNameOrReference, String namespace, String method, List<WmiMethodArgument> arguments);
    String executeCommand(String command);
    String executeCommand(String command, boolean appendCredentials);
    String executeCommandNoWait(String command, boolean appendCredentials, boolean verifyUserRights);
    String executeCommandUsingPowershell(String command);
    String executePowershellScript(String script, Map<String, String> params);
    String executePowershellScriptFromFile(String scriptFile, Map<String, String> params);
    String getFile(String filePath, CommandImplementations[] implementations);
    String putFile(String srcFile, CommandImplementations[] implementations);
    String putFile(String srcFile, String destFile, CommandImplementations[] implementations);
    String uploadFile(String srcFileName, String addressWidth, byte[] content);
    StringMap getFileInfo(String filePath);
    WMIProviderImpl.WMICollector getWmiCollector(int index);
    WmiHttpResponse httpGet(String url, String userName, String password, String domain);
    WmiHttpResponse httpPost(String url, String content, String headers, String userName, String password, String domain);
    boolean isCacheActive();
    boolean isLocalWmiCollector(int index);
    boolean isWinRM();
    void copyHostAndPortParameters(WMIProvider other);
    void createTextFile(String destFileName, String content);
    void deleteFile(String path);
    void loadTestCredentials();
    void restartWmiCollector();
    void setInterProcessCommHostProtocolPort(String host, String protocol, int port);
    void setUseProbeForWildcardRegQuery(boolean use);
    int getTimeout();
    String hideStrings(String text);
}
