/*
 * Credentials provider backed by a fixed collection given at construction. Every iterator call
 * covers the whole collection and ignores the type, affinity, ID and tag arguments.
 */
package com.quavonia.mid.creds.provider.standard;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.util.Collection;

public class CustomCredentialsProvider implements ICredentialsProvider
{
	private final Collection<Credential> fCreds;
	
	public CustomCredentialsProvider(Collection<Credential> credentials) {
		fCreds = credentials;
	}

	@Override
	public ICredentialsIterator iterator(CredentialType[] types,
			String affinityId, String credentialID, String credentialTag)
	{
		return new CustomCredentialsIterator(fCreds);
	}

	/**
	 * There is no auto-public setting or setup here; both methods do nothing.
	 */
	@Override
	public void setAutoPublic(boolean autoPublic)
	{
	}


	@Override
	public void init()
	{
	}

	
	/**
	 * Lookup by ID always returns null, even when a credential in the collection has that ID.
	 */
	@Override
	public Credential getCredentialByID(String id)
	{
		return null;
	}
}
