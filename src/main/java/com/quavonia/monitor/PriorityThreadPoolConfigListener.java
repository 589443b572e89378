/*
 * Resizes the per-priority worker pools when the instance changes the thread count parameters.
 */
package com.quavonia.monitor;

import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class PriorityThreadPoolConfigListener implements Config.ConfigEventListener {

	private static final Logger fLogger = LoggerFactory.getLogger(PriorityThreadPoolConfigListener.class);

	public PriorityThreadPoolConfigListener(Config config) {
		config.registerListener(this);
	}

	public void onConfigChange(List<String> modParams) {
		resize(modParams, MIDConfigParameter.MAX_INTERACTIVE_THREADS, 10, ECCPriority.INTERACTIVE);
		resize(modParams, MIDConfigParameter.MAX_EXPEDITED_THREADS, 20, ECCPriority.EXPEDITED);
		resize(modParams, MIDConfigParameter.MAX_THREADS, 25, ECCPriority.STANDARD);
	}

	private void resize(List<String> modParams, MIDConfigParameter param, int def, ECCPriority priority) {
		if (modParams != null && !modParams.contains(param.getName()))
			return;
		PriorityThreadPoolProvider provider = MIDServer.getSingleton(PriorityThreadPoolProvider.class);
		if (provider == null)
			return;
		ThreadPoolExecutor pool = provider.getThreadPoolByPriority(priority);
		int size = Math.max(Config.get().getIntProperty(param, def), 1);
		if (pool == null || pool.getMaximumPoolSize() == size)
			return;
		fLogger.info(String.format("Resizing %s thread pool to %d threads", priority.getDisplayName(), size));
		// grow the maximum first and shrink it last, so core never exceeds maximum
		if (size > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(size);
			pool.setCorePoolSize(size);
		} else {
			pool.setCorePoolSize(size);
			pool.setMaximumPoolSize(size);
		}
	}

	public void onConfigRestart(Config newConfig) {
	}

	public void onConfigShutdown() {
	}
}
