/*
 * Encrypter on the Windows Data Protection API (windpapi4j): data is protected for the Windows
 * account the agent runs under. encrypt and decrypt use the agent's keypairs.mid_id as entropy;
 * encryptWithoutEntropy protects data that a PowerShell script under the same account unprotects.
 * Building one on another platform throws UnsupportedOperationException.
 */
package com.quavonia.mid.services.config;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.automation_common.mid.config.IMidServerEncrypter;
import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.github.windpapi4j.WinDPAPI;

public class WindowsDPAPIEncrypter implements IMidServerEncrypter {

	private final WinDPAPI fDPAPI;
	private byte[] fEntropy = new byte[0];

	public WindowsDPAPIEncrypter() throws InitializationFailedException {
		if (!WinDPAPI.isPlatformSupported())
			throw new UnsupportedOperationException("The Windows Data Protection API is not available on this platform");
		fDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
	}

	@Override
	public void intialize(Properties properties) {
		String id = properties.getProperty("keypairs.mid_id");
		fEntropy = id == null ? new byte[0] : id.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] encrypt(byte[] data) throws WinAPICallFailedException {
		return fDPAPI.protectData(data, fEntropy);
	}

	@Override
	public byte[] decrypt(byte[] data) throws WinAPICallFailedException {
		return fDPAPI.unprotectData(data, fEntropy);
	}

	public byte[] encryptWithoutEntropy(byte[] data) throws EncryptionException {
		try {
			return fDPAPI.protectData(data);
		} catch (WinAPICallFailedException e) {
			throw new EncryptionException("DPAPI encryption failed", e);
		}
	}
}
