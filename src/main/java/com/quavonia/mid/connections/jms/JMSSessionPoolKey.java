/*
 * Identifies a pooled JMS session from probe parameters (the JNDI environment of
 * JMSConnectionFactoryKey). makeUnique keeps the key from matching any other, for one-off sessions.
 */
package com.quavonia.mid.connections.jms;

import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.commons.ConfigParameters;

import java.util.UUID;

public class JMSSessionPoolKey extends JMSConnectionFactoryKey {
	private String fUnique = "";

	public JMSSessionPoolKey(ConfigParameters configParameters) throws AutomationComponentException {
		super(configParameters);
	}

	public void makeUnique() {
		fUnique = UUID.randomUUID().toString();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && fUnique.equals(((JMSSessionPoolKey) o).fUnique);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + fUnique.hashCode();
	}
}
