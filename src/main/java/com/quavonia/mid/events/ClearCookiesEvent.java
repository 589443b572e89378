/*
 * Asks the instance connections to drop their HTTP cookies. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class ClearCookiesEvent extends AMIDServerEvent {
}
