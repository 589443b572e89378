/*
 * Lets a CancelProbe message stop a running probe by its agent correlator. Probes add and remove
 * themselves through a static concurrent map keyed by the agent_correlator parameter. execute
 * looks up the message's correlator, cancels that probe and removes it from the map, and then
 * marks the message processed.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCMessage;
import com.google.common.collect.Maps;
import com.quavonia.mid.probe.AProbe;
import com.draritra.commons.eccprobe.IECCQueueMonitor;

import java.util.Map;

public class CancelProbeExecutor extends AMessageExecutor {

	/**
	 * The map is static, so every executor instance shares it; each correlator holds one probe,
	 * and a later registration under the same correlator replaces the earlier one.
	 */
	private static Map<String, AProbe> fProbesMap = Maps.newConcurrentMap();

	public static void registerProbe(AProbe probe) {
		String agentCorrelator = probe.getParameter("agent_correlator");
		// Without a correlator the probe has no key, so the error is logged and the probe can't be
		// cancelled this way.
		if (StringUtil.nil(agentCorrelator)) {
			Log.error("Error while registering probe: " + probe.getClass().getSimpleName() + " to cancel, no agent_correlator value");
			return;
		}

		fProbesMap.put(agentCorrelator, probe);
	}

	public static void deregisterProbe(AProbe probe) {
		String agentCorrelator = probe.getParameter("agent_correlator");
		if (!StringUtil.nil(agentCorrelator))
			fProbesMap.remove(agentCorrelator);
	}

	public CancelProbeExecutor(IECCQueueMonitor monitor) {
		super(monitor);
	}

	public boolean canExecute(ECCMessage msg) {
		// State and queue are compared case-insensitively, but the topic must match CancelProbe
		// exactly.
		if (!msg.getState().equalsIgnoreCase("ready")) {
			return false;
		}

		if (!msg.getQueue().equalsIgnoreCase("output")) {
			return false;
		}

		String topic = msg.getTopic();
		return topic.equals("CancelProbe");
	}

	public void execute(ECCMessage message) {
		cancelProbe(message.getAgentCorrelator());
		// The message is marked processed even when no probe was found or the probe was already
		// cancelled.
		message.setState("processed");
		message.update();
	}

	public static void cancelProbe(String agentCorrelator) {
		AProbe probe = fProbesMap.get(agentCorrelator);
		if (probe == null)
			Log.warn("No probe registered to cancel for a given agent correlator " + agentCorrelator);
		else if (probe.isCancelled())
			Log.info("probe already cancelled");
		else {
			probe.cancel();
			// Removing the probe after it is cancelled means a repeat cancel for the same
			// correlator only logs a warning.
			deregisterProbe(probe);
		}
	}

}
