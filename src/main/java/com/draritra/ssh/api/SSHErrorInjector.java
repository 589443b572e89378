/*
 * Test hook that tells the SSH layer to simulate an error; the injected error says whether it
 * needs a session of its own (one not shared through the session cache).
 */
package com.draritra.ssh.api;

public interface SSHErrorInjector {

    InjectedSSHError getInjectedSSHError();

    interface InjectedSSHError {
        boolean isSeparateSession();
    }
}
