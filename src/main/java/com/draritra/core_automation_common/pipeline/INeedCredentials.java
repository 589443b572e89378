/*
 * A pipeline component that authenticates and is given the credentials provider to use.
 */
package com.draritra.core_automation_common.pipeline;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public interface INeedCredentials {
	void setCredentialsProvider(ICredentialsProvider credentialsProvider);
}
