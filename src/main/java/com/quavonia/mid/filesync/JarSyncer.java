/*
 * Mirrors the jar files uploaded to the instance (ecc_agent_jar) into extlib; jars only load at
 * start, so the MID Server restarts when a sync changed any of them after the first sync.
 */
package com.quavonia.mid.filesync;

import com.quavonia.mid.MIDServiceWrapper;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class JarSyncer extends AFileSyncer {

	private static final Logger fLogger = LoggerFactory.getLogger(JarSyncer.class);
	private boolean fFirstSyncDone;

	public JarSyncer() {
		super("ecc_agent_jar", "extlib", ESyncerMode.RECONCILING);
	}

	@Override
	protected void onComplete(int changed) {
		boolean restart = fFirstSyncDone && changed > 0;
		fFirstSyncDone = true;
		if (restart) {
			fLogger.info(changed + " jar file(s) changed, restarting the MID Server to load them");
			MIDServiceWrapper.restart();
		}
	}
}
