/*
 * Asks a service registry (e.g. an SLP directory agent) which of the given services are
 * registered for the given addresses.
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.Service;
import com.quavonia.mid.probe.shazzam.Services;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPCollection;

import java.util.Map;

public interface IServiceRegistryQuerier {
    Map<IPAddressV4, Map<Service, Map<String, String>>> getRegisteredInfo(IPCollection ipCollection, Services services);

    boolean valid();

    void close();
}
