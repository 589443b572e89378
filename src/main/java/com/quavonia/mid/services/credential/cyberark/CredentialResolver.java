/*
 * The external-credential client for the password vault: configured from the ext.cred.*
 * parameters, it resolves a credential request (id, type, ip) through CyberArkAccess and returns
 * the user name and secret fields that CyberArkAccess found.
 */
package com.quavonia.mid.services.credential.cyberark;

import java.util.HashMap;
import java.util.Map;

import com.draritra.automation_common.integration.creds.IExternalCredential;

public class CredentialResolver implements IExternalCredential {

	private static final String VERSION = "1.1";

	private final Map<String, String> fConfig = new HashMap<String, String>();

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public void config(Map configMap) {
		fConfig.clear();
		for (Object k : configMap.keySet())
			fConfig.put(String.valueOf(k), String.valueOf(configMap.get(k)));
	}

	@Override
	public Map resolve(Map args) {
		try {
			return new CyberArkAccess().getCred(fConfig.get("ext.cred.cyberark.app_id"), fConfig.get("ext.cred.cyberark.safe_folder"),
					fConfig.get("ext.cred.cyberark.safe_name"), parseInt(fConfig.get("ext.cred.cyberark.timeout")),
					(String) args.get("id"), (String) args.get("type"), (String) args.get("ip"), Boolean.TRUE, Boolean.TRUE);
		} catch (Exception e) {
			throw new IllegalStateException("Credential " + args.get("id") + " could not be resolved: " + e.getMessage(), e);
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
