/*
 * A task submitted to a SafeThreadPoolExecutor together with the id of the executor view it came
 * through, so the pool can tell that view's notifiers when it starts and ends.
 */
package com.quavonia.mid.util;

public class WrappedRunnable implements Runnable {

	private final Runnable fRunnable;
	private final Long fId;

	public WrappedRunnable(Runnable runnable, Long id) {
		fRunnable = runnable;
		fId = id;
	}

	public Runnable getWrappedRunnable() {
		return fRunnable;
	}

	public Long getId() {
		return fId;
	}

	public void run() {
		fRunnable.run();
	}
}
