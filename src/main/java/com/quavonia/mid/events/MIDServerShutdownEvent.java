/*
 * Fired when the MID Server shuts down. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class MIDServerShutdownEvent extends AMIDServerEvent {
}
