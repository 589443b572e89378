/*
 * The operational state of the agent, written to the status field of its ecc_agent record.
 */
package com.glideapp.ecc;

public enum ECCAgentOperationalState {
	UP("Up"), PAUSED("Paused"), UPGRADING("Upgrading"), UPGRADE_FAILED("Upgrade Failed"), UPGRADE_CHECK("Upgrade Check");

	private final String fDBString;

	ECCAgentOperationalState(String dbString) {
		fDBString = dbString;
	}

	public String getDBString() {
		return fDBString;
	}
}
