/*
 * Gives access to this MID Server's key pairs through the configured provider (class named by
 * keypairs.provider, by default the keystore based one), built from the config parameters on first
 * use and rebuilt after a config update.
 */
package com.quavonia.mid.keypairs.provider;

import com.glide.util.StringUtil;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.keypairs.IKeyPairsProvider;

import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Map;

public class KeyPairs {

	private static final String PROVIDER_PARAM = "keypairs.provider";

	private final Config fConfig;
	private IKeyPairsProvider fProvider;

	public KeyPairs(Config config) {
		fConfig = config;
	}

	public static KeyPairs get() {
		return MIDServer.getSingleton(KeyPairs.class);
	}

	public PublicKey getPublicKey(String keyPairHandle) throws AutomationIOException {
		return getProvider().getPublicKey(keyPairHandle);
	}

	public byte[] decrypt(String keyPairHandle, byte[] ciphertext) throws AutomationIOException {
		return getProvider().decrypt(keyPairHandle, ciphertext);
	}

	public boolean deleteKeyPair(String keyPairHandle) throws AutomationIOException {
		return getProvider().deleteKeyPair(keyPairHandle);
	}

	/** Drops the provider, so the next use builds it with the updated parameters. */
	public synchronized void onUpdateConfig() {
		if (fProvider == null || !fProvider.isLoadingKeyStore())
			fProvider = null;
	}

	private synchronized IKeyPairsProvider getProvider() {
		if (fProvider == null) {
			String className = fConfig.getProperty(PROVIDER_PARAM);
			if (StringUtil.nil(className))
				className = IMIDConstants.DEFAULT_KEYPAIR_PROVIDER_CLASS;
			Hashtable<String, String> params = new Hashtable<String, String>();
			for (Object o : fConfig.getProperties().entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (e.getKey() != null && e.getValue() != null)
					params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			try {
				fProvider = (IKeyPairsProvider) Class.forName(className).getConstructor(Hashtable.class).newInstance(params);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create key pairs provider " + className, e);
			}
		}
		return fProvider;
	}
}
