/*
 * Runs probes whose topic names an IECCWorker class in MID_SERVER_PACKAGES. execute first merges
 * cached probe parameters into the message. It then builds the worker and wraps any non-AWorker
 * result in MIDWorker. An invalid worker is logged and queued, repeat start or cancel messages go
 * to RepeatingProbes, and all others go to the priority thread pool. shouldDelayMessage leaves the
 * decision to a strategy chosen for each message.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.ClassUtil;
import com.glide.util.StringUtil;
import com.glide.util.XMLParameters;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.probe.caching.ProbeParametersCacheManager;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.mid.queue_worker.MIDWorker;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.commons.eccprobe.IECCWorker;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.session_limit.DelayedMessageStrategy;
import com.draritra.sw.session_limit.DelayedMessageStrategyFactory;

import java.util.HashMap;

public class ProbeExecutor extends AMessageExecutor {
 
	private static final Logger fLogger = LoggerFactory.getLogger(ProbeExecutor.class);
	private static final String PROBE = "probe";
	protected RepeatingProbes fRepeatingProbes;
	protected PriorityThreadPoolProvider fThreadpools;

	public ProbeExecutor(IECCQueueMonitor monitor, PriorityThreadPoolProvider threadpools) {
		super(monitor);
		fThreadpools = threadpools;
		fRepeatingProbes = new RepeatingProbes(fThreadpools);
	}

	public boolean canExecute(ECCMessage message) {
		String probe = message.getTopic();
		ClassLoader cl = getClass().getClassLoader();
		return ClassUtil.getClass(cl, probe, IECCWorker.class, MID_SERVER_PACKAGES) != null;
	}

	public void execute(ECCMessage message) {
		XMLParameters parameters = new XMLParameters(message.getRawPayload());
		String disableProbeCache = parameters.get("disable_mid_probe_cache");
		// The cache is used unless the topic is exactly MultiProbe or disable_mid_probe_cache
		// holds a value other than "false"; for example, "true" skips the cache.
		if (!"MultiProbe".equals(message.getTopic()) && (disableProbeCache == null || disableProbeCache.equals("false"))) {
			// The probe parameter holds the sys_id used as the cache key.
			String sys_id = parameters.get(PROBE);
			if (sys_id != null) {
				XMLParameters cached = ProbeParametersCacheManager.getProbeParametersBySysId(sys_id);
				if (cached != null) {
					HashMap cachedParms = cached.getParameters();
					if (cachedParms != null && !cachedParms.isEmpty()) {
						// The cached values are added before createWorker, so the worker is built
						// with them.
						message.addParameters(cachedParms);
					}
				}
			}
		}

		IECCWorker rawWorker = createWorker(message);
		// Wrapping gives every worker the AWorker methods called below, such as isValid,
		// setMonitor and queue.
		AWorker worker = rawWorker instanceof AWorker ? (AWorker) rawWorker : new MIDWorker(rawWorker);

		if (!worker.isValid()) {
			fLogger.error(worker.getErrorMessage());
			// An invalid worker is queued after its error is logged and is never handed to a
			// thread pool.
			worker.queue();
		} else {
			worker.setMonitor(fMonitor);

			// Repeating messages go to RepeatingProbes instead of the thread pool.
			if (isRepeatingProbeMsg(message, parameters)) {
				handleRepeatingProbeMsg(message, worker, parameters);
			} else {
				fThreadpools.getThreadPoolByPriority(message.getPriority()).execute(worker);
			}
		}
	}

	@Override
	public boolean shouldDelayMessage(ECCMessage message) {
		DelayedMessageStrategy strategy = DelayedMessageStrategyFactory.getStrategy(message);

		if (strategy != null) {
			return strategy.shouldDelayMessage(message);
		}
		// A message with no matching strategy is never delayed.
		return false;
	}

	private boolean isRepeatingProbeMsg(ECCMessage msg, XMLParameters parameters) {
		return isRepeatingCanceled(parameters) || isRepeatingStarted(parameters);
	}

	private void handleRepeatingProbeMsg(ECCMessage msg, AWorker worker, XMLParameters parameters) {
		// Cancel is checked first, so a message carrying both repeat_cancel and a nonzero
		// repeat_interval cancels and does not start.
		if (isRepeatingCanceled(parameters)) {
			fRepeatingProbes.cancel(msg, parameters);
		} else if (isRepeatingStarted(parameters)) {
			fRepeatingProbes.start(msg, worker, parameters);
		}
	}

	private boolean isRepeatingCanceled(XMLParameters parameters) {
		return StringUtil.notNil(parameters.get("repeat_cancel"));
	}

	private boolean isRepeatingStarted(XMLParameters parameters) {
		// A missing repeat_interval gives 0, so the message is not a repeat start.
		int interval = StringUtil.parseInt(parameters.get("repeat_interval"), 0);
		return interval != 0;
	}
}
