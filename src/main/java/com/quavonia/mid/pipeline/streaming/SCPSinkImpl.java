/*
 * Opens an SCP upload stream to the remote "path" parameter, using a session borrowed from the
 * shared SSH session cache. On success the session travels inside the returned
 * SSHSessionOutputStream. If anything fails before that wrapper exists, the finally block hands
 * the session back to the cache. setCredentialsProvider ignores its argument.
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
import com.draritra.core_automation_common.pipeline.streaming.SCPSink;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SCPClient;

import java.io.IOException;
import java.io.OutputStream;

public class SCPSinkImpl extends SCPSink implements INeedCredentials {

    @Override
    protected OutputStream getSinkStream() throws AutomationAuthenticationException, AutomationIOException, AutomationComponentException {

        ConnectionWrapper<SNC_SSHSession> session = null;
        SSHSessionOutputStream sessionStream = null;

        try {
            // Written into fParameters before borrowing, so the cache lookup sees connection.type
            // "scp".
            fParameters.put("connection.type", "scp");

            session = SSHSharedSessionCache.get().borrowSession(fParameters);

            SCPClient client = session.getConnection().getSession().getSCPClient();

            // SCP put needs the length up front: getFileSize() is converted through new Integer
            // into the int size passed with the remote path.
            OutputStream stream = client.put(fParameters.get("path"), new Integer(getFileSize()).intValue());

            sessionStream = new SSHSessionOutputStream(stream, session);

            return sessionStream;
        } catch (IOException e) {
            throw new AutomationIOException("Could not open path for SCP source: " + e.getMessage(), e);
        } catch (UnknownException e) {
            throw new AutomationIOException(e.getMessage(), e);
        } finally {
            // sessionStream is non-null only once the wrapper exists, and from then on it owns the
            // session. The session is returned here only when setup failed after borrowing.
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
