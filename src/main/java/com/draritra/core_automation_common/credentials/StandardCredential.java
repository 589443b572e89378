/*
 * A credential downloaded from the instance. Its fields may be kept in a transformed form: the
 * serializer is applied to every value when the credential is built and the deserializer when a
 * value is read. Adds the SNMPv3 fields, the high-security flag, the applies-to and MID list
 * filters, and the built-in "public" SNMP community credential.
 */
package com.draritra.core_automation_common.credentials;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StandardCredential extends Credential {
	public static final String AUTH_PROTOCOL = "authentication_protocol";
	public static final String AUTH_KEY = "authentication_key";
	public static final String PRIV_PROTOCOL = "privacy_protocol";
	public static final String PRIV_KEY = "privacy_key";
	private static final String PUBLIC_SNMP_ID = "snmp_public";

	/** Turns one stored value into another form. */
	public interface Transform {
		String apply(String value);
	}

	private final Transform fDeserializer;

	public StandardCredential(Map<String, String> data) {
		this(data, null, null);
	}

	public StandardCredential(Map<String, String> data, Transform serializer, Transform deserializer) {
		super(data);
		fDeserializer = deserializer;
		if (serializer != null)
			for (Map.Entry<String, String> e : fData.entrySet())
				if (e.getValue() != null)
					e.setValue(serializer.apply(e.getValue()));
	}

	@Override
	protected String value(String key) {
		String v = fData.get(key);
		return v == null || fDeserializer == null ? v : fDeserializer.apply(v);
	}

	/** The SNMP community credential "public", added when the provider's auto-public is on. */
	public static StandardCredential getPublicSNMP() {
		Map<String, String> m = new CredentialDataMapBuilder().withType(CredentialType.SNMP_COMMUNITY)
				.withPassword("public").build();
		m.put(SYS_ID, PUBLIC_SNMP_ID);
		m.put(NAME, "public");
		return new StandardCredential(m);
	}

	/** Puts the non-null SNMPv3 values into a credential field map. */
	protected static void addSNMPDetails(String authKey, String authProtocol, String privKey, String privProtocol,
			Map<String, String> data) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(AUTH_KEY, authKey);
		m.put(AUTH_PROTOCOL, authProtocol);
		m.put(PRIV_KEY, privKey);
		m.put(PRIV_PROTOCOL, privProtocol);
		for (Map.Entry<String, String> e : m.entrySet())
			if (e.getValue() != null)
				data.put(e.getKey(), e.getValue());
	}

	public String getCredentialId() {
		return value("credential_id");
	}

	public String getAppliesTo() {
		return value("applies_to");
	}

	public boolean isUseHighSecurity() {
		return Boolean.parseBoolean(value("use_high_security"));
	}

	/** @return the names of the agents the credential is limited to (empty when not limited) */
	public ArrayList<String> getMIDList() {
		ArrayList<String> list = new ArrayList<String>();
		String v = value("mid_list");
		if (v != null)
			for (String s : v.split(","))
				if (!s.trim().isEmpty())
					list.add(s.trim());
		return list;
	}

	/** @return true when types is null or holds this credential's type */
	public boolean isOneOf(CredentialType[] types) {
		if (types == null)
			return true;
		CredentialType mine = getType();
		for (CredentialType t : types)
			if (t != null && t == mine)
				return true;
		return false;
	}

	public SnmpV3SecurityProtocol.AuthProtocol getAuthProtocol() {
		return SnmpV3SecurityProtocol.AuthProtocol.parse(value(AUTH_PROTOCOL));
	}

	public String getAuthKey() {
		return value(AUTH_KEY);
	}

	public SnmpV3SecurityProtocol.PrivProtocol getPrivProtocol() {
		return SnmpV3SecurityProtocol.PrivProtocol.parse(value(PRIV_PROTOCOL));
	}

	public String getPrivKey() {
		return value(PRIV_KEY);
	}
}
