/*
 * Asks the auto upgrade monitor to check for an upgrade right away. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class UpgradeNowEvent extends AMIDServerEvent {
}
