package com.quavonia.mid.webserver.events;

import com.quavonia.mid.events.AMIDServerEvent;

/**
 * Marker event with no members; only its type carries meaning.
 */
public class WebServerShutdownEvent extends AMIDServerEvent {
}
