/*
 * Runs one SSH operation against a configured host, retrying while the SSH client reports a
 * connection error, and leaves error flags and a message on the instance for callers to read. run
 * takes a connection passed in by the caller, or else gets one from the connection cache or a new
 * factory connection. It then calls the subclass's operation and, in a finally block, releases or
 * kills any connection it obtained itself. Errors come from the SSH client through isOperationOK,
 * or are copied from a nested operation. Any set flag or non-null message counts as failure.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.communications.SSHClient;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.connections.CachedConnectionType;
import com.quavonia.mid.connections.ConnectionCache;
import com.quavonia.mid.connections.SSHConnection;
import com.quavonia.mid.probe.util.LocalIPs;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.IOException;

public abstract class ASSHOperation implements IDiscoveryConstants, IECC
{
	// master debug flag
	private static boolean MASTER_DEBUG = false;

	/**
	 * Retries after the first attempt: run adds 1 to this, so by default there are two attempts in
	 * all.
	 */
	private static final int DEFAULT_MAX_RETRIES = 1;
	private static final long SSH_RETRY_DELAY = 2000;

	protected String fAgentName;
	protected boolean fClientError;
	protected boolean fConnectionError;
	protected boolean fCommandError;
	protected SSHConnection fConnection;
	protected SSHConfig fConfig;
	protected String fErrorMsg;
	
	public ASSHOperation(SSHConfig config)
	{
		fConfig = config;
	}
	
	public ASSHOperation(ASSHOperation op)
	{
		this(op.fConfig);
		fAgentName = op.fAgentName;
	}
	
	public void run()
	{
		run(null);
	}

	/**
	 * A caller-supplied conn is reused on every attempt and is never released or killed here; when
	 * conn is null, each attempt sets up its own connection.
	 */
	public void run(SSHConnection conn)
	{
		fConnection = conn;

		boolean useConnectionCache = Config.get().getBooleanProperty(MIDConfigParameter.MID_CONNECTION_CACHE, true);
		int maxTries = 1 + Config.get().getIntProperty(MIDConfigParameter.SSH_MAX_RETRIES, DEFAULT_MAX_RETRIES);
		// Clamps a negative SSH_MAX_RETRIES so at least one attempt runs; for example, a setting
		// of 2 gives 3 attempts.
		if (maxTries < 1)
			maxTries = 1;
		for (int i = 0; i < maxTries; ++i)
		{
			boolean tried = i > 0;

			try
			{
				if (tried)
				{
					debug("A connection error has occured. Reconnecting.");
					resetErrors();
					// Drops a connection that the previous attempt already released or killed.
					fConnection = conn;
					// XXX how long to sleep? should maybe increase with each ?
					Thread.sleep(SSH_RETRY_DELAY);
				}  
				
				if (fConnection == null)
				{
					setupConnection(useConnectionCache);
					// On a failed setup, continue still runs the finally block but skips the
					// fConnectionError check below, so the attempt is repeated until maxTries is
					// used up, with fErrorMsg holding the setup failure.
					if (fConnection == null)
						continue;      
				}		
				else
				{
					if (tried)
						fConnection.reconnect();
				}
				
				operation();
			}
			catch (Throwable t)
			{
				if (t instanceof InterruptedException) Thread.currentThread().interrupt();
				// First tries to take the error state from the SSH client; only if nothing was
				// recorded there is the throwable itself stored as a client error.
				if (!hasError())
					isOperationOK();
				
				if (!hasError() && fErrorMsg == null)
				{
					fClientError = true;
					fErrorMsg = t.toString();
					Log.error(t);
				}
			}
			finally
			{
				cleanupConnection(conn, useConnectionCache);
			}
	
			// Any outcome other than a connection error ends the loop; after the last attempt, its
			// flags and message stay as the result.
			if (!fConnectionError)
				return;
		}
	}

	private void cleanupConnection(SSHConnection conn, boolean useConnectionCache)
	{
		if (fConnection != null)
		{
			// Returns only connections obtained in setupConnection: back to the cache when caching
			// is on, otherwise closed.
			if (fConnection != conn)
			{
				if (useConnectionCache)
				{
					fConnection.release();
					debug("Released connection " + fConnection);
				}
				else
					fConnection.kill();
			}
		}
	}

	private void setupConnection(boolean useConnectionCache)
	{
		// The factory is given a per-host connection limit, 3 unless SSH_CONNECTIONS_PER_HOST is
		// set.
		SSHConnectionFactory scf = new SSHConnectionFactory(fConfig, Config.get().getIntProperty(MIDConfigParameter.SSH_CONNECTIONS_PER_HOST, 3)); 
		if (useConnectionCache)
		{
			fConnection = (SSHConnection) 
				ConnectionCache.instance().
					get(scf, CachedConnectionType.SSH, fConfig.getIP().toString(), fConfig.getPort(), fConfig.getCredentialTag());
		}
		else
			fConnection = (SSHConnection) scf.create(null);
		
		if (fConnection != null)
			setSSHClientProperties(fConnection.getClient());

		debug("Grabbed " + fConnection);

		String scfError = scf.getErrorMsg();
		String errorDetail = StringUtil.notNil(scfError) ? ": "+ scfError : "";

		if (fConnection == null)
			fErrorMsg = "SSH authentication or connection failure" + errorDetail;
	}
	
	protected abstract boolean operation() throws IOException;

	/**
	 * Overwrites all three flags and fErrorMsg with the client's current state, so an earlier
	 * message is replaced, not appended to. With no connection, it returns false and leaves every
	 * field unchanged.
	 */
	protected boolean isOperationOK()
	{
		if (fConnection == null)
			return false;
		SSHClient client = fConnection.getClient();
		fClientError = client.isClientError();
		fConnectionError = client.isConnectionError();
		fCommandError = client.hasCommandError();

		fErrorMsg = client.getErrorStr();
		return !hasError();
	}

	/**
	 * Copies a nested operation's error state onto this one, so a failed sub-step shows up as this
	 * operation's failure.
	 */
	protected boolean isOperationOK(ASSHOperation op)
	{
		fClientError = op.fClientError;
		fConnectionError = op.fConnectionError;
		fCommandError = op.fCommandError;
		fErrorMsg = op.fErrorMsg;
		
		return !op.hasError();
	}
	
	private void resetErrors()
	{
		fClientError = false;
		fConnectionError = false;
		fCommandError = false;
		
		fErrorMsg = null;
	}

	protected boolean hasError()
	{
		return fErrorMsg != null || fClientError || fConnectionError || fCommandError;
	}
	
	protected void setSSHClientProperties(SSHClient client)
	{
		client.setHostName(fConfig.getIP().getAddressAsString());
		client.setTimeout(fConfig.getWaitMS());
		client.setPort(fConfig.getPort());

		client.setDebug(fConfig.isDebug());
		client.setDebugSsh(fConfig.isDebugSsh());
		client.setDebugSshCount(fConfig.getDebugSshCount());
		
		client.setKeyboardInteractive(fConfig.isKeyboardInteractive());

		client.setSSHDebugLogger();

		// Socket timeout defaults to 2*60*1000 = 120000 ms.
		client.setSocketTimeout(Config.get().getIntProperty(MIDConfigParameter.SSH_SOCKET_TIMEOUT, 2*60*1000));
	}
	
	protected void debug(String msg)
	{
	    // Logs when host-level debug or SSH debug is on, or when the class-wide flag is set.
	    if (fConfig.isDebug() || fConfig.isDebugSsh() || MASTER_DEBUG)
			Log.info(msg);
	}
	
	public SSHConnection getConnection() 
	{
		return fConnection;
	}

	public String getAgentName()
	{
		return fAgentName;
	}

	public void setAgentName(String agentName)
	{
		fAgentName = agentName;
	}

	public String getErrorMsg()
	{
		return fErrorMsg;
	}

	public boolean isLocalhost()
	{
		return LocalIPs.get().isLocalIP(fConfig.getIP());
	}
}
