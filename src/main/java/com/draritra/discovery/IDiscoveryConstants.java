/*
 * Constants shared by the discovery probes and the agent classes that serve them.
 */
package com.draritra.discovery;

public interface IDiscoveryConstants {
}
