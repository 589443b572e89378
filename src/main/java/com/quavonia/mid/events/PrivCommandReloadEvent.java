/*
 * Asks the privileged command provider to reload its command list. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class PrivCommandReloadEvent extends AMIDServerEvent {
}
