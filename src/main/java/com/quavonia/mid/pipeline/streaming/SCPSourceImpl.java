/*
 * Opens an SCP download stream for the remote "path" parameter, using a session borrowed from the
 * shared SSH session cache. The returned SSHSessionInputStream carries the session and gives it
 * back to the cache when it is closed. Any failure after borrowing but before that wrapper exists
 * returns the session in the finally block. IOException and UnknownException both surface as
 * AutomationIOException.
 */
package com.quavonia.mid.pipeline.streaming;

import com.quavonia.mid.services.SSHSharedSessionCache;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.pipeline.INeedCredentials;
import com.draritra.core_automation_common.pipeline.streaming.SCPSource;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SCPClient;

import java.io.IOException;
import java.io.InputStream;

public class SCPSourceImpl extends SCPSource implements INeedCredentials {

    @Override
    public InputStream getDataStream() throws AutomationAuthenticationException,   AutomationIOException, AutomationComponentException {
        ConnectionWrapper<SNC_SSHSession> session = null;
        SSHSessionInputStream sessionStream = null;

        try {
            // Set before borrowing, so the session is requested for connection.type "scp".
            fParameters.put("connection.type", "scp");

            session = SSHSharedSessionCache.get().borrowSession(getParameters());

            SCPClient client = session.getConnection().getSession().getSCPClient();

            InputStream stream = client.get(fParameters.get("path"));

            // From here the caller must close the returned stream, since that close is what gives
            // the session back to the cache.
            sessionStream = new SSHSessionInputStream(session, stream);

            return sessionStream;
        } catch (IOException e) {
            throw new AutomationIOException("Could not open path for SCP source: " + e.getMessage(), e);
        } catch (UnknownException e) {
            throw new AutomationIOException(e.getMessage(), e);
        } finally {
            // Returns the session only when no wrapper took ownership of it, that is, when setup
            // failed.
            if (session != null && sessionStream == null) {
                SSHSharedSessionCache.get().returnSession(session);
            }
        }
    }

    /**
     * The provider passed in is discarded.
     */
    @Override
    @Deprecated
    public void setCredentialsProvider(ICredentialsProvider credentialsProvider) {
        // NOOP
    }

}
