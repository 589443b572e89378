/*
 * Collects per-message state changes from the event bus and reports them in batches as one
 * queue.processing record on the ECC input queue. Each event handler records or updates a
 * ResponseElement keyed by sys_id in a shared set, holding the object lock. send() drains that set
 * in one step and builds an XML payload listing every sys_id with its state and optional reason.
 * It then inserts the payload as a new message. If the insert yields no sys_id, the drained
 * elements go back into the set so the next send() tries them again.
 */
package com.quavonia.monitor;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.ExtensionMessageErrorEvent;
import com.quavonia.mid.events.ExtensionMessageProcessedEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MessageCanceledEvent;
import com.quavonia.mid.events.MessageDispatchedEvent;
import com.quavonia.mid.events.MessageNotDispatchableEvent;
import com.quavonia.mid.events.MessageProcessedEvent;
import com.quavonia.mid.events.MessageProcessingCompletedEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Work together with the ECCQueueMonitor and Events to create a queue.processing message in input.
 *
 * 1. Events sends notifications when a payload is dispatched via MessageDispatchedEvent,
 * not dispatchable via MessageNotDispatchableEvent, cancelled via MessageCanceledEvent,
 * and processed via MessageProcessingCompletedEvent, MessageProcessedEvent,
 * ExtensionMessageProcessedEvent or ExtensionMessageErrorEvent.
 * 2. When the monitor's probe() is run, this QueueProcessingSender is asked to send() a
 * queue.processing message.
 *
 */
public class QueueProcessingSender implements IECC, IMIDConstants, IMIDServerEventListener {

	private static final Logger fLogger = LoggerFactory
			.getLogger(QueueProcessingSender.class);

	/**
	 * Attribute name put on a sys_id element only when that element has a reason.
	 */
	private static final String REASON = "reason";

	/**
	 * Pending ResponseElements not yet sent. Equality uses sys_id only, so the set holds at most
	 * one element per message, and adding a second element for a sys_id already present is
	 * ignored.
	 */
	private Set fResponseElements;
	private ECCQueueMonitor fMonitor;

	public QueueProcessingSender(ECCQueueMonitor monitor) {
		fMonitor = monitor;
		fResponseElements = new HashSet();
		// fResponseElements is assigned before registering, because events can be delivered as
		// soon as this listener is published.
		Events.registerListener(this);
	}

	/**
	 * Routes each event to the matching synchronized handler; events of any other type are
	 * ignored.
	 */
	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof MessageDispatchedEvent) {
			handleMsgDispatched((MessageDispatchedEvent) event);
		} else if (event instanceof MessageNotDispatchableEvent) {
			handleMsgNotDispatched((MessageNotDispatchableEvent) event);
		} else if (event instanceof MessageCanceledEvent) {
			handleMsgCanceled((MessageCanceledEvent) event);
		} else if (event instanceof MessageProcessingCompletedEvent) {
			handleMsgProcessingCompleted((MessageProcessingCompletedEvent) event);
		} else if (event instanceof MessageProcessedEvent) {
			handleMsgProcessed((MessageProcessedEvent) event);
		} else if (event instanceof ExtensionMessageProcessedEvent) {
			handleExtMsgProcessed((ExtensionMessageProcessedEvent) event);
		} else if (event instanceof ExtensionMessageErrorEvent) {
			handleExtMsgError((ExtensionMessageErrorEvent) event);
		}
	}

	private synchronized void handleMsgDispatched(MessageDispatchedEvent event) {
		ECCMessage msg = event.getMessage();
		ResponseElement re = new ResponseElement();
		re.sys_id = msg.getSysID();
		// The message has entered the processing state
		re.state = "processing";
		// If an element for this sys_id is already pending, this add does nothing and the earlier
		// element keeps its state.
		fResponseElements.add(re);
	}

	private synchronized void handleMsgNotDispatched(MessageNotDispatchableEvent event) {
		ECCMessage msg = event.getMessage();
		String reason = event.getReason();

		ResponseElement re = new ResponseElement();
		re.sys_id = msg.getSysID();
		// error completes the processing of the message
		re.state = "error";
		re.reason = reason;
		fResponseElements.add(re);
	}

	private synchronized void handleMsgCanceled(MessageCanceledEvent event) {
		// Replaces any earlier element for the same sys_id,
		// since elements are compared by sys_id
		ResponseElement re = new ResponseElement();
		re.sys_id = event.getSysID();
		re.reason = "Discovery canceled";
		// canceled completes the processing of the message
		re.state = "processed";
		fResponseElements.remove(re);
		fResponseElements.add(re);
	}

	private synchronized void handleMsgProcessingCompleted(MessageProcessingCompletedEvent event) {
		// Only messages already recorded are updated; a completion for an unknown sys_id is
		// dropped, whereas the extension handlers create a new element.
		ResponseElement responseElement = getResponseElement(event.getSysID());
		if (responseElement == null) {
			return;  // We don't know about this eccq
		}
		if (responseElement.state != "processed") {
			responseElement.state = "processed";
		}
	}

	private synchronized void handleMsgProcessed(MessageProcessedEvent event) {
		ResponseElement responseElement = getResponseElement(event.getSysID());
		if (responseElement == null) {
			return;  // We don't know about this eccq
		}
		if (responseElement.state != "processed") {
			responseElement.state = "processed";
		}
	}

	private synchronized void handleExtMsgProcessed(ExtensionMessageProcessedEvent event) {
		ResponseElement responseElement = getResponseElement(event.getSysID());
		// Extension messages need no earlier dispatch record: a missing element is created here
		// rather than ignored.
		if (responseElement == null) {
			responseElement = new ResponseElement();
			responseElement.sys_id = event.getSysID();
			fResponseElements.add(responseElement);
		}
		// The message has reached its end state
		responseElement.state = "processed";
	}

	private synchronized void handleExtMsgError(ExtensionMessageErrorEvent event) {
		ResponseElement responseElement = getResponseElement(event.getSysID());
		if (responseElement == null) {
			responseElement = new ResponseElement();
			responseElement.sys_id = event.getSysID();
			fResponseElements.add(responseElement);
		}
		// The message has reached its end state
		responseElement.state = "error";
		// The reason is overwritten with the error text; if that text is nil, send() leaves the
		// reason attribute off.
		responseElement.reason = event.getErrorMessage();
	}

	/**
	 * Returns true when nothing was pending or the insert produced a sys_id. Returns false after
	 * putting the batch back for a later attempt.
	 */
	public boolean send() {
		// Draining under the lock means events that arrive during the insert land in the emptied
		// set, so they are kept for the next call and not sent twice.
		List reList = getResponseElementList();

		if (reList.size() == 0) {
			return true;
		}

		Document doc = XMLUtil.newDocument("queue.processing");
		Element root = doc.getDocumentElement();

		// For example, three pending elements give output_message_count="3" and three sys_id
		// children.
		root.setAttribute("output_message_count", "" + reList.size());

		ArrayList msgIDs = new ArrayList();
		for (int i = 0; i < reList.size(); i++) {
			ResponseElement re = (ResponseElement) reList.get(i);

			Element id = XMLUtil.createTextElement(doc, "sys_id", re.sys_id);
			id.setAttribute("state", re.state);
			if (StringUtil.notNil(re.reason)) {
				id.setAttribute(REASON, re.reason);
			}
			root.appendChild(id);
			msgIDs.add(re.sys_id);
		}

		ECCMessage resp = new ECCMessage(Instances.get().getFactory());
		resp.setState("ready");
		resp.setQueue("input");
		resp.setAgent(fMonitor.getMIDName());
		resp.setTopic("queue.processing");
		resp.setPayload(doc);
		// insert() returns the new record's sys_id; a nil value is treated as failure.
		String sys_id = resp.insert();

		boolean success = StringUtil.notNil(sys_id);

		if (success) {
			// If we saved it to the db, then we do not care about holding onto them in memory anymore.
			return true;
		} else {
			// addAll keeps any element added for the same sys_id since the drain, so a newer state
			// wins over the restored one.
			replaceResponses(reList);
			fLogger.error("Unable to send queue.processing results to instance, for messages " + StringUtil.join(msgIDs));
			return false;
		}
	}

	/**
	 * Copies then clears in one synchronized step, giving send() sole ownership of the returned
	 * list.
	 */
	private synchronized List getResponseElementList() {
		ArrayList reList = new ArrayList(fResponseElements);
		fResponseElements.clear();
		return reList;
	}

	/**
	 * Linear scan comparing sys_id. It returns the live element so callers can change its state in
	 * place, and eccqId must be non-null. Callers already hold the lock, which is reentrant.
	 */
	private synchronized ResponseElement getResponseElement(String eccqId) {
		Iterator responseElementsIt = fResponseElements.iterator();
		while (responseElementsIt.hasNext()) {
			ResponseElement responseElement = (ResponseElement) responseElementsIt.next();
			if (eccqId.equals(responseElement.sys_id)) {
				return responseElement;
			}
		}
		return null;
	}

	private synchronized void replaceResponses(List responses) {
		fResponseElements.addAll(responses);
	}

	public boolean haveResponses() {
		return fResponseElements.size() > 0;
	}

	// Notice that hashCode and equals are only based on the sys_id value
	private static class ResponseElement {
		/**
		 * sys_id is the only identity; state and reason can change while the element sits in the
		 * set without changing its hash.
		 */
		private String sys_id;
		private String state;
		private String reason;

		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// With one field the hash works out to 31 + sys_id.hashCode(), or 31 for a null
			// sys_id.
			result = PRIME * result + ((sys_id == null) ? 0 : sys_id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResponseElement other = (ResponseElement) obj;
			if (sys_id == null) {
				if (other.sys_id != null) {
					return false;
				}
			} else if (!sys_id.equals(other.sys_id)) {
				return false;
			}
			return true;
		}
	}
}
