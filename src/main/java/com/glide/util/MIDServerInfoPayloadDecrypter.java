/*
 * Decrypts the secret values in a payload the instance sent through GetMIDInfo: each element
 * marked encrypted="true" holds base64 text encrypted with the public key the agent registered
 * (its DefaultSecurityKeyPairHandle key pair, see Instance); its text becomes the clear value and
 * the mark is removed. Elements without the mark are left as they are.
 */
package com.glide.util;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.keypairs.provider.KeyPairs;

public class MIDServerInfoPayloadDecrypter {

	public static Document decryptPayload(Document payload) throws Exception {
		if (payload == null)
			return null;
		NodeList all = payload.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (!"true".equals(e.getAttribute("encrypted")))
				continue;
			byte[] clear = KeyPairs.get().decrypt(IMIDConstants.DEFAULT_SECURITY_KEY_PAIR_HANDLE,
					java.util.Base64.getDecoder().decode(e.getTextContent().trim()));
			e.setTextContent(new String(clear, StandardCharsets.UTF_8));
			e.removeAttribute("encrypted");
		}
		return payload;
	}
}
