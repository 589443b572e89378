/*
 * Asks the MIB loader to reload the MIB files. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class ReloadMIBsEvent extends AMIDServerEvent {
}
