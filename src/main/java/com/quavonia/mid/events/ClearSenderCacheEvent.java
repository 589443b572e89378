/*
 * Asks the sender cache to delete every spooled output file. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class ClearSenderCacheEvent extends AMIDServerEvent {
}
