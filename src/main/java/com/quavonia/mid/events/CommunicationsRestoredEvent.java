/*
 * Fired when a query to the instance succeeds after a failure. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class CommunicationsRestoredEvent extends AMIDServerEvent {
}
