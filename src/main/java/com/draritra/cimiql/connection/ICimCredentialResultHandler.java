/*
 * Told the outcome of each login attempt with a credential.
 */
package com.draritra.cimiql.connection;

public interface ICimCredentialResultHandler {
    void handleLoginResult(ICimCredential credential, boolean successful);
}
