/*
 * Base of the executors the ECC queue monitor offers each queued message to: the first whose
 * canExecute accepts it runs execute (or delays it when shouldDelayMessage says so).
 */
package com.quavonia.mid.message_executors;

import com.glideapp.ecc.ECCMessage;
import com.draritra.commons.eccprobe.IECCQueueMonitor;

public abstract class AMessageExecutor extends AWorkerCreator {

	protected IECCQueueMonitor fMonitor;

	public AMessageExecutor(IECCQueueMonitor monitor) {
		fMonitor = monitor;
	}

	public abstract boolean canExecute(ECCMessage message);

	public abstract void execute(ECCMessage message);

	public boolean shouldDelayMessage(ECCMessage message) {
		return false;
	}
}
