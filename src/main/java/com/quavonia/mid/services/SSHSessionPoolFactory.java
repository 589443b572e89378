/*
 * Adapts SSH sessions to the keyed session pool: sessions are opened through an SSHSessionFactory,
 * valid while their SSH status is not a failure, and closed when the pool destroys them. A session
 * that could not be opened is pooled as an empty placeholder carrying the exception, which the
 * pool's borrow then throws.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.core_automation_common.util.AConnectionPoolFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class SSHSessionPoolFactory extends AConnectionPoolFactory<SSHSessionPoolKey, ConnectionWrapper<SNC_SSHSession>> {

    private final SSHSessionFactory fSessionFactory;

    public SSHSessionPoolFactory(ICredentialsProvider credentialsProvider) {
        fSessionFactory = new SSHSessionFactory(credentialsProvider);
    }

    public SSHSessionFactory getSSHSessionFactory() {
        return fSessionFactory;
    }

    @Override
    protected ConnectionWrapper<SNC_SSHSession> createConnection(SSHSessionPoolKey key) {
        try {
            return fSessionFactory.getConnection(key);
        } catch (Exception e) {
            return new ConnectionWrapper<SNC_SSHSession>(new SNC_SSHSession(), e);
        }
    }

    @Override
    public PooledObject<ConnectionWrapper<SNC_SSHSession>> wrap(ConnectionWrapper<SNC_SSHSession> session) {
        return new DefaultPooledObject<ConnectionWrapper<SNC_SSHSession>>(session);
    }

    @Override
    public boolean validateObject(SSHSessionPoolKey key, PooledObject<ConnectionWrapper<SNC_SSHSession>> pooled) {
        SNC_SSHSession session = pooled.getObject().getConnection();
        return session.getSession() != null && !session.getStatus().isFailure();
    }

    @Override
    public void destroyObject(SSHSessionPoolKey key, PooledObject<ConnectionWrapper<SNC_SSHSession>> pooled) {
        SNC_SSHSession session = pooled.getObject().getConnection();
        if (session.getSession() != null)
            session.getSession().close();
    }
}
