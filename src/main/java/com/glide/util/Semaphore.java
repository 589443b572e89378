/*
 * A counting semaphore with a fixed number of permits: get() blocks until one is free, release()
 * returns it. Waits are logged unless the semaphore is quiet.
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class Semaphore {
	private static final Logger fLogger = LoggerFactory.getLogger(Semaphore.class);

	private final java.util.concurrent.Semaphore fPermits;
	private boolean fQuiet;

	public Semaphore(int permits) {
		fPermits = new java.util.concurrent.Semaphore(Math.max(permits, 1), true);
	}

	public void setQuiet(boolean quiet) {
		fQuiet = quiet;
	}

	/** Takes a permit, waiting as long as needed; who (may be null) names the taker in the log. */
	public void get(String who) {
		if (!fQuiet)
			fLogger.debug("Waiting for semaphore%s", who == null ? "" : " (" + who + ")");
		fPermits.acquireUninterruptibly();
	}

	public void release() {
		fPermits.release();
	}
}
