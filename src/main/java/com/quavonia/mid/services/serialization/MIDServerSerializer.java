/*
 * Keeps credential values in memory in the agent's encrypted form: format encrypts a clear value
 * with the agent's configured encrypter, unformat turns it back. Credentials built with these two
 * functions hold no clear secret between uses.
 */
package com.quavonia.mid.services.serialization;

import com.glide.util.Encrypter;

public class MIDServerSerializer {

	private final Encrypter fEncrypter = new Encrypter();

	public String format(String clear) {
		try {
			return fEncrypter.encrypt(clear);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to protect a credential value", e);
		}
	}

	public String unformat(String formatted) {
		try {
			return fEncrypter.decrypt(formatted);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read a credential value", e);
		}
	}
}
