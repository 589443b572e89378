/*
 * Source of credentials: lookup by sys_id or alias, and iteration over the credentials of given
 * types for a target (affinity), preferring a given credential id and filtered by tag.
 */
package com.draritra.automation_common.integration.creds;

public interface ICredentialsProvider {
	void init();

	void setAutoPublic(boolean autoPublic);

	Credential getCredentialByID(String id);

	/** @return the credential whose alias is aliasId; providers without aliases return null */
	default Credential getCredentialByAliasId(String aliasId) {
		return null;
	}

	ICredentialsIterator iterator(CredentialType[] types, String affinityId, String credId, String credTag);

	default ICredentialsIterator iterator(CredentialType[] types, String affinityId) {
		return iterator(types, affinityId, null, null);
	}
}
