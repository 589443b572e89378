/*
 * Facts about this host and host names: its name, its addresses, and whether a name means this
 * host.
 */
package com.glide.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.draritra.commons.networks.IPAddressV4;

public class HostUtil {

	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String env = System.getenv("HOSTNAME");
			return env == null ? "localhost" : env;
		}
	}

	/** The first non-loopback IPv4 address of this host, else the local host's address. */
	public static String getIPAddress() {
		List<String> ips = getNonLoopbackIPs();
		if (!ips.isEmpty())
			return ips.get(0);
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** The IPv4 addresses of this host's interfaces that are up, without loopback ones. */
	public static List<String> getNonLoopbackIPs() {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						result.add(a.getHostAddress());
			}
		} catch (SocketException e) {
			Log.warn("Unable to list network interfaces: " + e.getMessage());
		}
		return result;
	}

	/** Whether the name or address means this host: a loopback name or one of its addresses. */
	public static boolean isLocalhost(String hostOrIP) {
		if (hostOrIP == null || hostOrIP.trim().isEmpty())
			return false;
		String h = hostOrIP.trim();
		if (h.equalsIgnoreCase("localhost") || h.equalsIgnoreCase(getHostname()) || getNonLoopbackIPs().contains(h))
			return true;
		try {
			return InetAddress.getByName(h).isLoopbackAddress();
		} catch (UnknownHostException | IllegalArgumentException e) {
			return false;
		}
	}

	/** Every IPv4 address of a host name or dotted address, in resolver order; empty when it does not resolve. */
	public static List<IPAddressV4> getAllByName(String hostOrIP) {
		List<IPAddressV4> result = new ArrayList<IPAddressV4>();
		try {
			for (InetAddress a : InetAddress.getAllByName(hostOrIP))
				if (a instanceof Inet4Address)
					result.add(new IPAddressV4(a));
		} catch (UnknownHostException e) {
			// no addresses
		}
		return result;
	}
}
