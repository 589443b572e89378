/*
 * Keeps the agent's key pairs (in a key store) by handle: public key lookup, decryption with the
 * private key, and removal.
 */
package com.draritra.automation_common.integration.keypairs;

import com.draritra.automation_common.integration.exceptions.AutomationIOException;

import java.io.File;
import java.security.PublicKey;

public interface IKeyPairsProvider {
	/** Key store path, relative to the agent directory, used when none is configured. */
	String KEYPAIRS_KEYSTORE_PATH_DEFAULT = "keystore" + File.separator + "agent_keystore";

	PublicKey getPublicKey(String keyPairHandle) throws AutomationIOException;

	byte[] decrypt(String keyPairHandle, byte[] ciphertext) throws AutomationIOException;

	boolean deleteKeyPair(String keyPairHandle) throws AutomationIOException;

	boolean isLoadingKeyStore();
}
