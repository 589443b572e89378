/*
 * State of an SSH session: connected, or the reason it is not usable.
 */
package com.draritra.ssh.api;

public enum SSHStatus {
    CONNECTED(false),
    CONNECTION_FAILURE(true),
    HOST_KEY_FAILURE(true),
    USER_AUTHENTICATION_FAILURE(true),
    DISCONNECTED(true);

    private final boolean fFailure;

    SSHStatus(boolean failure) {
        fFailure = failure;
    }

    public boolean isFailure() {
        return fFailure;
    }
}
