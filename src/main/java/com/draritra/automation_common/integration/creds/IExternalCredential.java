/*
 * An external credential store client: configured once, then asked to resolve the secret fields
 * of a credential.
 */
package com.draritra.automation_common.integration.creds;

import java.util.Map;

public interface IExternalCredential {
	String getVersion();

	void config(Map configMap);

	Map resolve(Map args);
}
