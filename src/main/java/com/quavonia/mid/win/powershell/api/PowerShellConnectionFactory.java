/*
 * Creates PowerShell sessions for the keyed connection pool in two steps: first an unauthenticated
 * session chosen by the key's type, then a credential test and init that yield a wrapped, usable
 * session. Only Windows credentials are requested from the provider.
 */
package com.quavonia.mid.win.powershell.api;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnauthorizedAccessException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.Closeable;

public class PowerShellConnectionFactory extends AKeyedConnectionFactory<PowerShellSessionPoolKey, ConnectionWrapper<APowershellSession>> {

	public PowerShellConnectionFactory(ICredentialsProvider credentialsProvider) {
		super(credentialsProvider);
	}

	protected CredentialType[] getCredentialTypes() {
		return new CredentialType[]{CredentialType.WINDOWS};
	}

	@Override
	public Closeable getUnauthorizedConnection(PowerShellSessionPoolKey key) throws AutomationIOException,
			CommandException, AutomationAuthenticationException {
		// Type wmi matches LocalPowerShellSession's session type and runs on this machine; every
		// other type is treated as remote.
		if (key.getType().equals("wmi")) {
			return new LocalPowerShellSession(key.getTarget());
		}
		return new RemotePowerShellSession(key.getTarget());
	}

	@Override
	public ConnectionWrapper<APowershellSession> getConnection(Closeable unauthorizedConnection,
			PowerShellSessionPoolKey key, Credential credential) throws AutomationIOException,
			AutomationAuthenticationException, CommandException, UnknownException {


		APowershellSession ps = (APowershellSession) unauthorizedConnection;

		// The credential is tested before init, so init runs only when the test command did not
		// throw.
		ps.testCredential(credential);
		
		try {
			ps.init();
		} catch (UnauthorizedAccessException ex) {
			throw new AuthenticationFailedException(ex.getMessage());
		}

		return new ConnectionWrapper<APowershellSession>(ps);
	}

}
