/*
 * Fired when the output spool holds more files than allowed. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class SenderQueueOverLimitEvent extends AMIDServerEvent {
}
