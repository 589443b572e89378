/*
 * Runs an SNMPTrapListener on the UDP port given by the "port" parameter. start wraps the map with
 * the extension context, checks the port range, starts the listener and records the map only on
 * success, so getCurrentParameters reports the last configuration that started. A failed start
 * stops the extension and rethrows as InvalidExtensionParameterException. updateParameters is a
 * full stop, a 2000 ms pause and a fresh start with the new map.
 */
package com.quavonia.mid.extension.trap;

import com.draritra.automation_common.mid.extension.api.AExtension;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionException;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class TrapListenerExtension extends AExtension {

    private static final Logger
            fLogger = LoggerFactory.getLogger(AExtension.class);

    private static final String
            AUTHOR = "Sample Author - Example Co.",
            DESCRIPTION = "Trap Listener Extension",
            VERSION = "1.0.0.0";

    private static final int
            SHUTDOWN_TIME = 2000,
            MIN_PORT = 1,
            MAX_PORT = 65535;

    /**
     * One listener instance serves the whole life of the extension and is stopped and started
     * again on each update.
     */
    private SNMPTrapListener
            fSnmpTrapListener = new SNMPTrapListener();

    private Map<String, String>
            fParams = new HashMap<>();

    private int getPortNumber(SNMPExtParameters sNMPExtParameters)
            throws InvalidExtensionParameterException {
        int port = sNMPExtParameters.getIntParameter("port", 0);

        // Bounds are inclusive: 1 and 65535 pass, 0 and 65536 throw.
        if (port < MIN_PORT || port > MAX_PORT) {
            throw new InvalidExtensionParameterException("The UDP Port must be in the range " + MIN_PORT + " and " + MAX_PORT);
        }

        return port;
    }


    public void testParameters(Map<String, String> map)
            throws InvalidExtensionParameterException {
    }

    public void start(Map<String, String> map)
            throws InvalidExtensionParameterException {
        int port;
        fLogger.debug("TrapListenerExtension: start");
        SNMPExtParameters sNMPExtParameters = new SNMPExtParameters();
        sNMPExtParameters.setParameters(map);
        sNMPExtParameters.setContext(getContext());

        // A bad port throws here, before the listener is started or fParams is changed.
        port = getPortNumber(sNMPExtParameters);

        try {
            fSnmpTrapListener.start(port, sNMPExtParameters);
            // Copied only after the listener starts, so a failed start leaves the previous
            // parameters as the reported ones.
            fParams = new HashMap<>(map);
        } catch (Exception ex) {
            fLogger.error("Could not start the trap listener on port " + port, ex);
            // Shuts the extension and listener down before the caller sees the error.
            stop();
            throw new InvalidExtensionParameterException("Could not start the trap listener on port " + port + ": " + ex.getMessage(), ex);
        }

        fLogger.debug("TrapListenerExtension: started.  Listening on port " + port);
    }

    public void stop() {
        fLogger.info("TrapListenerExtension stopping...");
        try {
            // Exceptions from either step are logged and not thrown, so stop never fails its
            // caller; if super.stop throws, the listener's stop is skipped.
            super.stop();
            fSnmpTrapListener.stop();
            fLogger.info("TrapListenerExtension: stopped.");
        } catch (Exception ex) {
            fLogger.error("TrapListenerExtension: Exception stopping the trap listener: " + ex.getMessage(), ex);
        }
    }

    public void updateParameters(Map<String, String> params)
            throws InvalidExtensionParameterException {
        fLogger.info("TrapListenerExtension: Updating the port to listen on.");
        stop();

        try {
            // An interrupt only ends this wait early; start still runs, and if it throws the
            // listener stays stopped.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        start(params);
    }

    public ExtensionIdentity identify()
            throws InvalidExtensionException {
        return new ExtensionIdentity(getSysId(), AUTHOR, DESCRIPTION, VERSION);
    }

    public Map<String, String> getCurrentParameters() {
        // A copy, so callers cannot change the stored parameters.
        return new HashMap<>(fParams);
    }

    public long getShutdownTime() {
        return SHUTDOWN_TIME;
    }

    public String getSysId() {
        return getContext().getContextSysId();
    }
}
