/*
 * A service-registry query (e.g. SLP service types) attached to a port-probe service
 * specification.
 */
package com.quavonia.mid.probe.shazzam;

public interface IServiceRegistryQuery {
}
