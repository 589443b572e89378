/*
 * Stand-in for the password-vault vendor SDK: one vault entry that a request found, as a map of
 * its attributes (content, username, policyid, address, and any PassProps.* attribute).
 */
package javapasswordsdk;

import java.util.Map;

import javapasswordsdk.exceptions.PSDKException;

public class PSDKPassword {

	private final Map<String, String> fAttributes;

	PSDKPassword(Map<String, String> attributes) {
		fAttributes = attributes;
	}

	public String getContent() {
		return fAttributes.get("content");
	}

	public String getUserName() {
		return fAttributes.get("username");
	}

	public String getPolicyID() {
		return fAttributes.get("policyid");
	}

	public String getAddress() {
		return fAttributes.get("address");
	}

	public String getAttribute(String name) throws PSDKException {
		String value = fAttributes.get(name);
		if (value == null)
			throw new PSDKException("Attribute " + name + " is not defined for the password", 1, 0);
		return value;
	}
}
