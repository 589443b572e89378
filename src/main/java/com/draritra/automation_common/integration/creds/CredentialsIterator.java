/*
 * Iterator over the credentials the standard provider picked for a target; worked() reports the
 * current credential back to the provider as the target's affinity.
 */
package com.draritra.automation_common.integration.creds;

import com.quavonia.mid.creds.provider.standard.StandardCredentialsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class CredentialsIterator implements ICredentialsIterator {
	private final StandardCredentialsProvider fProvider;
	private final List<? extends Credential> fCredentials;
	private final String fAffinityId;
	private final String fCredId;
	private final String fCredTag;
	private int fNext;

	public CredentialsIterator(StandardCredentialsProvider provider, List<? extends Credential> credentials,
			String affinityId, String credId, String credTag) {
		fProvider = provider;
		fCredentials = credentials == null ? new ArrayList<Credential>() : credentials;
		fAffinityId = affinityId;
		fCredId = credId;
		fCredTag = credTag;
	}

	public boolean hasNext() {
		return fNext < fCredentials.size();
	}

	public Credential next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return fCredentials.get(fNext++);
	}

	public void worked(String probe) {
		if (fNext == 0 || fAffinityId == null)
			return;
		fProvider.updateAffinity(fAffinityId, fCredentials.get(fNext - 1), probe, fCredTag, fCredId);
	}
}
