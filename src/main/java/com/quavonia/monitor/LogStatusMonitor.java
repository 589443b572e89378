/*
 * On each run, writes one info line with the thread count, JVM memory, per-priority queued and
 * processing probe counts and open SSH channels, then fires a OneMinuteEvent. Queue sizes are
 * gathered by firing empty size events through Events and reading them back afterwards. Thread
 * names are added at debug level.
 */
package com.quavonia.monitor;

import com.glide.util.Log;
import com.glide.util.SystemUtil;
import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.events.OneMinuteEvent;
import com.quavonia.mid.events.RequestHandlerQueueSizeEvent;
import com.quavonia.mid.events.RequestProcessingQueueSizeEvent;
import com.quavonia.mid.services.Events;
import com.draritra.ssh.api.SSHEngine;

import java.util.Hashtable;

/**
  Logs MID Server statistics and fires a OneMinuteEvent on each run
 */
public class LogStatusMonitor extends AMonitor {
	public LogStatusMonitor(String sysid, Hashtable props, int interval) {
		super(sysid, props, interval, true);
	}
	
	@Override
	protected void run() {
		dumpLogStatistics();
		Events.fire(new OneMinuteEvent());
	}
	
	private void dumpLogStatistics() {
		RequestProcessingQueueSizeEvent reqProcSize = new RequestProcessingQueueSizeEvent();
		RequestHandlerQueueSizeEvent reqHdlrSize = new RequestHandlerQueueSizeEvent();

		// The getters below are read after these fire, so the counts logged are whatever the
		// events hold once Events.fire returns.
		Events.fire(reqProcSize);
		Events.fire(reqHdlrSize);
		
		// Request a garbage collection before gathering memory statistics
		System.gc();

		// This is counted after the forced collection, and the SSH part of the line is left out
		// when it is 0.
		int sncSSHChannels = SSHEngine.getGlobalChannelCount();
		
		Log.info("stats threads: " + SystemUtil.getThreadCount() +
			", memory max: " + SystemUtil.maxMemoryMB() + "mb" +
			", allocated: " + SystemUtil.totalMemoryMB() + "mb" +
			", used: " + SystemUtil.usedMemoryMB() + "mb" +
			", standard.queued: "     + reqHdlrSize.getHandlerQueueSize     (ECCPriority.STANDARD)    + " probes" +
			", standard.processing: " + reqProcSize. getProcessingQueueSize (ECCPriority.STANDARD)    + " probes" +
			", expedited.queued: "    + reqHdlrSize.getHandlerQueueSize     (ECCPriority.EXPEDITED)  +   " probes" +
			", expedited.processing: "+ reqProcSize. getProcessingQueueSize (ECCPriority.EXPEDITED)  +   " probes" +
			", interactive.queued: "  + reqHdlrSize.getHandlerQueueSize     (ECCPriority.INTERACTIVE) +  " probes" +
			", interactive.processing: "+ reqProcSize.getProcessingQueueSize(ECCPriority.INTERACTIVE)   + " probes" +
				(sncSSHChannels == 0 ? "" :
				 " SNC SSH: " + sncSSHChannels + " open channels"));
		
		// The list covers every thread group from the root, so it can be long; it is built only
		// when debugging.
		if (isDebugging())
			Log.debug("thread names: " + getThreadNames());
	}

	@Override
	public String getMonitorName() {
		return "LogStatusMonitor";
	}

	private String getThreadNames() {
		// Get the top level threadgroup
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		ThreadGroup parent = null;
		// Climbs to the root group so that enumerate, which recurses into subgroups, sees all
		// threads under it.
		while ((parent = group.getParent()) != null) {
			group = parent;
		}
		// Now get all the threads recursively
		Thread[] threads = new Thread[group.activeCount() * 2];
		group.enumerate(threads);
		// Now iterate through the threads and add to a string
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == null)
				continue;
			
			Thread thread = threads[i];
			
			if (!thread.isAlive())
				continue;
			
			if (i != 0)
				sb.append(", ");
			
			sb.append(thread.getName());
		}
		
		return (sb.toString());
	}
}
