/*
 * Thread helpers: a sleep that keeps the interrupt flag instead of throwing.
 */
package com.glide.util;

public final class ThreadUtil {
	private ThreadUtil() {
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
