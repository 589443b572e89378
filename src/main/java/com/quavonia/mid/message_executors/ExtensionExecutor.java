/*
 * Handles MID extension command messages (topic MIDExtension...): routes each to the extension
 * container and reports the outcome as ExtensionMessageProcessedEvent or ExtensionMessageErrorEvent.
 */
package com.quavonia.mid.message_executors;

import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.events.ExtensionMessageErrorEvent;
import com.quavonia.mid.events.ExtensionMessageProcessedEvent;
import com.quavonia.mid.extension.container.ExtensionContainer;
import com.quavonia.mid.extension.container.ExtensionMessageRouter;
import com.quavonia.mid.services.Events;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class ExtensionExecutor extends AMessageExecutor {

	private static final Logger fLogger = LoggerFactory.getLogger(ExtensionExecutor.class);
	private static final String TOPIC_PREFIX = "MIDExtension";

	public ExtensionExecutor(IECCQueueMonitor monitor) {
		super(monitor);
	}

	public boolean canExecute(ECCMessage message) {
		String topic = message.getTopic();
		return topic != null && topic.startsWith(TOPIC_PREFIX);
	}

	public void execute(ECCMessage message) {
		try {
			ExtensionContainer container = MIDServer.getSingleton(ExtensionContainer.class);
			if (container == null)
				throw new IllegalStateException("The extension container is not available");
			new ExtensionMessageRouter(container).routeMessage(message);
			Events.fire(new ExtensionMessageProcessedEvent(message.getSysID()));
		} catch (Exception e) {
			fLogger.error("Extension command failed for message " + message.getSysID(), e);
			String error = e.getMessage() == null ? e.toString() : e.getMessage();
			Events.fire(new ExtensionMessageErrorEvent(message.getSysID(), error));
		}
	}
}
