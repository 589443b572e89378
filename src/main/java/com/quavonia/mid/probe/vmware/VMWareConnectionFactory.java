/*
 * Opens logged-in vCenter/ESX web-service sessions (vijava ServiceInstance) for the keyed
 * connection pool, trying the VMware credentials the provider offers. A rejected login is an
 * authentication failure; an unreachable or malformed URL is an I/O failure.
 */
package com.quavonia.mid.probe.vmware;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.Closeable;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class VMWareConnectionFactory extends AKeyedConnectionFactory<VMWareConnectionFactoryKey, ConnectionWrapper<ServiceInstance>> {

	public VMWareConnectionFactory(ICredentialsProvider credentialsProvider) {
		super(credentialsProvider);
	}

	protected CredentialType[] getCredentialTypes() {
		return new CredentialType[] { CredentialType.VMWARE };
	}

	/** Nothing is opened before a credential is at hand. */
	@Override
	protected Closeable getUnauthorizedConnection(VMWareConnectionFactoryKey key) throws AutomationIOException,
			AutomationAuthenticationException, CommandException, UnknownException {
		return null;
	}

	@Override
	protected ConnectionWrapper<ServiceInstance> getConnection(Closeable unauthorizedConnection, VMWareConnectionFactoryKey key,
			Credential credential) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		try {
			ServiceInstance si = new ServiceInstance(new URL(key.getUrl()), credential.getUsername(), credential.getPassword(), false);
			return new ConnectionWrapper<ServiceInstance>(si);
		} catch (InvalidLogin e) {
			throw new AuthenticationFailedException("Login to " + key.getUrl() + " failed for user " + credential.getUsername());
		} catch (MalformedURLException e) {
			throw new AutomationIOException("Invalid vCenter URL " + key.getUrl(), e);
		} catch (RemoteException e) {
			// some servers report a rejected login only as a fault message
			if (String.valueOf(e.getMessage()).contains("InvalidLogin"))
				throw new AuthenticationFailedException("Login to " + key.getUrl() + " failed for user " + credential.getUsername());
			throw new AutomationIOException("Cannot connect to " + key.getUrl() + ": " + e.getMessage(), e);
		}
	}
}
