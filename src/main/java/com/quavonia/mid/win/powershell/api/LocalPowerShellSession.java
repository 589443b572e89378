/*
 * Session for the machine the agent itself runs on, reported as type wmi and testing credentials
 * with WMICredentialTestMethod; it starts impersonation in init and ends it in close before
 * shutting the console down.
 */
package com.quavonia.mid.win.powershell.api;

import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.cred.ACredentialTestMethod;
import com.quavonia.mid.win.powershell.api.cred.WMICredentialTestMethod;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;

public class LocalPowerShellSession extends APowershellSession {

	private static final String SESSION_TYPE = "wmi";

	public LocalPowerShellSession(String host) throws AuthenticationFailedException, AutomationIOException, CommandException {
		super(host);
		// Marked active only after the base constructor has started the console and imported the
		// modules.
		setActive(true);
	}

	@Override
	protected void init() throws AutomationIOException, AuthenticationFailedException, CommandException {
		// The result of startImpersonation is kept in $context so close can pass it back to
		// endImpersonation.
		execute(new GenericCommand("$context = startImpersonation"));
	}

	@Override
	public void close() {
		try {
			// Errors are swallowed because the console may already be gone, and the base close
			// still runs.
			execute(new GenericCommand("endImpersonation $context"));
		} catch (AAutomationException e) {
			// no-op -- we expect the session to be closed
		} finally {
			super.close();
		}
	}

	@Override
	protected ACredentialTestMethod getCredentialTestMethod() {
		return new WMICredentialTestMethod();
	}

	@Override
	protected String getSessionType() {
		return SESSION_TYPE;
	}

}
