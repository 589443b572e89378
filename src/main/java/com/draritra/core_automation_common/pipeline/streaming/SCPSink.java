/*
 * Pipeline data sink that writes a remote file over SCP (parameters "path" and "file_size", the
 * byte count SCP needs before the data).
 */
package com.draritra.core_automation_common.pipeline.streaming;

import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.core_automation_common.pipeline.AComponent;

import java.io.OutputStream;

public abstract class SCPSink extends AComponent {

	protected abstract OutputStream getSinkStream()
			throws AutomationAuthenticationException, AutomationIOException, AutomationComponentException;

	protected int getFileSize() {
		return fParameters.getIntParameter("file_size", 0);
	}
}
