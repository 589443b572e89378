/*
 * Lifecycle of this MID Server's cluster node.
 */
package com.quavonia.mid.cluster.ignite;

public enum ClusterState {
	STOPPED, STARTING, STARTED, ERROR
}
