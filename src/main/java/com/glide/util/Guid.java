/*
 * Generates 32-character lower-case hex identifiers (the form of record sys_ids and message
 * correlators); the secure variant draws from SecureRandom.
 */
package com.glide.util;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class Guid {
	private static final SecureRandom SECURE = new SecureRandom();

	private Guid() {
	}

	/** A new unique id; the object it is made for only seeds the randomness further. */
	public static String generate(Object forObject) {
		long mix = System.identityHashCode(forObject) ^ System.nanoTime();
		UUID u = UUID.randomUUID();
		return hex(u.getMostSignificantBits() ^ mix, u.getLeastSignificantBits());
	}

	public static String generateRand() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return hex(r.nextLong(), r.nextLong());
	}

	public static String generateSecureRand() {
		return hex(SECURE.nextLong(), SECURE.nextLong());
	}

	private static String hex(long hi, long lo) {
		return String.format("%016x%016x", hi, lo);
	}
}
