/*
 * Plain user name and password credential.
 */
package com.draritra.cimiql.connection;

public class CimCredential implements ICimCredential {
    private final String fUsername;
    private final String fPassword;

    public CimCredential(String username, String password) {
        fUsername = username;
        fPassword = password;
    }

    @Override
    public String getUsername() {
        return fUsername;
    }

    @Override
    public String getPassword() {
        return fPassword;
    }
}
