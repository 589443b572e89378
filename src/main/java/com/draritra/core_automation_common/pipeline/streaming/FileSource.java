/*
 * Pipeline data source that reads a local file (parameter "path").
 */
package com.draritra.core_automation_common.pipeline.streaming;

import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.core_automation_common.pipeline.AComponent;

import java.io.InputStream;

public abstract class FileSource extends AComponent {

	public abstract InputStream getDataStream()
			throws AutomationAuthenticationException, AutomationIOException, AutomationComponentException;

	protected String getFilePath() {
		return fParameters.get("path");
	}
}
