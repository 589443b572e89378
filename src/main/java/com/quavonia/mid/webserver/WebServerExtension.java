/*
 * Runs the Jetty web server as an extension. start builds context data from the parameters, hands
 * it to the WebServer singleton, launches it through execute, and then polls until the server
 * reports STARTED. If the server reports ERROR, or two minutes pass, the extension stops itself
 * and start fails with InvalidExtensionParameterException carrying the server's last exception.
 * updateParameters and stop use the server reference saved in start, so updateParameters needs
 * start to have run first.
 */
package com.quavonia.mid.webserver;

import com.glide.util.StopWatch;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.mid.extension.ExtensionContextData;
import com.quavonia.mid.webserver.jetty.WebServer;
import com.draritra.automation_common.mid.extension.api.AExtension;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionException;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.sa.analytics.common.util.ExtensionState;

import java.util.Map;

public class WebServerExtension extends AExtension {
    private static final String AUTHOR = "Service Intelligence - Development";
    private static final String DESCRIPTION = "Web server";
    private static final String VERSION = "1.0.0.0";

    private static final int SHUTDOWN_TIME = 1000;
    /**
     * Limit for waitForWebServerToStart: 2 * 60 * 1000 = 120000, the two minutes expressed in
     * milliseconds.
     */
    private static final int DEFAULT_MAX_WAIT_TIME_IN_MINUTES = 2;
    private WebServer fWebServer;
    private ExtensionContextData fCurrentContextData;
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public WebServerExtension() {
    }

    @Override
    public void testParameters(Map<String, String> parameters) throws InvalidExtensionParameterException {
    }

    @Override
    public void start(Map<String, String> parameters) throws InvalidExtensionParameterException {
        fCurrentContextData = new ExtensionContextData(parameters);
        fWebServer = WebServer.getInstance();

        // Parameters must be set before execute launches the server, which reads them when it
        // starts.
        fWebServer.setParameters(fCurrentContextData);

        // Run main code
        execute(fWebServer);
        // execute only launches the server, so this call blocks start until the server reports a
        // final state.
        waitForWebServerToStart();
    }

    @Override
    public void updateParameters(Map<String, String> parameters) throws InvalidExtensionParameterException {
        fCurrentContextData = new ExtensionContextData(parameters);
        // Reuses fWebServer from start; calling this before start would dereference null.
        fWebServer.updateParametersAndRestart(fCurrentContextData);
    }

    @Override
    public ExtensionIdentity identify() throws InvalidExtensionException {
        return new ExtensionIdentity(this.getSysId(), AUTHOR, DESCRIPTION, VERSION);
    }

    @Override
    public Map<String, String> getCurrentParameters() {
        return null;
    }

    @Override
    public long getShutdownTime() {
        return SHUTDOWN_TIME;
    }

    @Override
    public String getSysId() {
        return getContext().getContextSysId();
    }

    @Override
    public void stop() {
        super.stop();
        // The guard covers stop being called before start has set fWebServer.
        if(fWebServer != null)
            fWebServer.shutdown();
    }

    private void waitForWebServerToStart() throws InvalidExtensionParameterException {
        StopWatch sw = new StopWatch();

        // Each pass checks the state, then sleeps one second, so the limit is reached after about
        // 120 polls.
        while(sw.getTime() < DEFAULT_MAX_WAIT_TIME_IN_MINUTES * 60 * 1000 && fWebServer != null) {
            if(fWebServer.getState() == ExtensionState.STARTED)
                return;
            if(fWebServer.getState() == ExtensionState.ERROR)
                break;
            fLog.debug("Waiting for web server to start..");
            try {  // yield
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling rather than ending the wait.
                Thread.currentThread().interrupt();
            }
        }
        fLog.debug(String.format("Last status of the web server: %s", fWebServer != null ? fWebServer.getState() : ExtensionState.UNKNOWN));
        // Reached on ERROR or timeout alone, because STARTED returns early; the extension stops
        // before reporting the failure.
        stop();
        throw new InvalidExtensionParameterException(String.format("Web Server failed to start. Error: %s", fWebServer.getLastException()));
    }
}
