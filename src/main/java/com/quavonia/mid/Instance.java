/*
 * Represents one connection target for the MID process and keeps its agent record on that target
 * in step with the local host. Construction queries local host details, setConnectionConfig
 * supplies URL, credentials and proxy settings, and init then builds the record factory that every
 * newGlideRecord call uses, so that order of calls is required. ensureAgentRecord finds or creates
 * the ecc_agent row and stores its sys_id in fSysID. The later status updates, routing-entry sync
 * and remote logging all read that sys_id. When the enforce_unique_name property is on, the update
 * methods do nothing until that step has marked the record unique.
 */
package com.quavonia.mid;

import com.glide.communications.HTTPClient;
import com.glide.util.Base64;
import com.glide.util.HostUtil;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.keypairs.provider.KeyPairs;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Packages;
import com.quavonia.mid.services.config.IInstanceConnectionConfig;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.MIDServerValidationException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPNetworkV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.RoutingEntry;
import com.draritra.glide.amb.AMBClient;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Instance - an instance of the system. This class holds information about an
 * instance.
 *
 */
public class Instance implements IMIDConstants, IMainConstants {
    /**
     * Local MID name; used to look up the agent record by name, written to new records and
     * compared against the record's name in ensureMIDServerName.
     */
    private String fMidName;
    private String fID;
    /**
     * Source of the URL, credentials and proxy settings read by every getter below; must be set
     * before init or any of those getters is called.
     */
    private IInstanceConnectionConfig fConnConfig;
    /**
     * Decides which side wins in ensureMIDServerName when the record's name and the local name
     * differ.
     */
    private boolean fPrimary;
    /**
     * Sys_id of the agent record; empty until ensureAgentRecord or setSysID assigns it, and needed
     * by getAgentRecord, routing-entry sync and remote logging.
     */
    private String fSysID;
    private boolean fStrictSecurity;

    /**
     * Created by init; newGlideRecord cannot work until then.
     */
    private MIDRemoteGlideRecordFactory fFactory;

    private MIDServerHostInfo fMIDHostInfo;

    private MIDServerInfoRemote fMIDInfo;

    private InstanceInfoQuery fInstanceInfo;

    /**
     * Set only after a record has been adopted or inserted in enforced mode or inserted in either
     * mode; read through isEnsuredUnique.
     */
    private boolean fEnsuredUnique = false;

    /**
     * Formatted once when the class loads, so every object shares the same start time, and it is
     * written as both started and last_refreshed.
     */
    private final static String fStartupTime = Config.get().getDateFormat().format(new Date());

    private static final Logger fLogger = LoggerFactory.getLogger(Instance.class);

    /**
     * Constructor. Create an instance using default ID "".
     */
    public Instance() {
        this("");
    }

    /**
     * Constructor.
     *
     * @param id
     *            - the unique ID
     */
    public Instance(String id) {
        fID = id;
        fMIDHostInfo = new MIDServerHostInfo();
        // Host details are read here, once, and reused by every later record update.
        fMIDHostInfo.query();
    }

    /**
     * Initialize the instance after all constructor information has been set up.
     * This must be invoked after the connection configuration has been set up.
     */
    public void init() {
        // One factory per instance. This can thrown an exception if
        // there is
        // a bad configuration state.
        setupFactory();
    }

    /**
     * @return the instance info
     */
    public InstanceInfoQuery getInstanceInfo() {
        return fInstanceInfo;
    }

    /**
     * @param instanceInfo
     *            the instance info to set
     */
    public void setInstanceInfo(InstanceInfoQuery instanceInfo) {
        this.fInstanceInfo = instanceInfo;
    }

    /**
     * Get a new remote glide record.
     *
     * @param tableName
     *            - the table name
     * @return the glide record
     */
    public IGlideRecord newGlideRecord(String tableName) {
        return fFactory.newGlideRecord(tableName);
    }

    /**
     * Initialize ECC queue processing. This must be called after the main loop
     * has been set up and the system is ready to receive jobs.
     *
     * @return true if the operation was successful
     */
    public boolean setQueueProcessingToReady() {
        // Created lazily on the first call and reused afterward.
        if (fMIDInfo == null) {
            fMIDInfo = new MIDServerInfoRemote();
        }
        // The name is prefixed with mid.server.; a null name becomes the text null through string
        // concatenation.
        return fMIDInfo.updateEccQueueProcessingToReady("mid.server." + fMidName);
    }

    private boolean shouldEnforceUniqueMIDName() {
        // Defaults to true when the property is absent, so uniqueness is enforced unless it is
        // turned off explicitly.
        return Config.get().getBooleanProperty("enforce_unique_name", true);
    }

    /**
     *
     * @return true if a unique name and Up status has been ensured (or if the
     *         enforce_unique_name option is false)
     */
    public boolean isEnsuredUnique() {
        // With enforcement off this is always true, so the update methods are never blocked by it.
        return shouldEnforceUniqueMIDName() ? fEnsuredUnique : true;
    }

    private void setEnsuredUnique(boolean ensuredUnique) {
        fEnsuredUnique = ensuredUnique;
    }

    /**
     * Make sure that this server has an agent record on the instance. If there
     * is no matching record, then create the record.
     * <br/>
     * If enforce_unique_name is set to true then assert that the agent record for this MID
     * server represents a unique MID Server, even between the same target instance. If this
     * cannot be guaranteed (e.g. because there is an agent record with a duplicate name
     * and Up status) then throw.
     *
     * @return true if successful.
     * @throws AutomationIOException
     * @throws InterruptedException
     * @throws Exception
     */
    public boolean ensureAgentRecord() throws AutomationIOException, InterruptedException, Exception {
        // Enforced mode has its own path that also rejects a record that another running process
        // still holds.
        if (shouldEnforceUniqueMIDName()) {
            return ensureUniquelyNamedAgentRecord();
        }

        IGlideRecord gr = findExistingAgentRecord();

        // A non-empty error from the lookup means the instance could not be reached; that is
        // reported as false rather than thrown.
        if (checkGRError(gr)) {
            return false;
        }

        // Adopting an existing record takes its sys_id, reconciles names, refreshes the public
        // key, then publishes the sys_id to Config; fEnsuredUnique is left alone because it is
        // ignored when enforcement is off.
        if (gr.next()) {
            // Found an existing record.
            fSysID = gr.getValue("sys_id");

            ensureMIDServerName(gr);

            ensurePublicKey(gr);

            Config.get().setMIDSysId(fSysID);

            return true;
        }

        // The same record object is reused by insertAgentRecord, which initializes it before
        // inserting.
        return insertAgentRecord(gr);
    }

    private boolean ensureUniquelyNamedAgentRecord() throws AutomationIOException, InterruptedException, Exception {

        IGlideRecord gr = findExistingAgentRecord();

        if (checkGRError(gr)) {
            return false;
        }

        if (!gr.next()) {
            // We didn't find a previously registered agent record, so we're free
            // to insert a new one.
            return insertAgentRecord(gr);
        }

        // fSysID is assigned before the status check, so it holds the found record's id even if
        // the check below throws.
        fSysID = gr.getValue("sys_id");
        String status = gr.getValue("status");
        // Only an empty status or exactly Down lets this process take over the record; for example
        // a record left Down by a stopped process is reused, while Up or any other value throws.
        if (StringUtil.notNil(status) && !"Down".equals(status)) {
            throw new Exception("An active MID Server with a duplicate name detected.");
        }

        ensureMIDServerName(gr);

        ensurePublicKey(gr);

        Config.get().setMIDSysId(fSysID);

        // Marked unique only at the end, so an exception from the steps above leaves the update
        // methods blocked.
        setEnsuredUnique(true);

        return true;
    }

    /**
     * Update the agent record, indicating that the server has been started.
     *
     * @return - true if successful
     */
    public boolean updateAgentRecordStarted() {
        // Blocked until ensureAgentRecord succeeds when uniqueness is enforced.
        if (!isEnsuredUnique()) {
            return false;
        }

        // Null when fSysID is unset or no row has that sys_id.
        IGlideRecord gr = getAgentRecord();
        if (gr == null) {
            return false;
        }

        // Both timestamps get the class-load time, not the time of this call.
        gr.setValue("started", fStartupTime);
        gr.setValue("last_refreshed", fStartupTime);
        gr.setValue("host_name", fMIDHostInfo.getHostName());
        gr.setValue("ip_address", fMIDHostInfo.getIPAddress());
        gr.setValue("host_type", fMIDHostInfo.getHostOS());
        gr.setValue("win_domain", fMIDHostInfo.getDomain());
        gr.setValue("version", Packages.get().getInstalledVersion());
        gr.setValue("status", "Up");
        gr.setValue("home_dir", fMIDHostInfo.getHomeDir());
        IPAddressV4 router = fMIDHostInfo.getRouter();
        IPNetworkV4 network = fMIDHostInfo.getNetwork();
        // Router and network are written only when the host query found them; otherwise the record
        // keeps its earlier values.
        if (router != null) {
            gr.setValue("router", router.getAddressAsString());
        }
        if (network != null) {
            gr.setValue("network", network.getNetworkAsString());
        }

        // Routing rows are synced before the agent record is saved, so they are written even when
        // the update below fails.
        populateMidRoutingEntries(fMIDHostInfo);

        return gr.update();
    }

    /**
     * Log routing entries to the server.
     * @param msi the host info
     */
    public void populateMidRoutingEntries(MIDServerHostInfo msi) {

        // An empty list returns before any query, so existing routing rows for this agent are left
        // in place.
        List<RoutingEntry> routingEntries = msi.getRoutingEntries();
        if (routingEntries.isEmpty()) {
            return;
        }

        // Collects the sys_id of every row matching a current entry, whether found or newly
        // inserted; the cleanup pass keeps exactly these rows.
        ArrayList<String> discoveredSysIds = new ArrayList<>();
        IGlideRecord midRoutingEntryGr = newGlideRecord("ecc_agent_router");

        for (RoutingEntry midRoutingEntry : routingEntries) {
            // write this entry to the DB
            String routerAddr = midRoutingEntry.getRouter().getAddressAsString();
            String networkAddr = midRoutingEntry.getNetwork().getNetworkAsString();

            // Each entry is looked up by its agent, router and network triple and inserted only
            // when missing.
            midRoutingEntryGr.initialize();
            midRoutingEntryGr.addQuery("agent", fSysID);
            midRoutingEntryGr.addQuery("router", routerAddr);
            midRoutingEntryGr.addQuery("network", networkAddr);

            midRoutingEntryGr.query();
            if (!midRoutingEntryGr.next()) {
                midRoutingEntryGr.initialize();
                midRoutingEntryGr.setValue("agent", fSysID);
                midRoutingEntryGr.setValue("router", routerAddr);
                midRoutingEntryGr.setValue("network", networkAddr);
                // insert returns the new row's sys_id, which is kept so the cleanup does not
                // delete the row just created.
                discoveredSysIds.add(midRoutingEntryGr.insert());
            } else {
                discoveredSysIds.add(midRoutingEntryGr.getValue("sys_id"));
            }
        }

        // delete the no longer valid routing entries for this mid
        midRoutingEntryGr = newGlideRecord("ecc_agent_router");
        // A fresh record is used for the cleanup query over all rows of this agent.
        midRoutingEntryGr.addQuery("agent", fSysID);
        midRoutingEntryGr.query();
        // Any row for this agent not collected above is deleted; for example stored rows A, B and
        // C with current entries matching A and C leave only B deleted.
        while (midRoutingEntryGr.next()) {
            if (!discoveredSysIds.contains(midRoutingEntryGr.getValue("sys_id"))) {
                midRoutingEntryGr.delete();
            }
        }
    }

    /**
     * Update the agent record, indicating that the server has been stopped.
     *
     * @return - true if successful
     */
    public boolean updateAgentRecordStopped() {
        if (!isEnsuredUnique()) {
            return false;
        }

        IGlideRecord gr = getAgentRecord();
        if (gr == null) {
            return false;
        }

        fLogger.info("Setting mid status to Down");
        fLogger.info("Instance.updateAgentRecordStopped(), OperationalState=" + MIDServer.get().getOperationalState());

        // Unlike the start time, the stop time is taken when this runs.
        gr.setValue("stopped", Config.get().getDateFormat().format(new Date()));
        gr.setValue("status", "Down");

        return gr.update();
    }

    /**
     * Update the status of the agent record.
     *
     * @param status
     *            - the new status
     * @return - true if successful
     */
    public boolean updateAgentRecordState(String status) {
        // Down and Up take the full stop and start paths; any other value, including null, only
        // overwrites the status field.
        if ("Down".equals(status)) {
            return updateAgentRecordStopped();
        } else if ("Up".equals(status)) {
            return updateAgentRecordStarted();
        } else {
            if (!isEnsuredUnique()) {
                return false;
            }

            IGlideRecord gr = getAgentRecord();
            if (gr == null) {
                return false;
            }

            fLogger.info("Setting mid status to " + status);
            fLogger.info("Instance.updateAgentRecordState(), OperationalState=" + MIDServer.get().getOperationalState());

            gr.setValue("status", status);

            return gr.update();
        }
    }

    /**
     * Lookup the agent record on this instance.
     *
     * @return the record
     */
    public IGlideRecord getAgentRecord() {
        IGlideRecord gr = newGlideRecord("ecc_agent");
        // get loads the row by sys_id; a miss yields null, which every caller treats as failure.
        return gr.get(fSysID) ? gr : null;
    }

    /**
     * Log on both the local system and the remote configured instance.
     *
     * @param msg
     *            - the message to log
     */
    public void logRemoteInfo(String msg) {
        fLogger.info(msg);
        // Remote logging runs unless the disable property is true, and only once a sys_id is
        // known, since the remote logger is keyed by it; a new logger is made for each message.
        if (!Config.get().getBooleanProperty(MIDConfigParameter.DISABLE_REMOTE_LOGGING, false) && !StringUtil.nil(fSysID)) {
            RemoteLogger rl = new RemoteLogger(fSysID);
            rl.logInfoMessage(msg);
        }
    }

    /**
     * Log on both the local system and the remote configured instance.
     *
     * @param msg
     *            - the message to log
     */
    public void logRemoteError(String msg) {
        fLogger.error(msg);
        // Same conditions as logRemoteInfo, for error messages.
        if (!Config.get().getBooleanProperty(MIDConfigParameter.DISABLE_REMOTE_LOGGING, false) && !StringUtil.nil(fSysID)) {
            RemoteLogger rl = new RemoteLogger(fSysID);
            rl.logErrorMessage(msg);
        }
    }

    /**
     * Return an HTTPClient with basic authentication configured.
     *
     * @return the HTTP client
     */
    public HTTPClient getHTTPClient() {
        HTTPClient result = new HTTPClient();
        setupHTTPClient(result);
        return result;
    }

    /**
     * Return an HTTPClient with no authentication configured.
     *
     * @return the HTTP client
     */
    public HTTPClient getAnonymousHTTPClient() {
        HTTPClient result = new HTTPClient();
        setupHTTPClientProxy(result);
        return result;
    }

    /**
     * Setup an HTTP client for basic authentication.
     *
     * @param client
     *            - the client to set up
     */
    public void setupHTTPClient(HTTPClient client) {
        // Credentials are read from the connection config on each call, so a changed config
        // reaches clients made afterward.
        client.setBasicAuth(getUserName(), getUserPassword());
        setupHTTPClientProxy(client);
    }

    /**
     * Setup an HTTP client with proxy authentication.
     *
     * @param client
     *            - the client to set up
     */
    public void setupHTTPClientProxy(HTTPClient client) {
        // Only a null host skips proxy setup; an empty host still goes through, unlike
        // setupFactory, which needs a non-empty host and a positive port, and getAMBClient, which
        // decides from a config property.
        if (getProxyHost() == null) {
            return;
        }

        client.setupProxy(getProxyHost(), getProxyPort());
        client.setupProxyUsernamePassword(getProxyUserName(), getProxyPassword());
    }

    /**
     * Return an AMB client configured and loaded with authentication info.
     *
     * @return the client
     */
    public AMBClient getAMBClient() {
        AMBClient client = new AMBClient(getURL());
        // Here the proxy is chosen by the use-proxy property, not by whether a host is set.
        if (Config.get().getBooleanProperty(MIDConfigParameter.MID_PROXY_USE_PROXY))
            client.setProxy(getProxyHost(), getProxyPort(), getProxyUserName(), getProxyPassword());
        // Connects before returning, so callers get a client that is already logged in.
        client.connect(getUserName(), getUserPassword());
        return client;
    }

    /**
     * Insert a new agent record.
     *
     * @param gr
     *            - the glide record
     * @return - true if successful
     * @throws AutomationIOException
     */
    private boolean insertAgentRecord(IGlideRecord gr) throws AutomationIOException {
        // Reads fInstanceInfo, which must have been set through setInstanceInfo before this path
        // runs.
        fLogger.info("Agent record not found, creating new record %s on instance: %s",
                new Object[]{fMidName, fInstanceInfo.getInstanceName()});

        // Clears the query state left by the lookup that found nothing, so a fresh row is
        // inserted.
        gr.initialize();
        gr.setValue("name", fMidName);

        // Set-up the public key, and save it to the database.
        PublicKey publicKey = KeyPairs.get().getPublicKey("DefaultSecurityKeyPairHandle");
        // Without a key the record is still created; ensurePublicKey is not called on this path.
        if (publicKey != null) {
            gr.setValue("public_key", Base64.encode(publicKey.getEncoded()));
        }
        // insert returns the new sys_id; an empty result means the insert failed.
        fSysID = gr.insert();

        if (StringUtil.nil(fSysID)) {
            fLogger.error("Unable to create new agent record %s on instance: %s",
                    new Object[]{fMidName, fInstanceInfo.getInstanceName()});
            return false;
        } else {
            Config.get().setMIDSysId(fSysID);
            // A newly inserted record counts as unique, since no row with this sys_id or name was
            // found.
            setEnsuredUnique(true);
            return true;
        }
    }

    private boolean checkGRError(IGlideRecord gr) {
        // Any non-empty last error is treated as a failure to reach the instance.
        if (StringUtil.notNil(gr.getLastErrorMessage())) {
            fLogger.error("Unable to connect to instance at " + getURL() + " (" + gr.getLastErrorMessage() + ")");
            return true;
        }
        return false;
    }

    private IGlideRecord findExistingAgentRecord() {
        // Check to see if there is a record in the instance. We'll
        // do this by looking up the agent record using the server id.
        IGlideRecord gr = newGlideRecord("ecc_agent");
        // Lookup by sys_id is tried first, and only when one is already known.
        if (StringUtil.notNil(fSysID)) {
            gr.addQuery("sys_id", fSysID);
            gr.query();
        }

        // If queries return no records, then check to see if there is
        // an agent record with that midname
        if (!gr.hasNext() && StringUtil.notNil(fMidName)) {
            // initialize drops the sys_id condition so the name query stands alone.
            gr.initialize();
            gr.addQuery("name", fMidName);
            gr.query();
        }
        return gr;
    }

    private void ensureMIDServerName(IGlideRecord gr) {
        String instanceName = gr.getValue("name");
        String configName = fMidName;

        // Four cases. Both names empty: a generated name goes to local config and the record.
        // Record name set and different, on the primary: local config adopts the record's name and
        // the record is unchanged. Record name empty, or different on a non-primary: the record
        // takes the local name. Equal names: nothing changes.
        if (StringUtil.nil(instanceName) && StringUtil.nil(configName)) {
            // This MID server record doesn't have a name from the instance
            // or from the local config. Derive one from the machine hostname.
            // Update both local config and instance config using that name.
            String name = generateName();
            // Only Config receives the generated name here; fMidName keeps its previous value.
            Config.get().setMIDName(name);
            gr.setValue("name", name);
            gr.update();
        } else if (StringUtil.notNil(instanceName) && StringUtil.areNotEqual(instanceName, configName) && fPrimary) {
            // If the primary instance has a different name, then accept it.
            Config.get().setMIDName(instanceName);
        } else if (StringUtil.nil(instanceName) || (!fPrimary && StringUtil.areNotEqual(instanceName, configName))) {
            // If non-primary instances have a different name or no
            // name, then give them the local MID server name.
            gr.setValue("name", configName);
            gr.update();
        }
    }

    private void ensurePublicKey(IGlideRecord gr) throws AutomationIOException, InterruptedException {
        // A missing provider or key becomes a validation failure on the MID server instead of
        // propagating, and the record keeps its old key.
        try {
            if (KeyPairs.get() == null) {
                throw new MIDServerValidationException("Problem loading the keypair provider");
            }
            PublicKey key = KeyPairs.get().getPublicKey("DefaultSecurityKeyPairHandle");
            if (key == null) {
                throw new MIDServerValidationException("No public key was returned from the keypair provider.");
            }
            // The key is rewritten on every adoption, so after success the record carries this
            // host's current key.
            gr.setValue("public_key", Base64.encode(key.getEncoded()));
            gr.update();
        } catch (MIDServerValidationException e) {
            MIDServer.get().failValidation();
        }
    }

    private String generateName() {
        String midName = HostUtil.getHostname();
        if (!StringUtil.nil(midName)) {
            // Keeps only the first hostname label; for example a host named a.b.c gives a.
            ArrayList<?> names = StringUtil.split(midName, ".");
            midName = (String) names.get(0);
        } else {
            // Falls back to the IP address when no hostname is available.
            midName = HostUtil.getIPAddress();
        }
        Random generator = new Random();

        // The suffix is 0 to 999, so two hosts with the same short name can still get the same
        // name.
        int randomIndex = generator.nextInt(1000);
        return midName + "-" + randomIndex;
    }

    private void setupFactory() {
        String user = getUserName();
        String password = getUserPassword();

        // Log who we're authenticating as
        if (!StringUtil.nil(user)) {
            fLogger.info("Setting basic authentication with user " + user);
        }

        // URL and credentials are read once here; a later config change takes effect only after
        // init runs again.
        MIDRemoteGlideRecordFactory rgrf = new MIDRemoteGlideRecordFactory(getURL(), user, password);

        // If we have a proxy, then send it along
        String pHost = getProxyHost();
        int pPort = getProxyPort();
        // The proxy is passed only with a non-empty host and a positive port; the port is sent as
        // a string.
        if (StringUtil.notNil(pHost) && pPort > 0) {
            String pUser = getProxyUserName();
            String pPass = getProxyPassword();
            fLogger.info("Using proxy host=" + pHost + ", port=" + pPort + ", user=" + pUser);
            rgrf.setupProxy(pHost, "" + pPort, pUser, pPass);
        }

        // maybe want to show queries
        rgrf.setShowQueries(Config.get().getBooleanProperty(MIDConfigParameter.MID_SHOW_QUERIES, false));

        // Set the client name so that the instance knows to treat us
        // differently.
        rgrf.setHeader("X-Client", "mid_server");

        // Assigned last, so a failure above leaves any earlier factory in place.
        fFactory = rgrf;
    }

    /**
     *
     * @deprecated
     * @see {@link #getMidServerName()}
     */
    @Deprecated
    public String getName() {
        return fMidName;
    }

    /**
     *
     * @deprecated
     * @see {@link #setMidServerName(String)}
     */
    @Deprecated
    public void setName(String name) {
        fMidName = name;
    }

    public String getMidServerName() {
        return fMidName;
    }

    public void setMidServerName(String name) {
        fMidName = name;
    }

    /**
     * @arg connConfig
     *      the new connection configuration settings to use
     */
    public void setConnectionConfig(IInstanceConnectionConfig connConfig) {
        fConnConfig = connConfig;
    }

    /**
     * Get the base URL of the instance
     *
     * @return the URL string
     */
    public String getURL() {
        return fConnConfig.getURL();
    }

    /**
     * Get the user name for the instance
     *
     * @return the user name
     */
    public String getUserName() {
        return fConnConfig.getUserName();
    }

    /**
     * Get the user password for the instance
     *
     * @return the password
     */
    public String getUserPassword() {
        return fConnConfig.getUserPassword();
    }

    /**
     * Get the host name of the proxy
     *
     * @return the proxy host name
     */
    public String getProxyHost() {
        return fConnConfig.getProxyHost();
    }

    /**
     * Get the port number of the proxy
     *
     * @return the proxy port number
     */
    public int getProxyPort() {
        return fConnConfig.getProxyPort();
    }

    /**
     * Get the user name of the proxy
     *
     * @return the proxy user name
     */
    public String getProxyUserName() {
        return fConnConfig.getProxyUserName();
    }

    /**
     * Get the password of the proxy
     *
     * @return the proxy password
     */
    public String getProxyPassword() {
        return fConnConfig.getProxyPassword();
    }

    /**
     * Whether or not to use a proxy for connecting to the instance
     *
     * @return true if a proxy should be used to connect to the instance
     */
    public boolean useProxy() {
        return fConnConfig.useProxy();
    }

    public String getIPAddress() {
        // Expects the host query to have found an address.
        return fMIDHostInfo.getIPAddress().getAddressAsString();
    }

    public String getHomeDir() {
        return fMIDHostInfo.getHomeDir();
    }

    /**
     * Get the ID
     *
     * @return the ID
     */
    public String getID() {
        return fID;
    }

    /**
     * Set the ID
     *
     * @param iD
     *            the new ID
     */
    public void setID(String iD) {
        fID = iD;
    }

    /**
     * Get the system ID
     *
     * @return the system ID
     */
    public String getSysID() {
        return fSysID;
    }

    /**
     * Set the system ID
     *
     * @param sysID
     *            the new system ID
     */
    public void setSysID(String sysID) {
        // Overrides the sys_id used by getAgentRecord, routing-entry sync and remote logging.
        fSysID = sysID;
    }

    /**
     * Check whether or not the instance is the primary instance
     *
     * @return true if the instance is the primary
     */
    public boolean isPrimary() {
        return fPrimary;
    }

    /**
     * Set whether or not the instance is the primary instance
     *
     * @param primary
     *            true if the instance is the primary
     */
    public void setPrimary(boolean primary) {
        // Read by ensureMIDServerName when the record's name and the local name differ.
        fPrimary = primary;
    }

    /**
     * Get the factory associated with the instance
     *
     * @return the factory
     */
    public MIDRemoteGlideRecordFactory getFactory() {
        return fFactory;
    }

    /**
     * Determine if the instance was configured to use strict security
     *
     * @return true if strict security is enabled, false otherwise
     */
    public boolean isStrictSecurity() {
        return fStrictSecurity;
    }

    /**
     * Set the instance to use strict security
     *
     * @param strictSecurity
     *            true to enable strict security, false otherwise
     */
    public void setStrictSecurity(boolean strictSecurity) {
        this.fStrictSecurity = strictSecurity;
    }

    /**
     * Get the time the instance was started up
     *
     * @return the startup time
     */
    public String getStartupTime() {
        // Same value for every object, fixed when the class loads.
        return fStartupTime;
    }
}
