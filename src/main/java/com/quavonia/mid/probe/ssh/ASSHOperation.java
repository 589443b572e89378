/*
 * Wraps a subclass's operation() with SSH connection setup, retries and cleanup for the host
 * described by an SSHConfig. run either uses a connection supplied by the caller or obtains one
 * from the shared connection cache or straight from a factory. It then calls operation() and
 * afterwards releases or kills only the connections it obtained itself. The outcome lives in three
 * error flags plus fErrorMsg, which isOperationOK fills from the SSH client or from another
 * operation and which hasError reads. A set fConnectionError is the only thing that leads to
 * another attempt.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.communications.SSHClient;
import com.glide.util.StringUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.connections.CachedConnectionType;
import com.quavonia.mid.connections.ConnectionCache;
import com.quavonia.mid.connections.SSHConnection;
import com.quavonia.mid.probe.util.LocalIPs;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.IOException;

/**
 * Base class for all SSH operations.
 */
public abstract class ASSHOperation implements IDiscoveryConstants, IECC
{
	private static final Logger fLogger = LoggerFactory.getLogger(ASSHOperation.class);
    /** enable to get debug information regardless of config settings */
    private static boolean MASTER_DEBUG = false;
    
    /** default number of max retries */
    private static final int DEFAULT_MAX_RETRIES = 1;
    /** the amount of time to pause between attempts, in milliseconds */
    private static final long SSH_RETRY_DELAY = (long)2000;
    
    /** name associated with struct value */
    protected String fAgentName;
    
    /** Whether there was a client error */
    protected boolean fClientError;
    /** Whether there was a connection error */
    protected boolean fConnectionError;
    /** Whether there was a command error */
    protected boolean fCommandError;
    
    
    /** the connection in use */
    protected SSHConnection fConnection;
    /** the configuration to use */
    protected SSHConfig fConfig;
    /** errors encountered */
    protected String fErrorMsg;
    
    /**
     * Constructs the object
     * 
     * @param config SSH operation configuration
     */
    public ASSHOperation(SSHConfig config)
    {
        this.fConfig = config;
    }
    
    /**
     * Constructs an SSH operation from previous operation (i.e. to run multiple
     * commands on same connection)
     * 
     * @param op parent operation
     */
    public ASSHOperation(ASSHOperation op)
    {
        // Shares the parent's SSHConfig reference and agent name, but not its connection or error
        // state; the connection is handed over separately through run(SSHConnection).
        this(op.fConfig);
        this.fAgentName = op.fAgentName;
    }
    
    /**
     * Performs the operation on a newly obtained connection
     */
    public void run()
    {
        // Passing null makes run obtain its own connection and dispose of it afterwards.
        run(null);
    }
    
    /**
     * Performs the operation, retrying on connection errors.
     * 
     * @param conn connection to execute command on.  If <code>null</code> a new connection will be created
     */
    public void run(SSHConnection conn)
    {
        this.fConnection = conn; // use given connection (if any)
        // Read once per run so the same choice governs both obtaining and disposing of connections
        // during this call.
        boolean useConnectionCache = Config.get().getBooleanProperty(MIDConfigParameter.MID_CONNECTION_CACHE, true);
        
        // determine max number of tries (usually 2)
        int maxTries = 1 + Config.get().getIntProperty(MIDConfigParameter.SSH_MAX_RETRIES, DEFAULT_MAX_RETRIES);
        // The retries setting counts extra attempts, so the default of 1 gives two tries. A
        // negative setting such as -3 would give -2, which is clamped here to a single try.
        if (maxTries < 1) maxTries = 1;
        
        for (int i = 0; i < maxTries; i++) {
            // Every attempt after the first clears the previous error state and waits
            // SSH_RETRY_DELAY (2000 ms) before trying again.
            boolean tried = i > 0;
            try {
                if (tried) {
                    debug("A connection error has occured. Reconnecting.");
                    resetErrors();
                    // a self-obtained connection was already released or killed; obtain a new one
                    if (fConnection != conn) fConnection = null;
                    Thread.sleep(SSH_RETRY_DELAY);
                }
                if (fConnection == null) {
                    setupConnection(useConnectionCache);
                    // fErrorMsg already holds the connection failure here. The continue skips the
                    // fConnectionError break check at the bottom, so the loop moves on to the next
                    // attempt until maxTries is used up.
                    if (fConnection == null) {
                        // skip operation
                        continue;
                    }
                } else {
                    // on a retry, reconnect the existing connection
                    if (tried) fConnection.reconnect();
                }
                // The boolean result is ignored here; success or failure is judged only from the
                // error fields, which subclasses set through isOperationOK.
                operation();
            }
            catch (Throwable t) {
                if (t instanceof InterruptedException) Thread.currentThread().interrupt();
                // add info to error message if necessary
                if ( ! hasError()) isOperationOK();
                // If nothing had recorded an error, the client's state was read first. When that
                // still shows no error and no message, the throwable itself is recorded as a
                // client error, e.g. an IOException's toString becomes fErrorMsg.
                if (!hasError()) {
                    if (fErrorMsg == null) {
                        fClientError = true;
                        fErrorMsg = t.toString();
                        fLogger.error(t);
                    }
                }
            }
            finally {
                // Runs on every attempt, including the continue path. cleanupConnection does not
                // clear fConnection; a later attempt clears a self-obtained one and obtains a new
                // one, and reconnects only a caller-supplied connection.
                cleanupConnection(conn, useConnectionCache);
            }
            // Only a connection error leads to another attempt; success, command errors and client
            // errors all end the loop.
            if ( ! fConnectionError) break;
        }
    }
    
    /**
     * Cleans up the connection, unless it was supplied by the caller.
     */
    private void cleanupConnection(SSHConnection conn, boolean useConnectionCache) {
        // A connection passed in by the caller is never released or killed here, because the
        // caller still owns it.
        if ((fConnection != null) && (fConnection != conn)) {
            if (useConnectionCache) {
                // release the connection
                fConnection.release();
                debug("Released connection " + fConnection);
            }
            else {
                // not cached, so kill it
                fConnection.kill();
            }
        }
    }
    
    /**
     * Sets up the connection for an operation, either from the connection
     * cache or directly from the factory.
     */
    private void setupConnection(boolean useConnectionCache) {
        // get a connection
        SSHConnectionFactory scf = new SSHConnectionFactory(fConfig,Config.get().getIntProperty(MIDConfigParameter.SSH_CONNECTIONS_PER_HOST, 3));
        // The cache lookup is keyed on the SSH type, the IP text, the port and the credential tag,
        // and the factory is passed along with them. The factory was built with the
        // SSH_CONNECTIONS_PER_HOST setting (default 3).
        if (useConnectionCache) {
            fConnection = (SSHConnection)ConnectionCache.instance().get(scf, CachedConnectionType.SSH,
                fConfig.getIP().toString(), fConfig.getPort(), fConfig.getCredentialTag());
        }
        else {
            // Without the cache, the connection comes straight from the factory, and
            // cleanupConnection kills it when the attempt ends.
            fConnection = (SSHConnection)scf.create(null);
        }
        
        // Client properties are applied to cached connections as well as new ones, so each
        // operation's timeout, port and debug settings take effect.
        if (fConnection != null) {
            // configure the client
            setSSHClientProperties(fConnection.getClient());
        }
        
        debug("Grabbed " + fConnection);
        String scfError = scf.getErrorMsg();
        // A non-empty factory error is appended after a colon, giving e.g. "SSH authentication or
        // connection failure: <factory message>".
        String errorDetail = StringUtil.notNil(scfError) ? ": " + scfError : "";
        if (fConnection == null) {
            fErrorMsg = "SSH authentication or connection failure" + errorDetail;
        }
    }
    
    
    /**
     * Actually performs the operation
     * 
     * @return boolean whether operation succeeded or not
     * @throws IOException 
     */
    abstract protected boolean operation() throws IOException;
    
    /**
     * Tells whether operation was successful on given connection
     * 
     * @return boolean
     */
    protected boolean isOperationOK() {
        // With no connection there is no client to read, so this returns false and leaves the
        // error fields as they are.
        if (fConnection == null) return false;
        SSHClient client = fConnection.getClient();
        fClientError = client.isClientError();
        fConnectionError = client.isConnectionError();
        fCommandError = client.hasCommandError();
        // Overwrites fErrorMsg with the client's error string, replacing any message set earlier
        // on this operation.
        fErrorMsg = client.getErrorStr();
        return ( ! hasError());        
    }
    
    /**
     * Tells whether operation was successful
     * 
     * @param op The previous SSHOperation used (with error info copied into this object)
     * @return boolean
     */
    protected boolean isOperationOK(ASSHOperation op) {
        // Used after a child operation, such as a file copy, ran on this connection, so that its
        // outcome becomes this operation's outcome.
        fClientError = op.fClientError;
        fConnectionError = op.fConnectionError;
        fCommandError = op.fCommandError;
        fErrorMsg = op.fErrorMsg;
        return ( ! op.hasError());        
    }
    
    /**
     * Re-sets the values currently used to determine success (i.e.
     * error fields and fErrorMsg)
     */
    private void resetErrors() {
        fClientError = false;
        fConnectionError = false;
        fCommandError = false;
        fErrorMsg = null;
    }

    /**
     * Tells whether an error occured.
     * 
     * @return boolean
     */
    protected boolean hasError() {
        // Any single flag or any non-null message counts as an error, so a message alone is enough
        // to fail the operation.
        return (fErrorMsg != null || fClientError || fConnectionError || fCommandError);
    }
    
    /**
     * Sets up the properties of the SSHClient.
     * 
     * @param client
     */
    protected void setSSHClientProperties(SSHClient client) {
        // The host name comes from the configured IP, not from the connection, so the client
        // targets fConfig's address.
        client.setHostName(fConfig.getIP().getAddressAsString());
        client.setTimeout(fConfig.getWaitMS());
        client.setPort(fConfig.getPort());
        client.setDebug(fConfig.isDebug());
        client.setDebugSsh(fConfig.isDebugSsh());
        client.setDebugSshCount(fConfig.getDebugSshCount());
        client.setKeyboardInteractive(fConfig.isKeyboardInteractive());
        client.setSSHDebugLogger();

        // Read SSH Socket timeout value, default is 120 seconds.
        client.setSocketTimeout(Config.get().getIntProperty(MIDConfigParameter.SSH_SOCKET_TIMEOUT, 120000));
    }
    
    /**
     * Prints debugging information
     * @param msg
     */
    protected void debug(String msg)    {
        // Messages are logged at info level, and only when the config's debug or SSH debug flag,
        // or MASTER_DEBUG, is on.
        if (fConfig.isDebug() || fConfig.isDebugSsh() || MASTER_DEBUG)
			fLogger.info(msg);
    }
    
    /**
     * Gets the connection used
     * @return Returns the connection.
     */
    public SSHConnection getConnection() {
        return fConnection;
    }
    
    /**
     * Gets the name associated with this struct value
     * 
     * @return Returns the agent name.
     */
    public String getAgentName() {
        return fAgentName;
    }

    /**
     * Name associated with the struct value
     * @param agentName The agentName to set.
     */
    public void setAgentName(String agentName) {
        this.fAgentName = agentName;
    }
    
    /**
     * Gets the error message associated with operation
     * @return Returns the errorMsg.
     */
    public String getErrorMsg()
    {
        return fErrorMsg;
    }
    
    public boolean isLocalhost()
    {
    	// True when the configured IP is one of this machine's addresses according to LocalIPs.
    	// SSHCommandOperation uses this to decide whether commands and files are handled locally.
    	return LocalIPs.get().isLocalIP(fConfig.getIP());
    }
}
