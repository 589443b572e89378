/*
 * Adapts PowerShell sessions to Apache Commons Pool: sessions are created through
 * PowerShellConnectionFactory, checked with isActive and closed when the pool destroys them.
 * createBadConnection builds a console-less placeholder session, wrapped together with the
 * exception that prevented a real one.
 */
package com.quavonia.mid.win.powershell.api;

import com.quavonia.mid.win.powershell.api.cred.ACredentialTestMethod;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.AConnectionPoolFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class PowerShellConnectionPoolFactory extends AConnectionPoolFactory<PowerShellSessionPoolKey, ConnectionWrapper<APowershellSession>> {

	/**
	 * One connection factory per pool factory, built with the provider from
	 * CredentialsProviderFactory.
	 */
	private final PowerShellConnectionFactory fConnFactory = new PowerShellConnectionFactory(CredentialsProviderFactory.getCredentialsProvider());

	@Override
	public void destroyObject(PowerShellSessionPoolKey key, PooledObject<ConnectionWrapper<APowershellSession>> pooledSession) {
		((APowershellSession) pooledSession.getObject().getConnection()).close();
	}

	@Override
	public boolean validateObject(PowerShellSessionPoolKey key, PooledObject<ConnectionWrapper<APowershellSession>> session) {
		// A session whose active flag was cleared, or whose powershell.exe has exited, fails
		// validation.
		return ((APowershellSession) session.getObject().getConnection()).isActive();
	}

	@Override
	public PooledObject<ConnectionWrapper<APowershellSession>> wrap(ConnectionWrapper<APowershellSession> session) {
		return new DefaultPooledObject<ConnectionWrapper<APowershellSession>>(session);
	}
	
	@Override
	protected ConnectionWrapper<APowershellSession> createConnection(PowerShellSessionPoolKey key) throws Exception {
		// Delegates creation to the connection factory's inherited getConnection(key, provider),
		// passing a provider from CredentialsProviderFactory.
		return fConnFactory.getConnection(key,CredentialsProviderFactory.getCredentialsProvider());
	}

	protected ConnectionWrapper<APowershellSession> createBadConnection(Exception e) {
		// The anonymous session uses the no-argument constructor, so it has no console or host,
		// and its type and credential test method are null; its only role is to carry the
		// exception e inside the wrapper.
		APowershellSession ps = new APowershellSession() {
			
			@Override
			protected void init() throws AutomationIOException, AuthenticationFailedException, CommandException {
			}
			
			@Override
			protected String getSessionType() {
				return null;
			}
			
			@Override
			protected ACredentialTestMethod getCredentialTestMethod() {
				return null;
			}
		};
		return new ConnectionWrapper<APowershellSession>(ps,e);
	}

}
