/*
 * Adapts Ignite's logger interface onto the MID server logger, gating levels by the
 * distributed-cluster log level setting. The setting is lowercased into fLevel and refreshed by
 * the listener on restart or change, and the is*Enabled checks read it so Ignite can skip building
 * messages. The message methods forward without checking the level, except trace, which is
 * dropped. getLogger returns this same instance for every category, so all Ignite categories share
 * one level.
 */
package com.quavonia.mid.cluster.ignite;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;

import org.apache.ignite.IgniteLogger;

public class ClusterLogger implements IgniteLogger {
    private static final Logger fLogger = LoggerFactory.getLogger(ClusterLogger.class);
 
    /**
     * Any value other than trace, debug or info, such as none, makes all three enabled checks
     * false.
     */
    private String fLevel = "none";
    
    public ClusterLogger(Config config) {
        fLevel = config.getProperty(MIDConfigParameter.DISTRIBUTED_CLUSTER_LOG_LEVEL, "none").toLowerCase();
        config.registerListener(new ConfigListener());
    }

    @Override
    public IgniteLogger getLogger(Object ctgr) {
        return this;
    }
    
    @Override
    public void trace(String msg) {
        //do nothing
    }

    @Override
    public void debug(String msg) {
        fLogger.debug(msg);
    }

    @Override
    public void info(String msg) {
        fLogger.info(msg);
    }

    @Override
    public void warning(String msg) {
        fLogger.warn(msg);
    }

    @Override
    public void warning(String msg, Throwable e) {
        fLogger.warn(msg, e);
    }

    @Override
    public void error(String msg) {
        fLogger.error(msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        fLogger.error(msg, e);
    }

    @Override
    public boolean isTraceEnabled() {
        // Levels nest: with fLevel "debug", debug and info are enabled but trace is not.
        return fLevel.equalsIgnoreCase("trace");
    }

    @Override
    public boolean isDebugEnabled() {
        return fLevel.equalsIgnoreCase("debug") || fLevel.equalsIgnoreCase("trace");
    }

    @Override
    public boolean isInfoEnabled() {
        return fLevel.equalsIgnoreCase("info") || fLevel.equalsIgnoreCase("debug") || fLevel.equalsIgnoreCase("trace");
    }

    @Override
    public boolean isQuiet() {
        // Never quiet, so Ignite keeps routing its output here.
        return false;
    }

    @Override
    public String fileName() {
        // Null means no log file.
        return null;
    }

    private class ConfigListener implements Config.ConfigEventListener {

        @Override
        public void onConfigShutdown() {
        }

        @Override
        public void onConfigRestart(Config newConfig) {
            fLevel = newConfig.getProperty(MIDConfigParameter.DISTRIBUTED_CLUSTER_LOG_LEVEL, "none").toLowerCase();
        }

        @Override
        public void onConfigChange(List<String> modifiedParameters) {
            // Reads the new value from Config.get() and only when the level parameter is among the
            // modified names.
            if(modifiedParameters != null && modifiedParameters.contains(MIDConfigParameter.DISTRIBUTED_CLUSTER_LOG_LEVEL.getName()))
                fLevel = Config.get().getProperty(MIDConfigParameter.DISTRIBUTED_CLUSTER_LOG_LEVEL, "none").toLowerCase();
        }
        
    }
}
