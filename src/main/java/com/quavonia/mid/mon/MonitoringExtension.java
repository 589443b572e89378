/*
 * Connects monitoring to the extension framework. start hands this object to the inherited execute
 * method, whose later call to run() registers the monitoring API through the endpoint manager.
 * start then switches on the asset file syncer. stop calls the base class first and then removes
 * the API registration. Parameters are neither checked nor stored, so the current parameter map is
 * always empty.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.filesync.DelayedFileSyncer;
import com.quavonia.mid.services.Monitors;
import com.quavonia.monitor.FileSyncer;
import com.draritra.automation_common.mid.extension.api.AExtension;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;

import java.util.Collections;
import java.util.Map;

public class MonitoringExtension extends AExtension implements Runnable {

    private static final String AUTHOR = "ITOM - Development";
    private static final String DESCRIPTION = "Monitoring";
    private static final String VERSION = "1.0.0.0";
    private MonitoringEPManager fMonitoringEPManager;

    public MonitoringExtension() {
        fMonitoringEPManager = new MonitoringEPManager();
    }

    @Override
	public void testParameters(Map<String, String> map) {
	}

	@Override
	public void start(Map<String, String> map) {
        // run() is the only place addApi is called, so registering the API depends on execute
        // invoking this runnable.
        execute(this);
        // Both casts assume the monitor and its entry have these types. A missing monitor or a
        // missing entry only skips the enable step.
        FileSyncer syncer = (FileSyncer)Monitors.get().getMonitor("FileSyncer");
        if (syncer != null) {
            DelayedFileSyncer assetFileSyncher = (DelayedFileSyncer) syncer.get("sn_agent_asset");
            if (assetFileSyncher != null) {
                assetFileSyncher.enable();
            }
        }
    }

	@Override
	public void stop() {
        super.stop();
        fMonitoringEPManager.removeApi();
    }

	@Override
	public void updateParameters(Map<String, String> map) {
	}
	
	@Override
	public ExtensionIdentity identify() {
		return new ExtensionIdentity(getSysId(), AUTHOR, DESCRIPTION, VERSION);
	}

	@Override
	public Map<String, String> getCurrentParameters() {
		return Collections.emptyMap();
	}

	@Override
	public long getShutdownTime() {
		return 50L;
	}

	public String getSysId() {
		return getContext().getContextSysId();
	}

	@Override
	public void run() {
        fMonitoringEPManager.addApi();
	}

}
