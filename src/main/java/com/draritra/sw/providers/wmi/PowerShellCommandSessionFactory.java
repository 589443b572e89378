/*
 * Prepares a local PowerShell session for running commands against a Windows target and decides
 * whether those commands go through a remote session. getConnection loads a fixed set of script
 * modules, applies WinRM settings and sets the $computer variable. It then runs a
 * CreatePSSessionWithComputerName statement, with or without a $cred credential and an optional
 * JEA configuration name, and treats $ps output longer than three characters as a working remote
 * session. The parent factory's getConnection is also called when a credentialed attempt fails,
 * and in the credential-free path whenever the target is not a local address. Every path returns
 * the PowerShellCommandWrapper around the original session, with its credential and remote flags
 * set.
 */
package com.draritra.sw.providers.wmi;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.Powershell;
import com.quavonia.mid.probe.util.LocalIPs;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.PowerShellConnectionFactory;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.quavonia.mid.win.powershell.api.RemotePowerShellSession;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.Closeable;

public class PowerShellCommandSessionFactory extends PowerShellConnectionFactory {
	public static final String WINRM_HTTPS_WORKING_MODE = "https";
	public static final String DEFAULT_WINRM_HTTP_REMOTE_PORT = "5985";
	public static final String DEFAULT_WINRM_HTTPS_REMOTE_PORT = "5986";

	public PowerShellCommandSessionFactory(ICredentialsProvider credentialsProvider) {
		super(credentialsProvider);
	}

	@Override
	public ConnectionWrapper<APowershellSession> getConnection(final Closeable unauthorizedConnection,
			final PowerShellSessionPoolKey key, final Credential credential)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {

		// The unauthorized connection must be an APowershellSession; any other type fails this
		// cast with ClassCastException.
		final APowershellSession ps = (APowershellSession) unauthorizedConnection;
		// Modules load from scripts\PowerShell under the process working directory. The imports
		// run before any command that calls getCredential or CreatePSSessionWithComputerName.
		importPowerShellModule(ps, "PSRemoteSession.psm1");
		importPowerShellModule(ps, "LaunchProc.psm1");
		importPowerShellModule(ps, "Get-PEB.psm1");
		importPowerShellModule(ps, "WMIFetch.psm1");
		importPowerShellModule(ps, "XMLUtil.psm1");
		importPowerShellModule(ps, "DiagnosticsUtil.psm1");
		importCredentialsModule(ps);
		// WinRM settings are pushed into the session as environment variables through
		// setEnvironmentVariable.
		RemotePowerShellSession.setWinRMConfig(ps::setEnvironmentVariable);
		final PowerShellCommandWrapper wrapper = new PowerShellCommandWrapper(ps);
		final PowerShellCommandExecutor executor = new PowerShellCommandExecutor(
				wrapper.getConnection());

		// Later statements refer to the target only as $computer, so this must be set before any
		// session command runs.
		wrapper.getConnection().setShellVariable("computer", key.getTarget());

		// The script's empty catch swallows any error from enabling remoting, so a refusal does
		// not stop setup.
		executor.executeSimple("try{Enable-PSRemoting –Force}catch{}");
		// Targets with a local address never get a credentialed session attempt, even when a
		// credential is present.
		final boolean isLocalHost = LocalIPs.get().isLocalIP(IPAddressV4.get(key.getTarget()));

		if (!isLocalHost && isCredNeeded(key, credential)) {
			// Username and password are stored DPAPI-encrypted in environment variables, and they
			// are set before getCredential runs to build $cred.
			wrapper.getConnection().setEnvironmentVariable("username", Powershell.encryptWithDPAPI(credential.getUsername()));

			wrapper.getConnection().setEnvironmentVariable("password", Powershell.encryptWithDPAPI(credential.getPassword()));

			wrapper.setUseCred(true);

			executor.executeSimple("$cred = getCredential");
			final String jeaCommand = getJEACommandData(credential);
			final String command = generatePSConnectionCommand(executor, jeaCommand, true);

			// On success the credential is marked valid and the wrapper remote. On failure both
			// flags stay unset and the same session and credential go to the parent factory.
			final boolean isRemote = isRemoteCredSuccess(executor, command);
			if (isRemote) {
				wrapper.getConnection().setValidCredential(true);
				wrapper.setIsRemote(isRemote);
			} else {
				super.getConnection((Closeable) wrapper.getConnection(), key, credential);
			}

		} else {
			// The credential-free path uses no JEA username suffix and no -Credential switch.
			final String jeaCommand = getJEACommandData(null);
			final String command = generatePSConnectionCommand(executor, jeaCommand, false);

			final boolean isRemote = isRemoteCredSuccess(executor, command);
			// The remote flag reflects the attempt even for local targets; the parent factory is
			// consulted only for targets that are not local.
			wrapper.setIsRemote(isRemote);
			if (!isLocalHost) {
				super.getConnection((Closeable) wrapper.getConnection(), key, credential);
			}
		}

		// Callers get this wrapper in every branch, whatever the parent factory returned.
		return wrapper;
	}

	private String generatePSConnectionCommand(PowerShellCommandExecutor executor, String jeaCommand, boolean withCred)
			throws CommandException, AutomationIOException {
		// E.g. with JEA text " -ConfigurationName ep" and withCred true, the statement is
		// "$ps=CreatePSSessionWithComputerName -Host $computer -ConfigurationName ep -Credential
		// $cred  -ErrorAction SilentlyContinue". SilentlyContinue keeps a failed connection from
		// raising a script error, and the outcome is judged from $ps afterwards.
		final String credString = withCred ? " -Credential $cred " : " ";
		final String command = "$ps=CreatePSSessionWithComputerName -Host $computer" + jeaCommand + credString
				+ " -ErrorAction SilentlyContinue";
		return command;
	}

	private boolean isCredNeeded(PowerShellSessionPoolKey key, Credential credential) {
		// A non-empty affinity credential id on the key forces the credentialed path, even if the
		// credential itself is null or incomplete.
		if (StringUtil.notNil(key.getAffinityCredentialId())) {
			return true;
		} else if (credential != null && StringUtil.notNil(credential.getUsername())
				&& StringUtil.notNil(credential.getPassword())) {
			return true;
		}
		return false;

	}

	private String getJEACommandData(Credential credential) {
		// Both settings are read from the service configuration on every call; the username suffix
		// defaults to off.
		final boolean isAppendUserName = Config.get().getBooleanProperty("mid.sa.powershell.append_jea_username",
				false);
		final String jeaPoint = Config.get().getProperty("mid.sa.powershell.jea");
		String jeaCommand = "";
		// Example: jea "ep", append flag on and user "svc" give " -ConfigurationName ep_svc". With
		// no jea property the result is "" and the statement names no configuration.
		if (StringUtil.notNil(jeaPoint)) {
			jeaCommand += " -ConfigurationName " + jeaPoint;
			if (isAppendUserName && credential != null) {
				jeaCommand += "_" + credential.getUsername();
			}
		}
		return jeaCommand;
	}

	private boolean isRemoteCredSuccess(PowerShellCommandExecutor ex, String remoteSessionStmt)
			throws CommandException, AutomationIOException {
		ex.executeSimple(remoteSessionStmt);
		// Prints $ps back as text. Null or empty output means no session, and only output longer
		// than three characters counts as a remote session.
		final String ps = ex.executeSimple("$ps");
		if (StringUtil.nil(ps))
			return false;
		final boolean isRemote = ps.length() > 3;
		return isRemote;
	}

	private void importPowerShellModule(APowershellSession ps, String moduleName)
			throws CommandException, AutomationIOException {
		// The path is built from the working directory with backslash separators, so the scripts
		// folder must sit under the directory the process starts in.
		final String currentDir = System.getProperty("user.dir");
		GenericCommand command = new GenericCommand(
				"import-module \"" + currentDir + "\\scripts\\PowerShell\\" + moduleName + "\"");
		ps.execute(command);
	}	
	
	private void importCredentialsModule(APowershellSession ps)
			throws CommandException, AutomationIOException {
		final String currentDir = System.getProperty("user.dir");
		GenericCommand commandImportModuleCred = new GenericCommand("import-module \"" + currentDir + "\\scripts\\PowerShell\\WinRMAPI\\Credentials\\Credentials.psm1\"");
		ps.execute(commandImportModuleCred);		
	}	
}
