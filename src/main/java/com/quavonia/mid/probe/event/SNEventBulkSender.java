/*
 * Event sender that queues events and posts them from one background thread, so callers (trap
 * listeners) never wait on the instance. The queue is bounded; sendEvent answers false when it is
 * full and the event is dropped.
 */
package com.quavonia.mid.probe.event;

import com.draritra.commons.eventmgmt.Event;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SNEventBulkSender extends SNEventSender {
    private static final Logger fLogger = LoggerFactory.getLogger(SNEventBulkSender.class);
    private static final int MAX_QUEUE_SIZE = 10000;

    private final BlockingQueue<Event> fQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

    public SNEventBulkSender() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "SNEventBulkSender");
        t.setDaemon(true);
        t.start();
    }

    private void drain() {
        while (true) {
            try {
                Event event = fQueue.take();
                if (!super.sendEvent(event))
                    fLogger.warn("Dropped event after a failed send");
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                fLogger.error("Event sender thread error", e);
            }
        }
    }

    @Override
    public boolean sendEvent(Event event) {
        return fQueue.offer(event);
    }

    @Override
    public int getQueueSize() {
        return fQueue.size();
    }

    @Override
    public boolean isFullQueue() {
        return fQueue.remainingCapacity() == 0;
    }
}
