/*
 * The IP addresses of this MID Server's host (all interfaces, loopback included), read once, so
 * callers can tell whether a target address is the MID host itself.
 */
package com.quavonia.mid.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MidIPs {

	private static MidIPs INSTANCE;
	private final Set<String> fIPs = new HashSet<String>();

	private MidIPs() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					String ip = addr.getHostAddress();
					int zone = ip.indexOf('%');
					fIPs.add(zone > 0 ? ip.substring(0, zone) : ip);
				}
		} catch (SocketException e) {
			// no interface list: only an explicit match of nothing
		}
	}

	public static synchronized MidIPs get() {
		if (INSTANCE == null)
			INSTANCE = new MidIPs();
		return INSTANCE;
	}

	public boolean contains(String ip) {
		return ip != null && fIPs.contains(ip.trim());
	}
}
