/*
 * A cluster definition read from the instance: id, name, first port, number of ports and the IP
 * addresses of its member MID Servers.
 */
package com.quavonia.mid.cluster.ignite;

import java.util.List;

public class Cluster {

	private final String fId;
	private final String fName;
	private final int fPort;
	private final int fPortCount;
	private final List<String> fMemberIPs;

	public Cluster(String id, String name, int port, int portCount, List<String> memberIPs) {
		fId = id;
		fName = name;
		fPort = port;
		fPortCount = portCount;
		fMemberIPs = memberIPs;
	}

	public String getId() {
		return fId;
	}

	public String getName() {
		return fName;
	}

	public int getPort() {
		return fPort;
	}

	public int getPortCount() {
		return fPortCount;
	}

	public List<String> getMemberIPs() {
		return fMemberIPs;
	}
}
