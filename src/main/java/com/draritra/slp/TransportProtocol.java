/*
 * How SLP messages travel to the agent.
 */
package com.draritra.slp;

public enum TransportProtocol {
    TCP, UDP
}
