/*
 * Named sequence counters: next(name) gives the following value of that sequence as
 * fixed-width digits (process start time, then the count), so values sort in issue order.
 */
package com.glide.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Counter {
	private static final long START = System.currentTimeMillis();
	private static final ConcurrentMap<String, AtomicLong> fCounters = new ConcurrentHashMap<String, AtomicLong>();

	private Counter() {
	}

	public static String next(String name) {
		AtomicLong c = fCounters.get(name);
		if (c == null) {
			fCounters.putIfAbsent(name, new AtomicLong());
			c = fCounters.get(name);
		}
		return String.format("%d%012d", START, c.incrementAndGet());
	}
}
