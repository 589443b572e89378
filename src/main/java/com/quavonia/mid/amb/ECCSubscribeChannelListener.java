/*
 * Listens on this MID Server's ECC channel of the instance's push (AMB) client: a message there
 * means new output is queued, so the ECC queue poll is brought forward (interactive work at the
 * interactive poll time, everything else at the standard one).
 */
package com.quavonia.mid.amb;

import com.draritra.glide.amb.AMBClient;
import com.draritra.glide.amb.IAMBChannelListener;
import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.util.MIDPollFrequencyProvider;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;

public class ECCSubscribeChannelListener implements IAMBChannelListener {

	private static final Logger fLogger = LoggerFactory.getLogger(ECCSubscribeChannelListener.class);
	private final AMBClient fClient;

	public ECCSubscribeChannelListener(AMBClient client) {
		fClient = client;
	}

	/** Called by the client for each message on the channel; "priority" may carry the ECC priority rank or name. */
	@Override
	public void onMessage(Map<String, Object> message) {
		MIDPollFrequencyProvider poll = MIDServer.getSingleton(MIDPollFrequencyProvider.class);
		if (poll == null)
			return;
		Object p = message == null ? null : message.get("priority");
		String priority = p == null ? "" : String.valueOf(p).trim();
		boolean interactive = "0".equals(priority) || "interactive".equalsIgnoreCase(priority);
		fLogger.debug("ECC channel message (priority " + priority + "), polling sooner");
		poll.updateFrequency(interactive ? ECCPriority.INTERACTIVE : ECCPriority.STANDARD);
	}
}
