/*
 * Asks the status monitor to gather and send its status now. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class SendStatusEvent extends AMIDServerEvent {
}
