/*
 * Opens authenticated SSH sessions for a pool key, trying the SSH credentials (password or
 * private key) the provider offers for the key's host. A rejected login moves on to the next
 * credential; a host that cannot be reached ends the attempt.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.ConnectionException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;

import java.io.Closeable;

public class SSHSessionFactory extends AKeyedConnectionFactory<SSHSessionPoolKey, ConnectionWrapper<SNC_SSHSession>> {

    public SSHSessionFactory(ICredentialsProvider credentialsProvider) {
        super(credentialsProvider);
    }

    @Override
    protected CredentialType[] getCredentialTypes() {
        return new CredentialType[] { CredentialType.SSH_PASSWORD, CredentialType.SSH_PRIVATE_KEY };
    }

    @Override
    protected String getAffinity(SSHSessionPoolKey key) {
        return key.getHost();
    }

    @Override
    protected String getCredentialId(SSHSessionPoolKey key) {
        return key.getCredentialId();
    }

    @Override
    protected String getCredentialTag(SSHSessionPoolKey key) {
        return key.getCredentialTag();
    }

    /** Nothing is opened before a credential is at hand. */
    @Override
    protected Closeable getUnauthorizedConnection(SSHSessionPoolKey key) {
        return null;
    }

    @Override
    protected ConnectionWrapper<SNC_SSHSession> getConnection(Closeable unauthorizedConnection, SSHSessionPoolKey key,
            Credential credential) throws AutomationIOException, AuthenticationFailedException {
        int timeoutMS = Config.get().getIntProperty(MIDConfigParameter.SSH_SOCKET_TIMEOUT, 120000);
        SSHSession session = SSHEngine.connect(key.getHost(), key.getPort(), credential.getUsername(), credential.getPassword(),
                credential.getKey(), credential.getPassPhrase(), timeoutMS);
        SSHStatus status = session.getStatus();
        if (status == SSHStatus.USER_AUTHENTICATION_FAILURE) {
            session.close();
            throw new AuthenticationFailedException("SSH login to " + key.getHost() + " failed for user " + credential.getUsername());
        }
        if (status.isFailure()) {
            String statusMessage = session.getStatusMessage();
            session.close();
            throw new ConnectionException("SSH connection to " + key.getHost() + ":" + key.getPort() + " failed: " + statusMessage);
        }
        ConnectionWrapper<SNC_SSHSession> wrapper = SNC_SSHSession.getConnectingSessionWrapper(key, key.getConfig());
        wrapper.getConnection().setSession(session);
        wrapper.getConnection().setCredential(credential);
        wrapper.getConnection().setLastAccessedTime(System.currentTimeMillis());
        return wrapper;
    }
}
