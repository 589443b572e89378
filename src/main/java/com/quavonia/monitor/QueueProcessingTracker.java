/*
 * Tracks how many dispatched probe messages are still in progress versus finished and queued, and
 * answers status and already-processed queries. fSysIDs maps sys_id to a Boolean. A non-extension
 * dispatch adds an entry as false, a MessageProcessedEvent flips it to true, and sender-queue
 * startup adds true entries for files already queued. Completion, cancellation or cache-file
 * deletion removes the entry. All map access is synchronized on the tracker, and shutdown empties
 * the map.
 */
package com.quavonia.monitor;

import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CacheFileDeletedEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.events.MessageCanceledEvent;
import com.quavonia.mid.events.MessageDispatchedEvent;
import com.quavonia.mid.events.MessageProcessedEvent;
import com.quavonia.mid.events.MessageProcessingCompletedEvent;
import com.quavonia.mid.events.RequestCheckIfProcessedEvent;
import com.quavonia.mid.events.SenderQueueStartupEvent;
import com.quavonia.mid.events.StatusGatheringEvent;
import com.quavonia.mid.services.Events;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 *
 * This will register for MIDServerEvents that identify that the Sensors have finished
 * creating and enqueueing the ECCQueue entries.  It takes this information and uses
 * it to report and give status of that.
 *
 */
public class QueueProcessingTracker implements IMIDServerEventListener {

	private static final Logger fLogger = LoggerFactory.getLogger(QueueProcessingTracker.class);

	/**
	 * Only messageDispatched checks this cap; entries added at sender-queue startup do not.
	 */
	private static final int MAX_SIZE = 2000; /* Maximum entries to allow */
	private static final String WORKLOAD_GROUP = "workload";
	private static final String PROCESSING_STATUS = "probes.being.processed";
	private static final String PROCESSED_STATUS = "probes.completed.and.enqueued";

	// Contains an entry for all of the sysids.  The value is a boolean.  If false, then
	// the event has been dispatched, but not yet completed.
	private Map fSysIDs;

	public QueueProcessingTracker() {
		fSysIDs = new HashMap();
		Events.registerListener(this);
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof MessageDispatchedEvent) {
			MessageDispatchedEvent mde = (MessageDispatchedEvent) event;
			ECCMessage msg = mde.getMessage();
			String topic = msg.getTopic();
			// Topics starting with MIDExtension are never tracked, so they never appear in the
			// status counts.
			if (topic.startsWith("MIDExtension")) {
				return; /* Not Interesting -- MID Extensions */
			}
			messageDispatched(msg.getSysID());
		} else if (event instanceof MessageProcessingCompletedEvent) {
			MessageProcessingCompletedEvent mrde = (MessageProcessingCompletedEvent) event;
			messageProcessed(mrde.getSysID());
		} else if (event instanceof StatusGatheringEvent) {
			StatusGatheringEvent statusGather = (StatusGatheringEvent) event;
			statusGatherer(statusGather);
		} else if (event instanceof MessageCanceledEvent) {
			MessageCanceledEvent msgCncl = (MessageCanceledEvent) event;
			messageProcessed(msgCncl.getSysID());
		} else if (event instanceof RequestCheckIfProcessedEvent) {
			RequestCheckIfProcessedEvent msgChk = (RequestCheckIfProcessedEvent) event;
			messageCheckIfProcessed(msgChk);
		} else if (event instanceof MessageProcessedEvent) {
			MessageProcessedEvent msgProcessed = (MessageProcessedEvent) event;
			messageIsProcessed(msgProcessed.getSysID());
		} else if (event instanceof SenderQueueStartupEvent) {
			SenderQueueStartupEvent msgSenderStart = (SenderQueueStartupEvent) event;
			messageSenderStart(msgSenderStart.getFiles());
		} else if (event instanceof CacheFileDeletedEvent) {
			/* The Cache File has been reaped, so delete the record */
			CacheFileDeletedEvent cacheDeleted = (CacheFileDeletedEvent) event;
			cacheFileDeleted(cacheDeleted.getResponseTo());
		} else if (event instanceof MIDServerShutdownEvent) {
			/* Clear the map */
			shutdown();
		}
	}

	public synchronized void messageDispatched(String sys_id) {
		// Once the map holds 2000 entries, new dispatches go untracked, though existing entries
		// still update. Below the cap, dispatching a tracked sys_id again resets its value to
		// false.
		if (fSysIDs.size() >= MAX_SIZE) {
			return; /* don't go beyond the max size */
		}
		fSysIDs.put(sys_id, new Boolean(false));
		debug("Added processing (" + fSysIDs.size() + "): " + sys_id);

	}

	public synchronized void messageProcessed(String sys_id) {
		Object obj;

		// remove returns the old Boolean, or null when the sys_id was not tracked, so only real
		// removals are logged.
		obj = fSysIDs.remove(sys_id);
		if (obj != null) {
			debug("Removed processing (" + fSysIDs.size() + "): " + sys_id);
		}
	}

	public synchronized void messageCheckIfProcessed(RequestCheckIfProcessedEvent event) {
		// Any tracked entry answers true, whether its value is false or true; the answer is
		// written back into the event for whoever raised it.
		boolean isProcessed = fSysIDs.containsKey(event.getSysID());
		event.setAlreadyProcessed(isProcessed);
	}

	public synchronized void messageIsProcessed(String sys_id) {
		Object obj;
		Boolean processed;

		obj = fSysIDs.get(sys_id);
		processed = (Boolean) obj;
		/**
		 * Only care if it is in the list, and not processed.
		 */
		if (processed != null && !processed.booleanValue()) {
			// Untracked sys_ids are not added, so a processed event arriving after removal or
			// beyond the cap changes nothing.
			fSysIDs.put(sys_id, new Boolean(true));
		}
	}

	/* Marks the sender queue files that are already present as processed */
	public synchronized void messageSenderStart(List files) {
		Iterator it;
		ECCSenderQueueFile file;

		it = files.iterator();
		while (it.hasNext()) {
			file = (ECCSenderQueueFile) it.next();
			// Entries are keyed by the file's response-to id and go in as true, the same key that
			// cacheFileDeleted later removes.
			fSysIDs.put(file.getResponseTo(), new Boolean(true));
		}
	}

	public synchronized void statusGatherer(StatusGatheringEvent sge) {
		Iterator it;
		int total, processed;
		Boolean val;

		// For example, five entries of which two are true report 2 as completed and enqueued and 3
		// as being processed, in the workload group.
		total = fSysIDs.size();
		processed = 0;

		it = fSysIDs.values().iterator();
		while (it.hasNext()) {
			val = (Boolean) it.next();
			if (val.booleanValue()) {
				processed++;
			}
		}

		sge.setStatus(WORKLOAD_GROUP, PROCESSED_STATUS, new Integer(processed));
		sge.setStatus(WORKLOAD_GROUP, PROCESSING_STATUS, new Integer((total - processed)));
	}

	public synchronized void cacheFileDeleted(String responseTo) {
		fSysIDs.remove(responseTo);
	}

	public synchronized void shutdown() {
		fSysIDs.clear();
	}

	public void debug(String msg) {
		fLogger.debug(msg);
	}
}
