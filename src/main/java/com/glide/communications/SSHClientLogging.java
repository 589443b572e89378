/*
 * SSHClient whose debug and SSH protocol lines, connection failures and command failures go to
 * the program log.
 */
package com.glide.communications;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class SSHClientLogging extends SSHClient {
	private static final Logger fLogger = LoggerFactory.getLogger(SSHClientLogging.class);

	@Override
	protected void logDebug(String message) {
		fLogger.info(message);
	}

	@Override
	public boolean tryConnect() {
		boolean ok = super.tryConnect();
		if (!ok)
			fLogger.warn(getErrorStr());
		return ok;
	}

	@Override
	public String executeCommand(String command) {
		String result = super.executeCommand(command);
		if (result == null)
			fLogger.warn(getErrorStr());
		return result;
	}
}
