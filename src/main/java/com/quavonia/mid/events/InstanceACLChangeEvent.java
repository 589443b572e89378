/*
 * Tells listeners that the instance table ACLs changed, so cached ACLs are dropped. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class InstanceACLChangeEvent extends AMIDServerEvent {
}
