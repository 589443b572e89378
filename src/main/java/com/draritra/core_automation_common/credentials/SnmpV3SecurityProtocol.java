/*
 * SNMPv3 authentication and privacy protocols as credentials name them.
 */
package com.draritra.core_automation_common.credentials;

public class SnmpV3SecurityProtocol {
	public enum AuthProtocol {
		MD5, SHA;

		/** @return the protocol named by s (case, '-' and '_' ignored), or null */
		public static AuthProtocol parse(String s) {
			return find(values(), s);
		}
	}

	/** AES_192_EXT/AES_256_EXT and the _EXTENDED forms use the 3DES key extension. */
	public enum PrivProtocol {
		DES, TRIPLE_DES, AES_128, AES_192, AES_192_EXT, AES_192_EXTENDED, AES_256, AES_256_EXT, AES_256_EXTENDED;

		/** @return the protocol named by s (case, '-' and '_' ignored; "3DES" is TRIPLE_DES), or null */
		public static PrivProtocol parse(String s) {
			return s != null && "3DES".equalsIgnoreCase(s.trim()) ? TRIPLE_DES : find(values(), s);
		}
	}

	private static <E extends Enum<E>> E find(E[] values, String s) {
		if (s == null)
			return null;
		String key = s.replaceAll("[-_\\s]", "").toUpperCase();
		for (E e : values)
			if (e.name().replace("_", "").equals(key))
				return e;
		return null;
	}
}
