/*
 * What a third-party connector script is given: target (host, port, URL), connector name,
 * credentials, free connector parameters, the signature of the last discovery (which the script
 * replaces with its own), and the aggregator for error messages.
 */
package com.quavonia.mid.probe.tpcon;

import com.quavonia.mid.probe.MessageAggregator;

import java.util.HashMap;
import java.util.Map;

public class GroovyConnectorContext {
    private MessageAggregator fMessageAggregator;
    private String fHost;
    private int fPort;
    private String fUrl;
    private String fName;
    private String fUsername;
    private String fPassword;
    private String fDatabaseUser;
    private String fDatabasePassword;
    private String fLastDiscoverySignature;
    private final Map<String, String> fParameters = new HashMap<>();

    public MessageAggregator getMessageAggregator() { return fMessageAggregator; }
    public void setMessageAggregator(MessageAggregator m) { fMessageAggregator = m; }
    public String getHost() { return fHost; }
    public void setHost(String host) { fHost = host; }
    public int getPort() { return fPort; }
    public void setPort(int port) { fPort = port; }
    public String getUrl() { return fUrl; }
    public void setUrl(String url) { fUrl = url; }
    public String getName() { return fName; }
    public void setName(String name) { fName = name; }
    public String getUsername() { return fUsername; }
    public void setUsername(String username) { fUsername = username; }
    public String getPassword() { return fPassword; }
    public void setPassword(String password) { fPassword = password; }
    public String getDatabaseUser() { return fDatabaseUser; }
    public void setDatabaseUser(String user) { fDatabaseUser = user; }
    public String getDatabasePassword() { return fDatabasePassword; }
    public void setDatabasePassword(String password) { fDatabasePassword = password; }
    public String getLastDiscoverySignature() { return fLastDiscoverySignature; }
    public void setLastDiscoverySignature(String s) { fLastDiscoverySignature = s; }
    public Map<String, String> getParameters() { return fParameters; }
}
