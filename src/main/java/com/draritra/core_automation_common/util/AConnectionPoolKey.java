/*
 * Base of connection pool keys built from probe parameters: the target ("source"), the credential
 * the target has affinity with ("credential_id") and the credential tag ("credential_tag").
 * Keys with the same parameters are equal.
 */
package com.draritra.core_automation_common.util;

import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.commons.ConfigParameters;

import java.util.HashMap;
import java.util.Map;

public abstract class AConnectionPoolKey {
	private final Map<String, String> fParameters;

	protected AConnectionPoolKey(ConfigParameters configParameters) throws AutomationComponentException {
		if (configParameters == null)
			throw new InvalidComponentParameterException("No parameters given for the connection");
		fParameters = new HashMap<String, String>(configParameters);
	}

	public String getTarget() {
		return fParameters.get("source");
	}

	public String getCredentialId() {
		return fParameters.get("credential_id");
	}

	public String getCredentialTag() {
		return fParameters.get("credential_tag");
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && fParameters.equals(((AConnectionPoolKey) o).fParameters);
	}

	@Override
	public int hashCode() {
		return fParameters.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + getTarget();
	}
}
