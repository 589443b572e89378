/*
 * Watches a vCenter server for chosen events and forwards each one as a message. Starting
 * validates the parameters: it builds the API address from the configured URL, tries each VMware
 * credential until one logs in, and checks the server's API version. The session and the trimmed
 * event ids then go to an EventsMonitor, which runs through execute and calls handleEvent for each
 * event. When the connection drops, handleReconnect tears everything down and launches a
 * ReconnectThread, at most once per 30 seconds. fRunning is set only after a successful start and
 * cleared first in stop, so reconnects happen only between the two.
 */
package com.quavonia.mid.extension.vcenter;

import com.quavonia.mid.extension.ExtensionContextData;
import com.quavonia.mid.util.VersionComparator;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.mid.extension.api.AExtension;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionException;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main extension for vCenter events.
 *
 */
public class VCenterExtension extends AExtension {

    private final static Logger fLogger = LoggerFactory.getLogger(VCenterExtension.class);

    private static final String AUTHOR = "Jane Doe - Example Corp.";
    private static final String DESCRIPTION = "vCenter Monitor";
    private static final String VERSION = "1.0.0.0";
    /**
     * Appended to the configured server URL to form the web-service address used for login.
     */
    private static final String VIM_PATH = "/vimService"; // Path for vCenter API.
    /**
     * Matched as a substring of a RemoteException message so that a login rejection reported this
     * way moves on to the next credential instead of failing.
     */
    private static final String VC_5_5_LOGIN_ERROR = "InvalidLogin"; // message of a RemoteException reporting a bad login
    private static final String VCENTER_MIN_API_VERSION = "4.1"; // Min. version vCenter API we support.

    private static final String URL_KEY = "vcenter.url";
    private static final String EVENTS_KEY = "vcenter_event";
    private static final String EVENT_ID_KEY = "event_id";

    /**
     * Reported as the shutdown allowance and also slept by updateParameters between stop and
     * start.
     */
    private static final int SHUTDOWN_TIME = 1000; // number of milliseconds to wait for this extension to stop
    private final VersionComparator versionComparator = new VersionComparator();

    /** Tracks the time when last reconnection attempt took place (used to limit how often we reconnect) */
    private long lastReconnect = 0;
    /** Minimum time between reconnection attempts */
    private final static int MAX_RECONNECT_INTERVAL = 30000;
    /** Thread used to reconnect to the vCenter server */
    private volatile ReconnectThread fReconnectThread = null;

    /** Array of supported credential types */
    private final static CredentialType[] CRED_TYPES = new CredentialType[] { CredentialType.VMWARE };

    /** The underlying instance events monitor */
    private EventsMonitor fEventsMonitor;

    /** Flag that indicates whether the extension is running */
    private final AtomicBoolean fRunning = new AtomicBoolean(false);

    /** Tracks all the parameters passed to the extension */
    private Map<String, String> fCurrentParameters = new HashMap<>();

    @Override
    public Map<String, String> getCurrentParameters() {
        // Returns a copy, so callers cannot change the saved parameters behind the extension's
        // back.
        return new HashMap<>(this.fCurrentParameters);
    }

    @Override
    public long getShutdownTime() {
        return (long)SHUTDOWN_TIME;
    }

    /**
     * Returns the SysId of this AExtension
     * @return the SysId of this Extension
     */
    public String getSysId() {
        return getContext().getContextSysId();
    }

    @Override
    public ExtensionIdentity identify() throws InvalidExtensionException {
        return new ExtensionIdentity(getSysId(), AUTHOR, DESCRIPTION, VERSION);
    }

    /**
     * Stops the reconnect thread and events monitor.
     */
    private void disconnect()
    {
        // Each reference is cleared after stopping, so a second disconnect call, as stop or
        // handleReconnect may make, does nothing.
        if (this.fReconnectThread != null)
        {
            this.fReconnectThread.stop();
            this.fReconnectThread = null;
        }

        if (this.fEventsMonitor != null)
        {
            this.fEventsMonitor.stopListening();
            this.fEventsMonitor = null;
        }
    }


    @Override
    public void stop() {
        // Cleared before the monitor is stopped, so a reconnect request raised while shutting down
        // is refused rather than starting a new thread.
        this.fRunning.set(false);
        super.stop();
        disconnect();
    }

    /**
     * Parses the vCenter URL and retrieves the service instance object using credentials
     *
     * @param name The vCenter server URL
     * @return The authenticated service instance object
     * @throws RemoteException
     * @throws MalformedURLException
     * @throws InvalidExtensionParameterException
     */
    private ConnectionWrapper<ServiceInstance> getServiceInstance(String name)
            throws RemoteException, MalformedURLException, InvalidExtensionParameterException {
        // A malformed URL throws here, before any credential is tried.
        URL url = new URL(name);
        // Credentials are tried in iterator order; if none exist, the loop is skipped and the
        // final exception reports a bad URL or credentials.
        ICredentialsIterator it = this.getCredentialsIterator(CRED_TYPES, null, null, null);
        while (it.hasNext()) {
            final Credential cred = it.next();
            try {
                ServiceInstance serviceInstance = new ServiceInstance(url, cred.getUsername(), cred.getPassword(), false);

                AboutInfo aboutInfo = serviceInstance.getAboutInfo();
                // The minimum version constant and the server's reported apiVersion go through the
                // VersionComparator, and the outcome can reject the server even though the login
                // worked.
                if (this.versionComparator.compare(VCENTER_MIN_API_VERSION, aboutInfo.apiVersion) > 0) {
                    serviceInstance.getServerConnection().logout();
                    throw new InvalidExtensionParameterException("vCenter version " + aboutInfo.apiVersion
                            + " is not supported.  Only " + VCENTER_MIN_API_VERSION + " or newer is supported");
                }

                // The session stays logged in; the caller either hands it to the events monitor or
                // logs it out, as testParameters does.
                return new ConnectionWrapper<ServiceInstance>(serviceInstance);
            } catch (InvalidLogin invalidLogin) {
                // invalid username/password, try the next credential.
            } catch (RemoteException ex) {
                // a bad login may also arrive as a RemoteException
                if(!ex.getMessage().contains(VC_5_5_LOGIN_ERROR)) {
                    // Any other remote failure ends the search at once, without trying the
                    // remaining credentials.
                    throw ex;
                }
                // invalid username/password, try the next credential.
            }
        }
        // Reached only when every credential was rejected as a bad login.
        throw new InvalidExtensionParameterException("Unable to connect to the vCenter server at " + name
                + ".  Possible bad URL or bad credentials.");
    }

    /**
     * Opens a connection to the vCenter web service and starts the events monitor.
     *
     * @param parameters The configured parameters
     * @throws InvalidExtensionParameterException
     */
    protected void connect(Map<String, String> parameters) throws InvalidExtensionParameterException {
        // Passing true saves the parameters as current on success, which the next lines depend on
        // when they read fCurrentParameters.
        ConnectionWrapper<ServiceInstance> serviceInstance = validateParameters(parameters, true);


        ExtensionContextData contextData = new ExtensionContextData(this.fCurrentParameters);
        // Event ids are read again from the saved copy and trimmed, so " VmPoweredOnEvent " is
        // passed on as "VmPoweredOnEvent".
        String[] events = contextData.getDataList(EVENTS_KEY, EVENT_ID_KEY).toArray(new String[] {});
        for (int i = 0; i < events.length; i++)
        {
            events[i] = events[i].trim();
        }

        // The monitor is tied to this extension and the context's agent, so its events come back
        // through handleEvent.
        this.fEventsMonitor = EventsMonitor.getEventsMonitor(this, this.getContext().getAgent());
        try {
            // Each vCenter fault type is rethrown as a parameter error that carries the server's
            // message.
            this.fEventsMonitor.createEventHistoryCollector(serviceInstance, events);
        } catch (InvalidState e) {
            throw new InvalidExtensionParameterException("Could not start the vCenter collecter, the vCenter server is in an invalid state: " + e.getMessage());
        } catch (RuntimeFault e) {
            throw new InvalidExtensionParameterException("Could not start the vCenter collecter, the vCenter server reported a RuntimeFault: " + e.getMessage());
        } catch (RemoteException e) {
            throw new InvalidExtensionParameterException("Could not start the vCenter collecter, the vCenter server reported a RemoteException: " + e.getMessage());
        }

        // The monitor runs through execute only after its collector was created, so a failed setup
        // never starts it.
        execute(this.fEventsMonitor);
    }


    @Override
    public void start(Map<String, String> parameters) throws InvalidExtensionParameterException {
        // fRunning becomes true only if connect did not throw, so a failed start leaves reconnects
        // disabled.
        connect(parameters);
        this.fRunning.set(true);
    }

    /**
     * Connects using the current parameters.
     */
    public void start() throws InvalidExtensionParameterException {
        // Reuses the saved parameters and leaves fRunning as it is, unlike start(Map).
        this.connect(this.fCurrentParameters);
    }

    /**
     * Ensures the supplied parameters are valid
     *
     * @param parameters The parameters to check
     * @param saveSettings Whether to keep the parameters as the current ones
     * @return The vCenter connection
     * @throws InvalidExtensionParameterException
     */
    private ConnectionWrapper<ServiceInstance> validateParameters(Map<String, String> parameters, boolean saveSettings) throws InvalidExtensionParameterException {
        ExtensionContextData contextData = new ExtensionContextData(parameters);
        // The same event parsing as connect, used here only to reject an empty selection before
        // any network call.
        String[] events = contextData.getDataList(EVENTS_KEY, EVENT_ID_KEY).toArray(new String[] {});

        if (events.length == 0)
        {
            throw new InvalidExtensionParameterException("One or more events must be specified.");
        }

        // A missing URL is rejected, but an empty or blank value passes on to the URL parser.
        String hostName = contextData.getData(URL_KEY);
        if (hostName == null)
        {
            throw new InvalidExtensionParameterException("The required parameter " + URL_KEY + " is not present.");
        }

        String urlString = hostName.trim() + VIM_PATH;
        ConnectionWrapper<ServiceInstance> serviceInstance;
        try
        {
            // Validation opens a real session, so a successful check proves both reachability and
            // credentials.
            serviceInstance = getServiceInstance(urlString);  // this call throws on invalid credentials or bad URL
            } catch (MalformedURLException e) {
            throw new InvalidExtensionParameterException("Invalid URL " + urlString, e);
        } catch (RemoteException e) {
            throw new InvalidExtensionParameterException("Remote Exception " + e.getMessage(), e);
        } catch (Exception e) {
            // The catch-all also wraps a version rejection from getServiceInstance, keeping the
            // original as the cause.
            throw new InvalidExtensionParameterException("Exception " + e.getMessage(), e);
        }

        if (saveSettings)
        {
            // Saved only after a successful connection, so a failed attempt keeps the earlier
            // settings; copying shields them from later changes by the caller.
            this.fCurrentParameters = new HashMap<>(parameters);
        }

        return serviceInstance;
    }


    @Override
    public void testParameters(Map<String, String> parameters) throws InvalidExtensionParameterException {
        ConnectionWrapper<ServiceInstance> serviceInstance = validateParameters(parameters, false);
        // The trial session is logged out at once, because testing must not leave a connection
        // open.
        serviceInstance.getConnection().getServerConnection().logout();
    }


    /**
     * The extension stops and then restarts with the new configuration.
     *
     * @param parameters The new parameters
     * @throws InvalidExtensionParameterException If the parameters are not valid
     */
    public void updateParameters(Map<String, String> parameters) throws InvalidExtensionParameterException
    {
        // The new parameters are checked before stopping, so invalid settings leave the running
        // monitor untouched.
        ConnectionWrapper<ServiceInstance> serviceInstance = validateParameters(parameters, false);
        serviceInstance.getConnection().getServerConnection().logout();

        // stop clears fRunning, and start(parameters) sets it again only if the reconnect
        // succeeds.
        stop();

        try
        {
            // An interrupted or failed sleep is logged and the restart goes ahead anyway.
            Thread.sleep(SHUTDOWN_TIME);
        }
        catch (Exception ex)
        {
            fLogger.error("Exception waiting for the vmWare listener to stop, continuing with restart..." + ex.getMessage());
        }

        // Validates and connects a second time, this time saving the parameters as current.
        start(parameters);
    }


    /**
     * Called by the EventsMonitor when an event is fired by vCenter.
     *
     * This will trigger processing of the event.
     *
     * @param eventName The name fo the event
     * @param vmBiosUuid The BIOS UUID of the VM that generated the event
     * @param vmInstanceUuid The instance UUID of the VM that generated the event
     * @param vCenterInstanceUuid The instance UUID of the vCenter server that manages this VM
     * @param jsonData A JSon object with other informationa, may be null
     */
    public void handleEvent(String eventName, String vmBiosUuid, String vmInstanceUuid, String vCenterInstanceUuid, JSONObject jsonData)
    {
        // If a put fails, the error is logged and whatever was already added is still sent.
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("vm_bios_uuid", vmBiosUuid);
            eventData.put("vm_instance_uuid", vmInstanceUuid);
            eventData.put("vcenter_instance_uuid", vCenterInstanceUuid);
            // jsonData may be null, as the method documentation allows.
            eventData.put("data", jsonData);
        } catch (JSONException je) {
            fLogger.error(je);
        }

        // LinkedHashMap keeps "event" ahead of "event_data" in the message.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("event", eventName);
        params.put("event_data", eventData.toString());

        sendMessage(params);
    }

    /**
     * This method spawns the reconnect thread thats sole task is to reconnect to the vCenter server
     * after it disconnects.
     */
    public void handleReconnect()
    {
        // handle reconnects only if extension has not been stopped
        if (this.fRunning.get())
        {
            fLogger.warn("Reconnecting to the vCenter server due to lost connection");

            try
            {
                // wait until MAX_RECONNECT_INTERVAL milliseconds have passed since the last attempt
                long timeSinceLastSleep = System.currentTimeMillis() - this.lastReconnect;
                // Example: if the last attempt was 10000 ms ago, the thread sleeps 20000 ms; the
                // first reconnect, with lastReconnect at 0, never waits.
                if (timeSinceLastSleep < MAX_RECONNECT_INTERVAL)
                {
                    try
                    {
                        long sleepTime = MAX_RECONNECT_INTERVAL - timeSinceLastSleep;
                        fLogger.error("Connecting to vCenter server, waiting " + sleepTime + "ms before retry");
                        Thread.sleep(MAX_RECONNECT_INTERVAL - timeSinceLastSleep);
                    } catch (Exception ex) {
                        // just ignore this
                    }
                }

                // The attempt time is recorded after any wait, so the next reconnect is spaced
                // from this one.
                this.lastReconnect = System.currentTimeMillis();
                // Stops any earlier reconnect thread and the current monitor before a new thread
                // takes over.
                disconnect();
            } catch (Exception ex) {
                // errors from the disconnect call are ignored
            }

            try
            {
                // The new thread is kept in the field so a later stop or disconnect can stop it.
                this.fReconnectThread = new ReconnectThread(this);
                execute(this.fReconnectThread);
            } catch (Exception ex) {
                fLogger.error("Cannot launch the reconnect thread: " + ex.getMessage(), ex);
            }
        } else {
            fLogger.warn("Not reconnecting to the vCenter server as the extension has been stopped");
        }
    }
}
