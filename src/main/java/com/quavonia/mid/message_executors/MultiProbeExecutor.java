/*
 * Accepts ready messages whose topic begins with MultiProbe, builds the worker with createWorker,
 * and runs it on the thread pool that matches the message priority.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.commons.eccprobe.IECCQueueMonitor;

public class MultiProbeExecutor extends AMessageExecutor {

	private PriorityThreadPoolProvider fThreadpools;

	public MultiProbeExecutor(IECCQueueMonitor monitor, PriorityThreadPoolProvider threadpools) {
		super(monitor);
		fThreadpools = threadpools;
	}

	public boolean canExecute(ECCMessage message) {
		String topic = message.getTopic();
		String state = message.getState();
		// This is a prefix match, so any topic starting with MultiProbe is accepted; the state
		// must be exactly ready.
		return (topic.startsWith("MultiProbe") && StringUtil.areEqual("ready", state));
	}

	public void execute(ECCMessage message) {
		// The cast needs the created worker to be an AWorker.
		AWorker worker = (AWorker)createWorker(message);
		worker.setMonitor(fMonitor);
		fThreadpools.getThreadPoolByPriority(message.getPriority()).execute(worker);
	}
}
