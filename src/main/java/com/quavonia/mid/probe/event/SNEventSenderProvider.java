/*
 * Gives extensions the MID's configured event sender (bulk or single), or a single-event sender
 * when the MID injector has none bound.
 */
package com.quavonia.mid.probe.event;

import com.quavonia.mid.MIDServer;

public class SNEventSenderProvider {

    public static IEventSender getEventSender() {
        IEventSender sender = MIDServer.getSingleton(IEventSender.class);
        return sender != null ? sender : new SNEventSender();
    }
}
