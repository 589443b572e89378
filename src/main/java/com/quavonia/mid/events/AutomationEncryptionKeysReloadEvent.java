/*
 * Asks holders of the automation encryption keys to reload them. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class AutomationEncryptionKeysReloadEvent extends AMIDServerEvent {
}
