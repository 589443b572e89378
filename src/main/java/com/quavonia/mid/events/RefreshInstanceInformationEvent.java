/*
 * Asks listeners to reload what they read from the instance. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class RefreshInstanceInformationEvent extends AMIDServerEvent {
}
