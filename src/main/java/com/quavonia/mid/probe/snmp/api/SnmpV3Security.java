/*
 * Holds an SNMPv3 user's settings: security name, authentication and privacy protocols, and their
 * passphrases. It derives the security level from which protocols are set, where a null protocol
 * means that layer is off. The session factory maps the three level predicates to SNMP4J security
 * levels and may replace privProtocol in place when it retries with an extended cipher. toString
 * masks both passphrases, so instances can go into logs and exception messages.
 */
package com.quavonia.mid.probe.snmp.api;

import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;

public class SnmpV3Security {
	
	private String securityName;
	private SnmpV3SecurityProtocol.AuthProtocol authProtocol;
	private String authPassphrase;
	private SnmpV3SecurityProtocol.PrivProtocol privProtocol;
	private String privPassphrase;
	
	public SnmpV3Security(String securityName) {
		this(securityName, null, null, null, null);
	}
	
	public SnmpV3Security(String securityName, SnmpV3SecurityProtocol.AuthProtocol authProtocol, String authPassphrase) {
		this(securityName, authProtocol, authPassphrase, null, null);
	}
	
	public SnmpV3Security(String securityName, SnmpV3SecurityProtocol.AuthProtocol authProtocol, String authPassphrase,
			SnmpV3SecurityProtocol.PrivProtocol privProtocol, String privPassphrase) {
		this.securityName = securityName;
		this.authProtocol = authProtocol;
		this.authPassphrase = authPassphrase;
		this.privProtocol = privProtocol;
		this.privPassphrase = privPassphrase;
	}
	
	/**
	 * Determines if this object designates NOAUTH_NOPRIV
	 */
	public boolean noAuthNoPriv() {
		// The three predicates look only at the protocols, never at the passphrases. A privacy
		// protocol with a null authentication protocol matches none of them, and the session
		// factory rejects that case as an invalid security level.
		return (authProtocol == null && privProtocol == null);
	}
	
	/**
	 * Determines if this object designates AUTH_NOPRIV
	 */
	public boolean authNoPriv() {
		return (authProtocol != null && privProtocol == null);
	}
	
	/**
	 * Determines if this object designates AUTH_PRIV
	 */
	public boolean authPriv() {
		return (authProtocol != null && privProtocol != null);
	}
	
	/**
	 * @return the securityName
	 */
	public String getSecurityName() {
		// A null name is reported as "", so callers that wrap it in an OctetString or put it in
		// log text never receive null.
		if (securityName == null) {
			return "";
		}
		return securityName;
	}
	
	/**
	 * @param securityName the securityName to set
	 */
	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}
	
	/**
	 * @return the authProtocol
	 */
	public SnmpV3SecurityProtocol.AuthProtocol getAuthProtocol() {
		return authProtocol;
	}
	
	/**
	 * @param authProtocol the authProtocol to set
	 */
	public void setAuthProtocol(SnmpV3SecurityProtocol.AuthProtocol authProtocol) {
		this.authProtocol = authProtocol;
	}
	
	/**
	 * @return the authPassphrase
	 */
	public String getAuthPassphrase() {
		return authPassphrase;
	}
	
	/**
	 * @param authPassphrase the authPassphrase to set
	 */
	public void setAuthPassphrase(String authPassphrase) {
		this.authPassphrase = authPassphrase;
	}
	
	/**
	 * @return the privProtocol
	 */
	public SnmpV3SecurityProtocol.PrivProtocol getPrivProtocol() {
		return privProtocol;
	}
	
	/**
	 * @param privProtocol the privProtocol to set
	 */
	public void setPrivProtocol(SnmpV3SecurityProtocol.PrivProtocol privProtocol) {
		this.privProtocol = privProtocol;
	}
	
	/**
	 * @return the privPassphrase
	 */
	public String getPrivPassphrase() {
		return privPassphrase;
	}
	
	/**
	 * @param privPassphrase the privPassphrase to set
	 */
	public void setPrivPassphrase(String privPassphrase) {
		this.privPassphrase = privPassphrase;
	}
	
	@Override
	public String toString() {
		// Protocols that are null are left out, so a user with no auth and no privacy prints as
		// just the prefix and the name.
		String result = "V3Security:" + getSecurityName();
		// passphrases are masked since this text ends up in logs and exception messages
		if (authProtocol != null) {
			result += " Auth:****/" + authProtocol;
		}
		if (privProtocol != null) {
			result += " Priv:****/" + privProtocol;
		}
		return result;
	}
	
}
