/*
 * Fired when this MID Server's cluster node has started and joined its cluster.
 */
package com.quavonia.mid.cluster.event;

import com.quavonia.mid.events.AMIDServerEvent;

public class IgniteNodeStartedEvent extends AMIDServerEvent {
}
