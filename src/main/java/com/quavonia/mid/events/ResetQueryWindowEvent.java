/*
 * Asks the ECC queue monitor to move its query window back to the full look-back. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class ResetQueryWindowEvent extends AMIDServerEvent {
}
