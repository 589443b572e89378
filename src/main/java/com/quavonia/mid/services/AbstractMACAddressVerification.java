/*
 * Checks that the device answering at an IP address is the one expected, by comparing the MAC
 * addresses a protocol-specific subclass finds for it with the expected one. When no MAC address
 * can be found for the source the check cannot be made and passes.
 */
package com.quavonia.mid.services;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;

public abstract class AbstractMACAddressVerification {
	protected static final Logger fLogger = LoggerFactory.getLogger(AbstractMACAddressVerification.class);

	/** @return the MAC addresses found for the source, in any notation; empty when none is known */
	protected abstract List<String> getMacAddresses(String source, String port, String osType);

	public boolean checkMacAddress(String source, String port, String osType, String expectedMac) {
		List<String> found = getMacAddresses(source, port, osType);
		if (found.isEmpty()) {
			fLogger.debug("No MAC address found for %s, not verified", source);
			return true;
		}
		String expected = normalize(expectedMac);
		for (String mac : found)
			if (normalize(mac).equals(expected))
				return true;
		return false;
	}

	/** Hex digits only, lower case: "00:1A:2b-..." and "001a.2b..." compare equal. */
	protected static String normalize(String mac) {
		return mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
	}
}
