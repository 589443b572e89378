/*
 * One route of the agent host: a network and the router (gateway) it is reached through.
 */
package com.draritra.core_automation_common.util;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPNetworkV4;

public class RoutingEntry {
	private final IPAddressV4 fRouter;
	private final IPNetworkV4 fNetwork;

	public RoutingEntry(IPAddressV4 router, IPNetworkV4 network) {
		fRouter = router;
		fNetwork = network;
	}

	public IPAddressV4 getRouter() {
		return fRouter;
	}

	public IPNetworkV4 getNetwork() {
		return fNetwork;
	}
}
