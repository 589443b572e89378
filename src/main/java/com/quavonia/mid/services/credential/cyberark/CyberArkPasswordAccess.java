/*
 * Fetches one password from the vault through the vault SDK's static entry point. It is a class
 * of its own so that CyberArkAccess can be given another access object.
 */
package com.quavonia.mid.services.credential.cyberark;

import javapasswordsdk.PSDKPassword;
import javapasswordsdk.PSDKPasswordRequest;
import javapasswordsdk.PasswordSDK;
import javapasswordsdk.exceptions.PSDKException;

public class CyberArkPasswordAccess {

	public PSDKPassword getPassword(PSDKPasswordRequest request) throws PSDKException {
		return PasswordSDK.getPassword(request);
	}
}
