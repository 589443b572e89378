/*
 * A credential as a map of its instance fields (sys_id, name, type, user_name, password,
 * ssh_private_key, ssh_passphrase, order, tag, classification, ...). Subclasses may keep the values
 * in a transformed form and turn them back in value().
 */
package com.draritra.automation_common.integration.creds;

import java.util.HashMap;
import java.util.Map;

public class Credential {
	public static final String SYS_ID = "sys_id";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String SSH_PRIVATE_KEY = "ssh_private_key";
	public static final String SSH_PASSPHRASE = "ssh_passphrase";
	public static final String ORDER = "order";
	public static final String TAG = "tag";
	public static final String CLASSIFICATION = "classification";

	protected final Map<String, String> fData;

	public Credential(Map<String, String> data) {
		fData = new HashMap<String, String>(data);
	}

	public Credential(CredentialType type, String userName, String password, String sshPrivateKey,
			String sshPassphrase, String classification, String id) {
		this(new CredentialDataMapBuilder().withType(type).withUserName(userName).withPassword(password)
				.withSSHPrivateKey(sshPrivateKey).withSSHPassphrase(sshPassphrase).build());
		if (classification != null)
			fData.put(CLASSIFICATION, classification);
		if (id != null)
			fData.put(SYS_ID, id);
	}

	/** The stored value of a field as the callers see it. */
	protected String value(String key) {
		return fData.get(key);
	}

	public String getAttribute(String name) {
		return value(name);
	}

	public String getID() {
		return value(SYS_ID);
	}

	public String getName() {
		return value(NAME);
	}

	public CredentialType getType() {
		return CredentialType.fromDbString(value(TYPE));
	}

	public String getUsername() {
		return value(USER_NAME);
	}

	public String getPassword() {
		return value(PASSWORD);
	}

	public String getKey() {
		return value(SSH_PRIVATE_KEY);
	}

	public String getPassPhrase() {
		return value(SSH_PASSPHRASE);
	}

	public String getOrder() {
		return value(ORDER);
	}

	public String getTag() {
		return value(TAG);
	}

	/** The classification the credential's affinities are filed under; its type string if unset. */
	public String getClassification() {
		String c = value(CLASSIFICATION);
		if (c == null || c.isEmpty()) {
			CredentialType t = getType();
			return t == null ? null : t.getDbString();
		}
		return c;
	}

	/**
	 * @return true when no tag is required, or the credential's comma-separated tags hold it
	 */
	public boolean hasTag(String requiredTag) {
		if (requiredTag == null || requiredTag.trim().isEmpty())
			return true;
		String tags = getTag();
		if (tags == null)
			return false;
		for (String t : tags.split(","))
			if (t.trim().equals(requiredTag.trim()))
				return true;
		return false;
	}

	@Override
	public String toString() {
		CredentialType t = getType();
		return getClass().getSimpleName() + ": " + getID() + "/" + (t == null ? null : t.getDbString()) + "/"
				+ getName();
	}

	/**
	 * Builds the field map of a credential; fields given null are left out.
	 */
	public static class CredentialDataMapBuilder {
		private final Map<String, String> fMap = new HashMap<String, String>();

		private CredentialDataMapBuilder put(String key, String value) {
			if (value != null)
				fMap.put(key, value);
			return this;
		}

		public CredentialDataMapBuilder withType(CredentialType type) {
			return put(TYPE, type == null ? null : type.getDbString());
		}

		public CredentialDataMapBuilder withUserName(String userName) {
			return put(USER_NAME, userName);
		}

		public CredentialDataMapBuilder withPassword(String password) {
			return put(PASSWORD, password);
		}

		public CredentialDataMapBuilder withSSHPrivateKey(String key) {
			return put(SSH_PRIVATE_KEY, key);
		}

		public CredentialDataMapBuilder withSSHPassphrase(String passphrase) {
			return put(SSH_PASSPHRASE, passphrase);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fMap);
		}
	}
}
