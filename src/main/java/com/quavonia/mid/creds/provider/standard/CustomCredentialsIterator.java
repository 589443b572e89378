/*
 * Iterates over a fixed collection of credentials in order; with no affinity to record, worked()
 * does nothing.
 */
package com.quavonia.mid.creds.provider.standard;

import java.util.ArrayList;
import java.util.Collection;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialsIterator;

public class CustomCredentialsIterator extends CredentialsIterator {

	public CustomCredentialsIterator(Collection<Credential> credentials) {
		super(null, new ArrayList<Credential>(credentials), null, null, null);
	}
}
