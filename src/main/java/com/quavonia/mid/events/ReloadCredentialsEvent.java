/*
 * Asks credential holders to reload credentials from the instance. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class ReloadCredentialsEvent extends AMIDServerEvent {
}
