/*
 * Entry point of the MID server process. It applies JVM-wide settings first, then logs the Java
 * version and, when there are arguments, the PID and arguments. It then stops the MID server if
 * any argument equals stop and starts it otherwise. Starting gets the MIDServer singleton,
 * registers a shutdown hook that runs the same stop path, and calls run on the main thread.
 */
package com.quavonia.mid;

import com.glide.util.StringUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.security.Security;

public class Main implements IMainConstants, IMIDConstants {

    private static final Logger fLogger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {

        // Runs first so the XML parser, DNS caching and crypto policy settings are in place before
        // other classes read them.
        initJVM();

        fLogger.info(getStartupMessage(args));

        // Scan the arguments for the stop command for the service.
        //
        boolean isStop = StringUtil.isMemberOf("stop", args);

        // Check to see if the service is suppose to start or stop. If we are suppose to stop, make the call directly
        // to the MID server to shutdown. We dont have the shutdown hook installed.
        //
        if (isStop)
            handleStop();
        else
            handleStart(args);
    }

    private static void handleStart(String[] args) {
        fLogger.info("Initializing MID Server");
        initMID(args);
        runMID();
    }

    private static void handleStop() {
        fLogger.info("Stopping MID server");
        // Logging the operational state before and after shows in the log whether the shutdown
        // call changed it.
        fLogger.info("Main.handleStop() before shutdown, OperationalState="+ MIDServer.get().getOperationalState());
        MIDServer.get().shutdown();
        fLogger.info("Main.handleStop() after shutdown, OperationalState="+ MIDServer.get().getOperationalState());
    }

    /**
     * Obtains the MID server instance.
     */
    private static MIDServer initMID(String[] args) {
        return MIDServer.get();
    }

    private static String getStartupMessage(String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("Running under Java version: ");
        sb.append(System.getProperties().getProperty("java.version"));

        // The PID comes from WrapperManager and is included only when arguments were passed.
        if (args.length > 0) {
            sb.append(", java PID: ");
            sb.append(MIDServiceWrapper.getMIDServerPID());
            sb.append(", args: ");
            sb.append(StringUtil.join(StringUtil.fromStringArray(args)));
        }

        return sb.toString();
    }

    /**
     * Installs a shutdown hook that stops the MID server, then runs it.
     */
    private static void runMID() {
        // The hook is registered before run, so a JVM exit while run is active still goes through
        // handleStop.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                fLogger.info("Shutdown hook entered");
                handleStop();
            }
        });

        MIDServer.get().run();
    }

    private static void initJVM() {
        // Raises the JAXP limit on XML entity expansions to 100000.
        System.setProperty("entityExpansionLimit", "100000");
        // Uses the Xerces DOM parser factory instead of the JDK default.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        // A TTL of 0 disables caching of successful lookups, and the next line does the same for
        // failed ones, so every host name lookup goes back to DNS.
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        // Always set up maximum strength cryptography.
        Security.setProperty("crypto.policy", "unlimited");
    }

}
