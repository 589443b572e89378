/*
 * MAC address check for Unix targets: the MAC address the MID host has resolved for the source IP
 * is read from the kernel ARP table (/proc/net/arp), falling back to the output of "arp -n".
 */
package com.quavonia.mid.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnixMACAddressVerification extends AbstractMACAddressVerification {
	private static final File ARP_TABLE = new File("/proc/net/arp");
	private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{1,2}[:-]){5}[0-9A-Fa-f]{1,2}");

	@Override
	protected List<String> getMacAddresses(String source, String port, String osType) {
		List<String> macs = new ArrayList<String>();
		try {
			BufferedReader r = ARP_TABLE.exists() ? new BufferedReader(new FileReader(ARP_TABLE))
					: new BufferedReader(new InputStreamReader(
							new ProcessBuilder("arp", "-n", source).redirectErrorStream(true).start().getInputStream()));
			try {
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					String[] cols = line.trim().split("[\\s()]+");
					if (cols.length == 0 || !java.util.Arrays.asList(cols).contains(source))
						continue;
					Matcher m = MAC.matcher(line);
					if (m.find() && !normalize(m.group()).matches("0+"))
						macs.add(m.group());
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			fLogger.warn("Cannot read the ARP table for " + source + ": " + e.getMessage());
		}
		return macs;
	}
}
