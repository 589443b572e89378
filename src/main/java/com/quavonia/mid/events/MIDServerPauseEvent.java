/*
 * Fired when the MID Server is paused. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class MIDServerPauseEvent extends AMIDServerEvent {
}
