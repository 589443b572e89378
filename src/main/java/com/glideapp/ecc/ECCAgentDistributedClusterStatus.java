/*
 * The state of the agent's node in a distributed cluster, as recorded on the instance.
 */
package com.glideapp.ecc;

public enum ECCAgentDistributedClusterStatus {
	STARTED, STOPPED, ERROR
}
