/*
 * Queries the instance answers about this MID server: its credentials and credential affinities.
 */
package com.glide.communications;

import org.w3c.dom.Document;

public interface IMIDServerInfo {
	Document getMIDServerCredentials(String agentId);

	Document postMIDServerAffinities(String type, String affinityId, String agentId, String credentialId,
			String probe, String credentialTag);
}
