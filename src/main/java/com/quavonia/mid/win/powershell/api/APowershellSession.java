/*
 * Base for a PowerShell session bound to one target host. It owns a PowerConsole process and turns
 * Java requests into PowerShell text, which always runs through the single execute method. The
 * main constructor starts the console, stores the host in $computer and publishes the console's
 * completion and failure markers as SNC_ environment variables. It then imports the Credentials,
 * ScriptAPI and RegistryAPI modules, so a missing module fails construction. Callers then run
 * testCredential, which records its outcome in fValidCredential, while subclasses supply init, the
 * credential test method and a session type.
 */
package com.quavonia.mid.win.powershell.api;

import com.quavonia.mid.probe.Powershell;
import com.quavonia.mid.probe.util.LocalIPs;
import com.quavonia.mid.win.powershell.api.commands.APowerConsoleCommand;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.commands.IPowerConsoleCommand;
import com.quavonia.mid.win.powershell.api.commands.PowerConsoleCommandState;
import com.quavonia.mid.win.powershell.api.cred.ACredentialTestMethod;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.EnvironmentModificationException;
import com.draritra.automation_common.integration.exceptions.ModuleNotFoundException;
import com.draritra.automation_common.integration.exceptions.PowerConsoleCommandException;
import com.draritra.automation_common.integration.exceptions.UnauthorizedAccessException;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class APowershellSession implements Closeable {

	/**
	 * Console that actually runs the commands; stays null when the no-argument constructor is
	 * used, since that path starts no process.
	 */
	protected PowerConsole fPc;
	protected List<String> fCmdArr = new ArrayList<String>();
	/**
	 * Every command passed to execute is appended here in run order, including the setup commands
	 * issued by the constructor.
	 */
	protected List<APowerConsoleCommand> fCmdHistory = new ArrayList<APowerConsoleCommand>();
	/**
	 * Becomes true only when testCredential sees the test command end in COMPLETE, or directly
	 * through setValidCredential.
	 */
	protected boolean fValidCredential = false;
	/**
	 * Stays false until a subclass calls setActive(true); execute clears it on a fatal command
	 * error and close clears it.
	 */
	protected boolean fIsActive = false;
	protected String fErrorMessage;
	protected String fHost;
	private Object fCmdSync = new Object(); //serializes command execution on the console

	//SHELL VAR NAMING
	protected static final String SHELL_TRUE = "$true";

	protected static final String SHELL_FALSE = "$false";

	/**
	 * Name of the shell variable that receives the credential test command's result; getPsVar
	 * turns it into $cred.
	 */
	protected static final String SHELL_CREDENTIAL_PARAM_NAME = "cred";

	/**
	 * Shell variable that the constructor sets to fHost, so scripts see the target as $computer.
	 */
	protected static final String SHELL_TARGET_HOST_PARAM_NAME = "computer";

	/**
	 * Prefix added by getSncVarName, so environment variables set from Java land as
	 * $env:SNC_<name> and stay apart from the shell's own variables.
	 */
	private static final String SNC_VAR_PREFIX_NAMESPACE = "SNC_";

	/**
	 * Names under which the console's completion and failure marker strings are published to the
	 * shell as environment variables.
	 */
	private static final String SNC_VAR_CMD_COMPLETE = "cmdCmpl";

	private static final String SNC_VAR_CMD_FAILURE = "cmdFail";

	private static final String SHELL_VAR_PREFIX = "$";

	protected static final String IMPORT_MODULE = "Import-Module";
	
	private static final String CREDENTIALAPI = "Credentials";
	
	private static final String SCRIPTAPI = "ScriptAPI";
	
	private static final String REGISTRYAPI = "RegistryAPI";
	
	private static final String USERNAME = "username";// reserved for usage with instances where we require setting/getting an environment var of username between powershell and java
	
	private static final String PASSWORD = "password";// reserved for usage with instances where we require setting/getting an environment var of password between powershell and java
	
	protected APowershellSession(String host) throws AutomationIOException, AuthenticationFailedException, CommandException {
		super();
		fHost = host;
		// The console must exist before any variable or module call, because each of those goes
		// through execute and therefore fPc.
		fPc = new PowerConsole();
		boolean started = false;
		try {
		setShellVariable(SHELL_TARGET_HOST_PARAM_NAME, fHost);
		// Example: this runs $env:SNC_cmdCmpl = "<PowerConsole.CMD_COMPLETE>", making the marker
		// strings readable from within the shell.
		setEnvironmentVariable(SNC_VAR_CMD_COMPLETE, PowerConsole.CMD_COMPLETE);
		setEnvironmentVariable(SNC_VAR_CMD_FAILURE, PowerConsole.CMD_FAILURE);
		
		// Each import throws ModuleNotFoundException if the module is not listed on PSModulePath,
		// which aborts construction.
		importModule(CREDENTIALAPI);
		importModule(SCRIPTAPI);
		importModule(REGISTRYAPI);
		started = true;
		} finally {
			if (!started) {
				try {
					fPc.close();
				} catch (IllegalStateException e) {
					// the console is gone already; keep the setup failure
				}
			}
		}
	}
	
	/**
	 * Builds an empty session without a console, host or modules; the placeholder built by
	 * createBadConnection uses it.
	 */
	protected APowershellSession() {
		super();
	}

	/* INIT, EXECUTE, TEST IMPL */

	protected abstract void init() throws AutomationIOException, AuthenticationFailedException, CommandException;

	/**
	 * Used for determining the session type during execution time.
	 * @return the session type
	 */
	protected abstract String getSessionType();
	
	/* PUBLIC UTIL */

	/**
	 * Are we trying to conn to the local machine
	 * @param host
	 * @return true if the host is a local address
	 */
	protected static boolean isLocalhost(String host) {
		// Parses the text as an IPv4 address and asks LocalIPs whether it belongs to this machine.
		return LocalIPs.get().isLocalIP(IPAddressV4.get(host));
	}

    /**
     * Prefixes each double quote, dollar sign and backtick with a backtick so the text can sit
     * inside a double-quoted PowerShell string without ending it or expanding variables; for
     * example a"b$c becomes a`"b`$c. Null or empty input yields an empty string, and all other
     * characters pass through unchanged.
     */
    public static String escapePowershellSpecialChars(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }

        StringBuilder escapedString = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"': escapedString.append("`\""); break;
                case '$': escapedString.append("`$"); break;
                // Doubling the backtick keeps an input backtick from acting as PowerShell's escape
                // character on whatever follows it.
                case '`': escapedString.append("``"); break;
                default: escapedString.append(c); break;
            }
        }
        return escapedString.toString();
    }

	/**
	 * Get fully quantified PS var name
	 * @param name
	 * @return the namespaced variable name
	 */
	protected String getSncVarName(String name) {
		// Example: getSncVarName("cmdCmpl") returns SNC_cmdCmpl; no sigil is added, so callers
		// choose between $env: and $ themselves.
		return SNC_VAR_PREFIX_NAMESPACE + name;
	}

	/**
	 * Get PS var
	 * @param name
	 * @return the PS variable reference
	 */
	protected String getPsVar(String name) {
		return getPsVar(name, false);
	}

	/**
	 * Get PS var, default method will not include the namespace
	 * @param name
	 * @param wrap
	 * @return the PS variable reference
	 */
	protected String getPsVar(String name, boolean wrap) {
		// Example: getPsVar("cred") yields $cred, while getPsVar("cred", true) yields $SNC_cred.
		String v = SHELL_VAR_PREFIX;
		if (wrap) {
			v += getSncVarName(name);
		} else {
			v += name;
		}
		return v;
	}

	/**
	 * Loads a PS Module if it exists on the target system. Make sure the PSModules Path is set
	 * @param moduleName
	 * @throws AutomationIOException
	 * @throws ModuleNotFoundException
	 */
	public void importModule(String moduleName) throws AutomationIOException, CommandException {
		// The script scans Get-Module -List for an exact name match and prints the console's
		// failure marker when none is found; the SNC_ helper variables remain in the shell
		// afterwards.
		APowerConsoleCommand modTestCmd = new GenericCommand(
					  "$SNC_modList = Get-Module -List; "
					  + "$SNC_modExists = $false; "
					  + "forEach($SNC_module in $SNC_modList) { if ($SNC_module.Name -eq \"" + moduleName + "\") { $SNC_modExists = $true } }"
					  + " if (!$SNC_modExists) { Write-Host " + PowerConsole.CMD_FAILURE + " }");
		execute(modTestCmd);
		// Only after the check passes is the module imported; -force reloads it even if it is
		// already loaded.
		if (!modTestCmd.commandSuccessful()) {
			throw new ModuleNotFoundException("Module " + moduleName + " could not be found");
		}
		execute(new GenericCommand(IMPORT_MODULE + " -force " + moduleName));
	}

	/**
	 * Check if we are able to auth the user
	 * @return true if the credential was validated
	 */
	public boolean authenticationSuccessful() {
		return fValidCredential;
	}

	/**
	 * Set if we have a valid cred
	 * @param validCred
	 */
	public void setValidCredential(boolean validCred) {
		fValidCredential = validCred;
	}

	/**
	 * Is thread active and ps handler active
	 * @return true if the session is usable
	 */
	public boolean isActive() {
		// Both must hold: the flag covers explicit closing or fatal errors, and isShellActive
		// covers the powershell.exe process having exited on its own.
		return fIsActive && fPc.isShellActive();
	}

	/**
	 * Get the target host
	 * @return the target host
	 */
	public String getHost() {
		return fHost;
	}

	/**
	 * Execute a PS command on this session
	 * @param cmd
	 * @return the standard output of the command
	 * @throws AutomationIOException 
	 * @throws CommandException
	 */
	public String execute(APowerConsoleCommand cmd) throws AutomationIOException, CommandException {
		// The lock lets only one command at a time reach the console, since PowerConsole tracks a
		// single current command and its output.
		synchronized (fCmdSync) {
			String outputString;
			fCmdHistory.add(cmd);
			// Blocks until the console reports that the command has left the RUNNING state, or
			// throws if the process dies meanwhile.
			fPc.execute(cmd);
			try {
				cmd.checkResult();
			} catch (PowerConsoleCommandException e) {
				// A fatal error marks the session inactive, so isActive turns false and pool
				// validation can drop it; the exception is rethrown either way.
				if (e.isFatal()) {
					setActive(false);
				}
				throw e;
			}
			// Only standard output is returned; error output stays on the command object for
			// callers that inspect it.
			outputString = cmd.getOutputString(IPowerConsoleCommand.OutStreamTypes.STD);
			return outputString;
		}
	}

	/**
	 * Get an appropriate test method for the credential
	 * @return the credential test method
	 */
	protected abstract ACredentialTestMethod getCredentialTestMethod();

	/**
	 * Test to see if the target machine is accessible using the credential
	 * @param cr
	 * @throws AuthenticationFailedException
	 * @throws AutomationIOException 
	 * @throws CommandException
	 */
	public void testCredential(Credential cr) throws AutomationIOException, AuthenticationFailedException, CommandException {

		ACredentialTestMethod m = getCredentialTestMethod();

		// Username and password pass through Powershell.encryptWithDPAPI and are stored as
		// $env:SNC_username and $env:SNC_password before the test command runs.
		setEnvironmentVariable(USERNAME, Powershell.encryptWithDPAPI(cr.getUsername()));
		setEnvironmentVariable(PASSWORD, Powershell.encryptWithDPAPI(cr.getPassword()));


		// The command text is $cred = followed by the test method's command, so its result stays
		// in $cred within this shell.
		APowerConsoleCommand cmd = new GenericCommand(getPsVar(SHELL_CREDENTIAL_PARAM_NAME) + " = " + m.getTestCommand());
		cmd.setStrictErrorParsing(true);
		
		// Any console command exception, unauthorized or otherwise, is reported as
		// AuthenticationFailedException naming the host and method type; other exceptions from
		// execute propagate unchanged.
		fValidCredential = false;
		try {
			execute(cmd);
		} catch (UnauthorizedAccessException e) {
			throw new AuthenticationFailedException("Unable to authenticate to host " + fHost + " using " + m.getMethodType());
		} catch (PowerConsoleCommandException e) {
			throw new AuthenticationFailedException("Unable to authenticate to host " + fHost + " using " + m.getMethodType());
		}
		
		// A command that ran without throwing can still be unsuccessful, and that also counts as
		// failed authentication.
		if (!cmd.commandSuccessful()) {
			throw new AuthenticationFailedException("Unable to authenticate to host " + fHost + " using " + m.getMethodType());
		}
		// fValidCredential becomes true only in the COMPLETE state; any other state returns
		// silently and leaves the flag false.
		if (cmd.getCommandState().getState() == PowerConsoleCommandState.State.COMPLETE) {
			fValidCredential = true;
		}
	}

	/* SHUTDOWN */

	@Override
	public void close() {
		Logger log = LoggerFactory.getLogger(APowershellSession.class);
		log.debug("%s closing", new Object[]{this.getClass().getSimpleName()});
		// The flag is cleared first, so isActive already reports false while the console is
		// shutting down.
		fIsActive = false;
		fPc.close();
		log.debug("%s closed", new Object[]{this.getClass().getSimpleName()});
	}

	/* CONFIG */

	public void setEnvironmentVariables(Map<String, String> envVars) throws AutomationIOException, CommandException {
		// Entries are set one command at a time in the map's iteration order; the first failure
		// stops the loop, leaving earlier entries already set.
		for (Map.Entry<String, String> entry : envVars.entrySet()) {
			setEnvironmentVariable(entry.getKey(), entry.getValue());
		}
	}

	public void setEnvironmentVariable(String key, String value) throws AutomationIOException, CommandException {
        final String escapedKey = escapePowershellSpecialChars(key);
        final String escapedValue = escapePowershellSpecialChars(value);
		// Example: key cmdCmpl and value x yield $env:SNC_cmdCmpl = "x"; both parts are escaped
		// first, and the key always gets the SNC_ prefix.
		APowerConsoleCommand cmd = new GenericCommand("$env:" + getSncVarName(escapedKey) + " = \"" + escapedValue + "\"", true);

		execute(cmd);
		// An unsuccessful command becomes EnvironmentModificationException carrying the unescaped
		// key in its message.
		if (!cmd.commandSuccessful()) {
			throw new EnvironmentModificationException("Unable to set environment variable: " + key);
		}
	}

	public void setShellVariables(Map<String, String> envVars) throws AutomationIOException, CommandException {
		for (Map.Entry<String, String> entry : envVars.entrySet()) {
			setShellVariable(entry.getKey(), entry.getValue());
		}
	}

	public void setShellVariable(String key, String value) throws AutomationIOException, CommandException {
		final String escapedKey = escapePowershellSpecialChars(key);
		final String escapedValue = escapePowershellSpecialChars(value);
		// Unlike setEnvironmentVariable, no SNC_ prefix is added: key computer gives $computer =
		// "<value>" as a plain session variable.
		APowerConsoleCommand cmd = new GenericCommand(SHELL_VAR_PREFIX + escapedKey + " = \"" + escapedValue + "\"", true);

		execute(cmd);
		if (!cmd.commandSuccessful()) {
			throw new EnvironmentModificationException("Unable to set shell variable: " + key);
		}
	}

	/**
	 * Is the shell currently actively executing commands and or have we not closed it yet.
	 * @param active
	 */
	protected void setActive(boolean active) {
		fIsActive = active;
	}
}
