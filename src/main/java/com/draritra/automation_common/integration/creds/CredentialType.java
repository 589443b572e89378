/*
 * Kinds of credential, each with the type string the instance uses for it and a display name.
 */
package com.draritra.automation_common.integration.creds;

public enum CredentialType {
	AWS("aws", "AWS"),
	BASIC_AUTH("basic_auth", "Basic Auth"),
	CIM("cim", "CIM"),
	JDBC("jdbc", "JDBC"),
	JMS("jms", "JMS"),
	SNMPV3("snmpv3", "SNMPv3"),
	SNMP_COMMUNITY("snmp", "SNMP Community"),
	SSH_PASSWORD("ssh", "SSH"),
	SSH_PRIVATE_KEY("ssh_private_key", "SSH Private Key"),
	VMWARE("vmware", "VMware"),
	WINDOWS("windows", "Windows");

	private final String fDbString;
	private final String fName;

	CredentialType(String dbString, String name) {
		fDbString = dbString;
		fName = name;
	}

	public String getDbString() {
		return fDbString;
	}

	public String getName() {
		return fName;
	}

	/**
	 * @return the type whose instance type string is s (case and surrounding blanks ignored), or
	 *         null when there is none
	 */
	public static CredentialType fromDbString(String s) {
		if (s == null)
			return null;
		for (CredentialType t : values())
			if (t.fDbString.equalsIgnoreCase(s.trim()))
				return t;
		return null;
	}
}
