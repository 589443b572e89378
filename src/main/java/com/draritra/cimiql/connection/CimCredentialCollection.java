/*
 * The credentials to try, in order, and the handler told which of them logged in.
 */
package com.draritra.cimiql.connection;

import java.util.List;

public class CimCredentialCollection {
    private final List<ICimCredential> fCredentials;
    private final ICimCredentialResultHandler fHandler;

    public CimCredentialCollection(List<ICimCredential> credentials, ICimCredentialResultHandler handler) {
        fCredentials = credentials;
        fHandler = handler;
    }

    public List<ICimCredential> getCredentials() {
        return fCredentials;
    }

    /** Reports a login result to the handler, if there is one. */
    public void reportLoginResult(ICimCredential credential, boolean successful) {
        if (fHandler != null)
            fHandler.handleLoginResult(credential, successful);
    }
}
