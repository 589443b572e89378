/*
 * Remembers the agent correlators of canceled sessions (CancelCorrelatedSessionEvent) and answers
 * CheckSessionCanceledEvent for them, reporting each dropped message as a MessageCanceledEvent.
 * The most recent MAX_SESSIONS correlators are kept.
 */
package com.quavonia.monitor;

import com.glide.util.StringUtil;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CancelCorrelatedSessionEvent;
import com.quavonia.mid.events.CheckSessionCanceledEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MessageCanceledEvent;
import com.quavonia.mid.services.Events;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class CancelCorrelatedSession implements IMIDServerEventListener {

	private static final Logger fLogger = LoggerFactory.getLogger(CancelCorrelatedSession.class);
	private static final int MAX_SESSIONS = 1000;

	private final Map<String, Long> fCanceled = new LinkedHashMap<String, Long>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			return size() > MAX_SESSIONS;
		}
	};

	public CancelCorrelatedSession() {
		Events.registerListener(this);
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof CancelCorrelatedSessionEvent) {
			String correlator = ((CancelCorrelatedSessionEvent) event).getCorrelator();
			if (StringUtil.nil(correlator))
				return;
			synchronized (fCanceled) {
				fCanceled.put(correlator, System.currentTimeMillis());
			}
			fLogger.info("Canceled session " + correlator);
		} else if (event instanceof CheckSessionCanceledEvent) {
			CheckSessionCanceledEvent check = (CheckSessionCanceledEvent) event;
			if (StringUtil.nil(check.getCorrelator()))
				return;
			boolean canceled;
			synchronized (fCanceled) {
				canceled = fCanceled.containsKey(check.getCorrelator());
			}
			if (canceled) {
				check.setCanceled(true);
				Events.fire(new MessageCanceledEvent(check.getSysID()));
			}
		}
	}
}
