/*
 * Pipeline command that tests a credential against a target: the target is the "target"
 * parameter (else "source"), the credential the JSON in "credential_data".
 */
package com.draritra.core_automation_common.pipeline.command;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.core_automation_common.pipeline.ACommand;
import com.draritra.core_automation_common.pipeline.INeedCredentials;

public abstract class TestCredentialCommand extends ACommand implements INeedCredentials {
	protected ICredentialsProvider fCredentialsProvider;

	public void setCredentialsProvider(ICredentialsProvider credentialsProvider) {
		fCredentialsProvider = credentialsProvider;
	}

	protected String getTarget() {
		String target = fParameters.get("target");
		return target == null || target.isEmpty() ? fParameters.get("source") : target;
	}

	protected String getCredentialData() {
		return fParameters.get("credential_data");
	}
}
