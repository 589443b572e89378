/*
 * Runs probes whose message asks for repetition (repeat_interval seconds): the first run goes to
 * the worker pool at once, later runs get a fresh worker built from the same message every
 * interval, until a message with repeat_cancel names the session (its agent correlator, or the
 * repeat_cancel value itself) to stop.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.StringUtil;
import com.glide.util.XMLParameters;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.events.MessageProcessingCompletedEvent;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.mid.queue_worker.MIDWorker;
import com.quavonia.mid.services.Events;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.commons.eccprobe.IECCWorker;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingProbes extends AWorkerCreator {

	private static final Logger fLogger = LoggerFactory.getLogger(RepeatingProbes.class);

	private final PriorityThreadPoolProvider fThreadpools;
	private final Map<String, ScheduledFuture<?>> fRepeating = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	private final ScheduledExecutorService fScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "RepeatingProbes");
		t.setDaemon(true);
		return t;
	});

	public RepeatingProbes(PriorityThreadPoolProvider threadpools) {
		fThreadpools = threadpools;
	}

	public void start(final ECCMessage msg, AWorker worker, XMLParameters parameters) {
		final String key = getKey(msg, null);
		int interval = StringUtil.parseInt(parameters.get("repeat_interval"), 0);
		final IECCQueueMonitor monitor = worker.getMonitor();
		// a full pool rejects the first run to the caller, like any other message
		fThreadpools.getThreadPoolByPriority(msg.getPriority()).execute(worker);
		if (interval <= 0)
			return;
		ScheduledFuture<?> old = fRepeating.put(key, fScheduler.scheduleWithFixedDelay(() -> {
			IECCWorker raw = createWorker(msg);
			AWorker next = raw instanceof AWorker ? (AWorker) raw : new MIDWorker(raw);
			next.setMonitor(monitor);
			submit(msg, next);
		}, interval, interval, TimeUnit.SECONDS));
		if (old != null)
			old.cancel(false);
		fLogger.info("Repeating " + msg.getTopic() + " every " + interval + "s for " + key);
	}

	public void cancel(ECCMessage msg, XMLParameters parameters) {
		String key = getKey(msg, parameters.get("repeat_cancel"));
		ScheduledFuture<?> future = fRepeating.remove(key);
		if (future != null) {
			future.cancel(false);
			fLogger.info("Canceled repeating probe " + key);
		} else
			fLogger.warn("No repeating probe to cancel for " + key);
		Events.fire(new MessageProcessingCompletedEvent(msg.getSysID()));
	}

	private void submit(ECCMessage msg, AWorker worker) {
		try {
			fThreadpools.getThreadPoolByPriority(msg.getPriority()).execute(worker);
		} catch (RejectedExecutionException e) {
			fLogger.warn("Repeating probe " + msg.getTopic() + " skipped: " + e.getMessage());
		}
	}

	/** The session a repeat belongs to: the agent correlator, else the explicit value, else the sys_id. */
	private String getKey(ECCMessage msg, String explicit) {
		if (StringUtil.notNil(msg.getAgentCorrelator()))
			return msg.getAgentCorrelator();
		if (StringUtil.notNil(explicit) && !"true".equalsIgnoreCase(explicit))
			return explicit;
		return msg.getSysID();
	}
}
