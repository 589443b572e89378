/*
 * Carries the values gathered from the installer UI, all as strings, to the code that writes the
 * config files. Values are set only through the constructors and read back through getters, and
 * there are no setters, so an instance is fixed once built. The shorter constructors chain to the
 * twelve-argument one and fill the rest with defaults.
 */
package com.quavonia.mid.installer;

/**
 * Class to hold all configuration data available on UI, which needs to be stored in config file
 */
public class ConfigurationDataHolder {

    private String fInstanceUrl;
    private String fInstanceUser;
    private String fInstancePassword;

    /**
     * Kept as text rather than a boolean. ConfigFileParameterUpdater parses it and treats null as
     * "not supplied".
     */
    private String fUseProxy;
    private String fProxyHost;
    private String fProxyUser;
    private String fProxyPassword;
    private String fProxyPort;
    /**
     * Only the twelve-argument constructor sets this, and every other constructor leaves it null.
     */
    private String fMidSysID;

    private String fMidServerName;
    private String fMidServiceWrapperName;

    private String fMidServiceWrapperDisplayName;

    public ConfigurationDataHolder(String instanceUrl, String instanceUser, String instancePassword, String midServerName,
                                   String midServiceWrapperName, String midServiceWrapperDisplayName,
                                   String useProxy, String proxyHost, String proxyPort, String proxyUser,
                                   String proxyPassword, String sysID) {

        this.fInstanceUrl = instanceUrl;
        this.fInstanceUser = instanceUser;
        this.fInstancePassword = instancePassword;

        this.fMidServerName = midServerName;
        this.fMidServiceWrapperName = midServiceWrapperName;
        this.fMidServiceWrapperDisplayName = midServiceWrapperDisplayName;

        this.fUseProxy = useProxy;
        this.fProxyHost = proxyHost;
        this.fProxyPort = proxyPort;
        this.fProxyUser = proxyUser;
        this.fProxyPassword = proxyPassword;
        this.fMidSysID = sysID;
    }

    public ConfigurationDataHolder(String instanceUrl, String instanceUser, String instancePassword, String midServerName,
                                   String midServiceWrapperName, String midServiceWrapperDisplayName,
                                   String useProxy, String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {

        // Delegates with a null system ID.
        this(instanceUrl, instanceUser, instancePassword, midServerName, midServiceWrapperName, midServiceWrapperDisplayName, useProxy, proxyHost, proxyPort, proxyUser, proxyPassword, null);
    }

    public ConfigurationDataHolder(String instanceUrl, String instanceUser, String instancePassword, String midServerName,
                                   String midServiceWrapperName, String midServiceWrapperDisplayName) {

        // Passes "false" for use-proxy, not null, so an updater built from this instance queues a
        // use-proxy parameter set to false. Proxy host, port, user and password stay null.
        this(instanceUrl, instanceUser, instancePassword, midServerName, midServiceWrapperName, midServiceWrapperDisplayName, "false", null, null, null, null);
    }

    public ConfigurationDataHolder(String instanceUrl, String instanceUser, String instancePassword, String midServerName) {

        // Unlike the six-argument form, use-proxy stays null here, so no use-proxy parameter is
        // queued and an existing one keeps its value. The wrapper names are also null.
        this(instanceUrl, instanceUser, instancePassword, midServerName, null, null, null, null, null, null, null);
    }

    public String getInstanceUrl() {
        return fInstanceUrl;
    }

    public String getInstanceUser() {
        return fInstanceUser;
    }

    public String getInstancePassword() {
        return fInstancePassword;
    }

    public String getMidServerName() {
        return fMidServerName;
    }

    public String getMidServiceWrapperName() {
        return fMidServiceWrapperName;
    }

    public String getMidServiceWrapperDisplayName() {
        return fMidServiceWrapperDisplayName;
    }


    /**
     * Returns the raw string, possibly null, not a parsed flag.
     */
    public String getUseProxy() {
        return fUseProxy;
    }

    public String getProxyHost() {
        return fProxyHost;
    }

    public String getProxyUser() {
        return fProxyUser;
    }

    public String getProxyPassword() {
        return fProxyPassword;
    }

    public String getProxyPort() {
        return fProxyPort;
    }


    public String getMidSysID() {
        return fMidSysID;
    }

}
