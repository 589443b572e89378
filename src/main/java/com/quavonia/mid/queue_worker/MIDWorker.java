/*
 * Lets a worker that is not an AWorker (e.g. a commons ECC probe) run in the MID worker pools: it
 * hands running, validity, parameters, monitor and result queuing to the wrapped worker.
 */
package com.quavonia.mid.queue_worker;

import com.draritra.commons.ConfigParameters;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.commons.eccprobe.IECCWorker;

public class MIDWorker extends AWorker {

	private final IECCWorker fWorker;

	public MIDWorker(IECCWorker worker) {
		fWorker = worker;
	}

	@Override
	public void runWorker() {
		fWorker.runWorker();
	}

	public void process() {
		fWorker.process();
	}

	@Override
	public void queue() {
		fWorker.queue();
	}

	@Override
	public boolean isValid() {
		return fWorker.isValid();
	}

	@Override
	public String getErrorMessage() {
		return fWorker.getErrorMessage();
	}

	@Override
	public void setMonitor(IECCQueueMonitor monitor) {
		super.setMonitor(monitor);
		fWorker.setMonitor(monitor);
	}

	@Override
	public String getParameter(String key) {
		return fWorker.getParameter(key);
	}

	@Override
	public ConfigParameters getParameters() {
		return fWorker.getParameters();
	}

	@Override
	public IECCWorker getWorker() {
		return fWorker;
	}
}
