/*
 * Identifies a pooled JDBC connection from probe parameters: the target (source), the credential
 * it has affinity with and the JDBC settings (driver, URL, properties), all compared as one set of
 * parameters. makeUnique keeps the key from matching any other, for one-off connections.
 */
package com.quavonia.mid.connections.jdbc;

import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.commons.ConfigParameters;
import com.draritra.core_automation_common.util.AConnectionPoolKey;

import java.util.UUID;

public class JDBCConnectionFactoryKey extends AConnectionPoolKey {
	private final ConfigParameters fParameters;
	private String fUnique = "";

	public JDBCConnectionFactoryKey(ConfigParameters configParameters) throws AutomationComponentException {
		super(configParameters);
		fParameters = configParameters;
	}

	public String get(String name) {
		return fParameters.get(name);
	}

	public void makeUnique() {
		fUnique = UUID.randomUUID().toString();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && fUnique.equals(((JDBCConnectionFactoryKey) o).fUnique);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + fUnique.hashCode();
	}
}
