/*
 * Collects, as JSON, how a probe chose its credentials: the connection parameters it asked with,
 * each credential it tried and whether it worked, and flags for the decisions taken. Secrets are
 * never recorded.
 */
package com.draritra.commons.credentials;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;

import org.json.JSONArray;
import org.json.JSONObject;

public class CredentialsDebugInfo {
    private final JSONObject fJSON = new JSONObject();
    private final JSONArray fTried = new JSONArray();

    public CredentialsDebugInfo() {
        fJSON.put("credentials_tried", fTried);
    }

    public void addConnectionParameters(CredentialType[] types, String target, String affinityCredentialId,
            String credentialTag) {
        JSONArray typeNames = new JSONArray();
        if (types != null) {
            for (CredentialType type : types) {
                typeNames.put(String.valueOf(type));
            }
        }
        fJSON.put("credential_types", typeNames);
        tryPutString("target", target);
        tryPutString("credential_affinity", affinityCredentialId);
        tryPutString("credential_tag", credentialTag);
    }

    /** Records one credential that was tried; the affinity credential is marked as such. */
    public void tryAddOneCredential(Credential credential, String affinityCredentialId, boolean success) {
        if (credential == null) {
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("id", String.valueOf(credential.getID()));
        entry.put("name", String.valueOf(credential.getName()));
        entry.put("type", String.valueOf(credential.getType()));
        entry.put("user", String.valueOf(credential.getUsername()));
        entry.put("affinity", credential.getID() != null && credential.getID().equals(affinityCredentialId));
        entry.put("success", success);
        fTried.put(entry);
    }

    public void tryPut(String key, boolean value) {
        if (key != null) {
            fJSON.put(key, value);
        }
    }

    private void tryPutString(String key, String value) {
        if (value != null) {
            fJSON.put(key, value);
        }
    }

    public JSONObject getJSON() {
        return fJSON;
    }
}
