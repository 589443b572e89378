/*
 * Holds the automation encryption keys the instance hands this MID Server (MID info call
 * GetAutomationEncryptionKeys), fetched once validated and again on an
 * AutomationEncryptionKeysReloadEvent.
 */
package com.quavonia.mid.services;

import com.glide.util.StringUtil;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.AutomationEncryptionKeysReloadEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.security.MIDValidityChecker;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.w3c.dom.Document;

public class AutomationEncryptionKeys implements IMIDServerEventListener {

	private static final Logger fLogger = LoggerFactory.getLogger(AutomationEncryptionKeys.class);
	private static AutomationEncryptionKeys INSTANCE;

	private volatile Document fKeys;

	private AutomationEncryptionKeys() {
		Events.registerListener(this);
		load();
	}

	public static synchronized AutomationEncryptionKeys get() {
		if (INSTANCE == null)
			INSTANCE = new AutomationEncryptionKeys();
		return INSTANCE;
	}

	public static synchronized void kill() {
		if (INSTANCE != null)
			Events.unregisterListener(INSTANCE);
		INSTANCE = null;
	}

	/** The keys document as the instance sent it, or null when none could be fetched. */
	public Document getKeys() {
		return fKeys;
	}

	private void load() {
		String agentId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
		if (StringUtil.nil(agentId) || !MIDValidityChecker.get().checkIsValid(agentId)) {
			fLogger.info("MID server is not yet validated. Skipped loading automation encryption keys");
			return;
		}
		Document keys = new MIDServerInfoRemote().getAutomationEncryptionKeys(agentId);
		if (keys == null)
			fLogger.warn("Could not load automation encryption keys");
		else
			fKeys = keys;
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof AutomationEncryptionKeysReloadEvent)
			load();
	}
}
