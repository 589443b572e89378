/*
 * Sends monitoring events (e.g. from SNMP traps) to the instance.
 */
package com.quavonia.mid.probe.event;

import com.draritra.commons.eventmgmt.Event;

public interface IEventSender {
    /** Returns false if the event could not be sent (or queued for sending). */
    boolean sendEvent(Event event);

    int getQueueSize();

    boolean isFullQueue();
}
