/*
 * Wraps a credential whose secret values are fetched for one target address. The constructor asks
 * CredentialResolverProxy for the data of the wrapped credential's ID and type at that address,
 * then builds the base StandardCredential from the answer. Identity and matching data, such as ID,
 * type, tags, order, classification and MID list, come from the wrapped credential instead. Only
 * the user, password, keys and SNMP details come from the resolver, and they are resolved once, at
 * construction.
 */
package com.quavonia.mid.creds.provider.standard;

import com.quavonia.mid.services.CredentialResolverProxy;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HighSecurityCredential extends StandardCredential {

	/**
	 * Source of every identity and matching value this class returns.
	 */
	private StandardCredential fWrapped;
	private String fTargetIpAddress;
	private static final Logger fLogger = LoggerFactory.getLogger(HighSecurityCredential.class);

	public HighSecurityCredential(StandardCredential wrapped, String targetIpAddress) 
	{
		this(wrapped, targetIpAddress, null, null);
	}

	public HighSecurityCredential(StandardCredential wrapped, String targetIpAddress,
								  StandardCredential.Transform serializer, StandardCredential.Transform deserializer)
	{
		// Resolve the credential data for the target before building the credential
		super(callResolver(wrapped, targetIpAddress), serializer, deserializer);

		fWrapped = wrapped;
		fTargetIpAddress = targetIpAddress;
	}

	/**
	 * Static because it runs inside the super call, before the instance exists. It reads the keys
	 * user, pswd, pkey and passphrase from the resolver's map, and for SNMP it reads authkey,
	 * privkey, authprotocol and privprotocol.
	 */
	private static Map<String, String> callResolver(StandardCredential wrapped, String targetIpAddress)
	{
		Map<String, String> credDataMap = new HashMap<String, String>();

		Map fromClient = CredentialResolverProxy.get().resolve(wrapped.getCredentialId(), wrapped.getType(), targetIpAddress);
		// A null answer from the resolver leaves the map empty, so the credential ends up with
		// only the empty password and passphrase set below.
		if (fromClient != null) {

			credDataMap = new Credential.CredentialDataMapBuilder()
					.withUserName((String)fromClient.get("user"))
					.withPassword((String)fromClient.get("pswd"))
					.withSSHPrivateKey((String)fromClient.get("pkey"))
					.withSSHPassphrase((String)fromClient.get("passphrase"))
					.build();

			// A failure while adding SNMP details is logged, and the user, password and key values
			// already built are kept.
			try {
				String authKey = (String) fromClient.get("authkey");
				String privKey = (String) fromClient.get("privkey");
				String authProtocol = (String) fromClient.get("authprotocol");
				String privProtocol = (String) fromClient.get("privprotocol");
				addSNMPDetails(authKey, authProtocol, privKey, privProtocol, credDataMap);
			} catch (Exception e) {
				fLogger.error(e);
			}
		}

		// Default missing password and passphrase to empty strings
		if (null == credDataMap.get("password"))
			credDataMap.put("password", "");
		if (null == credDataMap.get("ssh_passphrase"))
			credDataMap.put("ssh_passphrase", "");

		return credDataMap;
	}

	@Override
	public String toString()
	{
		// For example, ID abc, a type whose db string is ssh, and target t give
		// "HighSecurityCredential: abc/ssh/t"; a null type prints null in its place.
		return "HighSecurityCredential: " + fWrapped.getCredentialId() + "/" + (fWrapped.getType() != null ? fWrapped.getType().getDbString() : "null" ) + "/" + fTargetIpAddress;
	}

	@Override
	public boolean isOneOf(CredentialType[] types) {
		return fWrapped.isOneOf(types);
	}

	@Override
	public ArrayList<String> getMIDList() {
		return fWrapped.getMIDList();
	}


	@Override
	public String getID() {
		return fWrapped.getID();
	}

	@Override
	public String getAppliesTo() {
		return fWrapped.getAppliesTo();
	}

	@Override
	public CredentialType getType() {
		return fWrapped.getType();
	}

	@Override
	public String getClassification() {
		return fWrapped.getClassification();
	}

	@Override
	public boolean hasTag(String requiredTag) {
		return fWrapped.hasTag(requiredTag);
	}

	@Override
	public String getTag() {
		return fWrapped.getTag();
	}

	@Override
	public String getCredentialId() {
		return fWrapped.getCredentialId();
	}

	@Override
	public boolean isUseHighSecurity() {
		return fWrapped.isUseHighSecurity();
	}

	@Override
	public String getName() {
		return fWrapped.getName();
	}

	@Override
	public String getOrder() {
		return fWrapped.getOrder();
	}

	//
	// return the credential ID the caller should use, the same as getCredentialId()
	//
	public String getHighSecurityId() {
		return fWrapped.getCredentialId();
	}


}
