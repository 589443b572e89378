/*
 * Decrypts values that automation (e.g. PowerShell parameters, VM customization passwords) sends
 * encrypted: base64 of AESCodec output made with one of the automation encryption keys. The keys
 * come from AutomationEncryptionKeys (GetMIDInfo GetAutomationEncryptionKeys): each <key>
 * element holds the base64 AES key, itself encrypted for this agent's key pair
 * (encrypted="true", see MIDServerInfoPayloadDecrypter). Each key is tried in turn.
 */
package com.glide.util;

import com.quavonia.mid.services.AutomationEncryptionKeys;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AutomationEncrypter {
	private final List<SecretKey> fKeys = new ArrayList<SecretKey>();

	/** Loads the keys (once) from AutomationEncryptionKeys. */
	private void loadKeys() throws Exception {
		if (!fKeys.isEmpty())
			return;
		Document keys = AutomationEncryptionKeys.get().getKeys();
		if (keys == null)
			throw new IllegalStateException("No automation encryption keys available");
		Document clear = MIDServerInfoPayloadDecrypter.decryptPayload((Document) keys.cloneNode(true));
		NodeList l = clear.getElementsByTagName("key");
		for (int i = 0; i < l.getLength(); i++) {
			String text = l.item(i).getTextContent().trim();
			if (text.length() > 0)
				fKeys.add(new SecretKeySpec(java.util.Base64.getDecoder().decode(text), "AES"));
		}
		if (fKeys.isEmpty())
			throw new IllegalStateException("No automation encryption keys available");
	}

	public String decrypt(String encrypted) throws Exception {
		if (StringUtil.nil(encrypted))
			return encrypted;
		loadKeys();
		byte[] data = java.util.Base64.getDecoder().decode(encrypted.trim());
		Exception last = null;
		for (SecretKey key : fKeys) {
			try {
				AESCodec codec = new AESCodec();
				codec.setKey(key);
				return new String(codec.decrypt(data), StandardCharsets.UTF_8);
			} catch (Exception e) {
				last = e;
			}
		}
		throw new IllegalArgumentException("Value could not be decrypted with any automation key", last);
	}
}
