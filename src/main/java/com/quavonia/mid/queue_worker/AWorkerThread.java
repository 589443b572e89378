/*
 * Base of the queue workers: a Runnable whose run() is the worker's whole job (runWorker), so a
 * worker can go to a thread pool or its own thread.
 */
package com.quavonia.mid.queue_worker;

public abstract class AWorkerThread implements Runnable {

	public abstract void runWorker();

	public void run() {
		runWorker();
	}

	/** Runs the worker on a new daemon thread named after its class. */
	public void start() {
		Thread t = new Thread(this, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}
}
