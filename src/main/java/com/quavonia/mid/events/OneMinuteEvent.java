/*
 * Fired once a minute by the log status monitor. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class OneMinuteEvent extends AMIDServerEvent {
}
