/*
 * Static access to the MID Server's ProbeParametersCache singleton, keyed by sys id. Both methods
 * look the cache up on every call, and when it is absent they log a warning instead of failing.
 */
package com.quavonia.mid.probe.caching;

import com.glide.util.XMLParameters;
import com.quavonia.mid.MIDServer;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class ProbeParametersCacheManager {

	private static final Logger fLogger = LoggerFactory.getLogger(ProbeParametersCacheManager.class);

	private ProbeParametersCacheManager() {
		/**
		 * Private constructor to prevent instantiation
		 */
	}

	/**
	 * Returns null when the cache singleton is missing; otherwise returns the stored entry.
	 */
	public static XMLParameters getProbeParametersBySysId(String sysId) {
		ProbeParametersCache probeParamCache = MIDServer.getSingleton(ProbeParametersCache.class);
		if (probeParamCache == null) {
			fLogger.warn("Probe parameters cache not found.. MID server may be shutting down.");
			return null;
		} else {
			return probeParamCache.get(sysId);
		}
	}

	/**
	 * When the cache is missing, the removal is skipped after the warning.
	 */
	public static void removeProbeParametersBySysId(String sysId) {
		ProbeParametersCache probeParamCache = MIDServer.getSingleton(ProbeParametersCache.class);
		if (probeParamCache == null) {
			fLogger.warn("Probe parameters cache not found.. MID server may be shutting down.");
		} else {
			probeParamCache.remove(sysId);
		}
	}

}
