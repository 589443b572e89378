/*
 * Runs one probe of a MultiProbe on the calling thread: builds the worker from the message, marks
 * it a sub-probe that sends no response of its own, runs it and returns it so its payload can be
 * copied into the MultiProbe result.
 */
package com.quavonia.mid.message_executors;

import com.glideapp.ecc.ECCMessage;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.commons.eccprobe.IECCWorker;

import java.util.concurrent.Callable;

public class SubProbeTask extends AWorkerCreator implements Callable<IECCWorker> {

	private final IECCQueueMonitor fMonitor;
	private final ECCMessage fMessage;

	public SubProbeTask(IECCQueueMonitor monitor, ECCMessage message) {
		fMonitor = monitor;
		fMessage = message;
	}

	public IECCWorker call() throws Exception {
		IECCWorker worker = createWorker(fMessage);
		if (worker == null)
			throw new IllegalArgumentException("No probe class for topic " + fMessage.getTopic());
		if (!worker.isValid())
			throw new IllegalArgumentException(worker.getErrorMessage());
		worker.setMonitor(fMonitor);
		worker.setSubProbe(true);
		worker.cancelResponse();
		worker.runWorker();
		return worker;
	}
}
