/*
 * Walks the credentials a provider offers for one target; worked() records that the current one
 * succeeded, so it is tried first next time.
 */
package com.draritra.automation_common.integration.creds;

public interface ICredentialsIterator {
	boolean hasNext();

	Credential next();

	/** Marks the credential last returned by next() as working for the given probe. */
	void worked(String probe);
}
