/*
 * Runs a command on a remote host over SSH as a probe and turns what it prints into the probe
 * result. probe() verifies the MAC address and then takes one of two paths: probeWithSNC borrows a
 * pooled SNC SSH session, checks the shell, expands parameters, renders scripts and privileged
 * wrapping, prepends a path and executes, while probeWithJ2SSH hands the command to an
 * SSHCommandOperation. Both paths keep encrypted parameter references in the stored
 * "command_to_run" and decrypt only the copy that is executed. Both then split the output with
 * demux and record stderr through setError before createOutputResult. Subclasses change how
 * scripts are packaged by overriding renderScripts.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.probe.ssh.SSHCommandOperation;
import com.quavonia.mid.probe.ssh.SSHConfig;
import com.quavonia.mid.probe.util.ProbeReaper;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.UnixMACAddressVerification;
import com.quavonia.mid.snc_ssh.PrivilegedCommandRequest;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.quavonia.mid.snc_ssh.SSHExecutor;
import com.quavonia.mid.snc_ssh.ShellScript;
import com.quavonia.mid.snc_ssh.ShellUtil;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.automation_common.integration.exceptions.SSHScriptTransferException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.ParameterEncrypter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSHCommand extends SSHProbe {
    /**
     * Used twice around the run directory to build the separator that demux looks for in stdout.
     */
    private static final String DEMARCATOR = "XXX";
    private static final String RUN_DIRECTORY = "run_directory";
    private static final Logger fLogger = LoggerFactory.getLogger(SSHCommand.class);
    /**
     * Matches a ${name} reference and captures the name; group 1 may be empty, as in "${}".
     */
    private static final Pattern PARAM_SUBSTITUTION_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

    /**
     * Starts from the SNC config in probeWithSNC and can only be switched on afterwards, by the
     * privileged request; passed to the executor.
     */
    protected boolean fNeedsTerminal;
    private PrivilegedCommandProvider fPrivProvider;

    /**
     * Taken from the parameter allow_unsupported_shells, default false; when true, the shell check
     * in probeWithSNC is skipped and scripts may be rendered on any shell.
     */
    private boolean fIsUnsupportedShell;

    public SSHCommand(Map<String, String> parameters) {
        super(parameters);
        fResult = null;
        fPrivProvider = PrivilegedCommandProvider.get();
        fIsUnsupportedShell = getBooleanParameter("allow_unsupported_shells", false);
    }
    
    /**
     * Lets the caller supply the privileged command provider instead of the shared one from
     * PrivilegedCommandProvider.get().
     */
    public SSHCommand(Map<String, String> parameters, PrivilegedCommandProvider privProvider) {
        super(parameters);
        fResult = null;
        fPrivProvider = privProvider;
        fIsUnsupportedShell = getBooleanParameter("allow_unsupported_shells", false);
    }

    @Override
	public void probe() throws AAutomationException {
        // Base probe work and MAC verification both happen before any connection is opened.
        super.probe();
    	verifyMACAddress(new UnixMACAddressVerification());

    	// useSNC may also set the use_snc_ssh parameter as a side effect, so later calls in this
    	// probe see the same choice.
    	if(useSNC())
    		probeWithSNC();
		else
			probeWithJ2SSH();
	}
    
    public boolean getIsUnsupportedShell() {
    	return fIsUnsupportedShell;
    }

    protected void probeWithSNC() throws AutomationAuthenticationException, CommandException, AutomationIOException, InvalidComponentParameterException, UnknownException {
    	long startTime = -1, endTime = -1;

		SNC_SSHConfig sshConfig = new SNC_SSHConfig(this);
		fNeedsTerminal = sshConfig.isUseTerminal();
		fDebug = sshConfig.isDebugLogging();

		debug("Using SNC SSH...");

		SNC_SSHSession session = null;
		ConnectionWrapper<SNC_SSHSession> wrapper = null;

		setTimeoutMs(sshConfig.getCommandTimeoutMS());
		// Scheduled before the session is borrowed so slow connects are covered too; the outer
		// finally always cancels it.
		ScheduledFuture<?> timeout = ProbeReaper.scheduleTimeout(this);

		try {
			startTime = System.currentTimeMillis();
			wrapper = getSession(sshConfig);
			session = wrapper.getConnection();
			endTime = System.currentTimeMillis();
			// Logged only when the clock actually advanced.
			if(endTime > startTime)
				debug("Time to get session is: " + (endTime-startTime));

			// isSessionOk throws on a failed status after writing an empty result; the outer
			// finally still cancels the timeout and returns the session.
			if (!isSessionOk(wrapper))
				return;

			ShellUtil su = new ShellUtil(fDebug);

			// A missing shell and an unrecognised shell both fail the probe with an empty result
			// unless unsupported shells are allowed.
			if (!fIsUnsupportedShell && !su.isSupportedShell(session)) {
				String shell = su.getShell(session);
				String errorMessage = StringUtil.nil(shell)
						? "No shell detected and probe parameter 'allow_unsupported_shells' is set to 'false'"
						: new StringBuilder("Unsupported shell, '").append(shell)
							.append("', and probe parameter 'allow_unsupported_shells' is set to 'false'. Supported shells are ")
							.append(su.getSupportedShells()).toString();

				fail(errorMessage);
				return;
			}

			// Falls back to the "name" parameter when command_to_run is absent.
			String commandString = getRawParameter("command_to_run",
					getRawParameter("name"));
			// Encrypted ${name} references become their encrypted values here, so the command
			// stored back at the put below never holds plain text; decryption waits until after
			// that put.
			commandString = substituteEncryptedParams(commandString);
			StringBuilder command = new StringBuilder(commandString);

			// A multi-line command forces run-in-file mode, which makes renderScripts skip
			// rendering scripts as functions.
			if(command.indexOf("\n") >= 0) {
				su.setRunInFile(true);
			}

			boolean skipSimpleParameterSubstitution = getBooleanParameter(
					"skip_simple_parameter_substitution", false);

			// expandSimpleParams might set an error
			// we only renderScripts if there isn't an error
			if (!skipSimpleParameterSubstitution)
				expandSimpleParams(su, command);

			// store the list of script names contained in the
			// command
			List<ShellScript> scripts = su.loadScripts(command, fParameters);

            // process privileged command and render scripts if there wasn't an error
            if (!haveError()) {
                PrivilegedCommandRequest privilegedCommandRequest = new PrivilegedCommandRequest(sshConfig, session, fPrivProvider);
                
                // Lets the request rewrite the command for privileged execution; any warning it
                // produced is copied onto this probe next.
                privilegedCommandRequest.buildCommand(su, scripts, command);
                privilegedCommandRequest.propagateWarning(this);

                // A terminal is requested only when the config does not forbid it and the request
                // needs a processor.
                if (!sshConfig.isForbidTerminal()
                        && privilegedCommandRequest.needProcessor(scripts, command))
                    fNeedsTerminal = true;

                commandString = command.toString();
                // The still-encrypted form is saved before decryption so the probe's parameters
                // never carry decrypted values.
                fParameters.put("command_to_run", commandString);
                command = new StringBuilder(decryptCommand(command.toString()));

                this.renderScripts(su, command, session, scripts, sshConfig, privilegedCommandRequest);

                // The OR keeps the terminal on if any earlier step already enabled it.
                fNeedsTerminal |= privilegedCommandRequest.isTerminalNeeded();
            }

			prependPath(su, command, session, sshConfig);

			// Any error from substitution, script rendering or path prepending stops here with an
			// empty result, before anything is executed.
			if (haveError()) {
				createOutputResult("");
				return;
			}

			commandString = command.toString();
			debug("Command being executed: " + formatCommand(commandString));

			SSHExecutor exec = new SSHExecutor();
			boolean success = false;
			try {
				startTime = System.currentTimeMillis();
				exec.setCommandTimeoutMS(sshConfig.getCommandTimeoutMS());
				exec.setChannelTimeoutMS(sshConfig.getChannelTimeoutMS());

				// The terminal flag decided above is applied here; su.cleanup runs in the finally
				// even when execute throws.
				success = exec.execute(session, commandString, fNeedsTerminal);
				endTime = System.currentTimeMillis();
                exec.setUnsupportedShellInStdOut(!su.isSupportedShell(session) && fIsUnsupportedShell);
			} finally {
				su.cleanup(session);
			}

			String[] output = demux(exec.getStdOut(),exec.getStdErr());
			
			// When ignore_stderr is true, stderr is appended to stdout after demux, so it never
			// becomes a warning or an error.
			boolean ignoreStderr = getBooleanParameter("ignore_stderr", false);

			String stdOut = output[0];
			String stdErr = output[1];

			if (ignoreStderr) {
			    stdOut = stdOut + stdErr;
			    stdErr = "";
			}
			
			// Stderr is only a warning when the command succeeded; on failure it becomes the probe
			// error.
			if (!StringUtil.nil(stdErr)) {
				if (success)
					appendWarning(stdErr);
				else
					setError(stdErr);
			}

			debug((success ? "Time to execute command is: " : "Command execution failed, Time: ") + (endTime - startTime));
			
			// Every occurrence of the session password in stdout is masked before it reaches the
			// result.
			String stdOutWithPasswordRemoved = removePassword(stdOut,session.getCredential().getPassword());
			createOutputResult(stdOutWithPasswordRemoved);
		} finally {
			timeout.cancel(true);
			returnSession(wrapper);
		}
    }

    /**
     * Example: run_directory "/tmp/x" gives the separator "XXX/tmp/x.XXX\n"; stdout
     * "out\nXXX/tmp/x.XXX\nerr" splits into stdout "out\n" and a stderr candidate "err". Without a
     * run directory or without the separator in stdout, both inputs come back unchanged. Only the
     * first two pieces are used, and a separator at the very end leaves just one piece, so stderr
     * becomes "".
     */
    private String[] demux(String stdOut, String stdErr) {
    	String runDirectory = fParameters.get(RUN_DIRECTORY);
    	String separator = new StringBuilder().append(DEMARCATOR)
    											.append(runDirectory)
    											.append(".")
    											.append(DEMARCATOR)
    											.append("\n")
    											.toString();
    	
    	if(StringUtil.notNil(runDirectory) && stdOut.contains(separator)) {
    		String[] channels = stdOut.split(separator);
    		
    	    stdOut = (channels.length >= 1) ? channels[0] : "";

    	    // stderr after the separator is discarded when SSH_DISCARD_LRC_ERROR is set
    	    // (by default when SNC SSH is used), otherwise it is kept
    	    if(!Config.get().getBooleanProperty(MIDConfigParameter.SSH_DISCARD_LRC_ERROR, useSNC()) && channels.length >= 2)
    	    	stdErr = channels[1];
    	    else
    	    	stdErr = "";
    	}
    	
    	return new String[] {stdOut, stdErr};
	}

    /**
     * Throws if scripts are used on an unsupported shell that is not allowed. Scripts are rendered
     * as functions first, falling back to separate scripts in run-in-file mode or when function
     * rendering returns false. A wholly privileged command gets "sudo " prepended and buildCommand
     * runs again with an empty script list.
     */
    protected void renderScripts(ShellUtil su, StringBuilder command,
    		SNC_SSHSession session, List<ShellScript> scripts,
    		SNC_SSHConfig sshConfig, PrivilegedCommandRequest pcr) throws SSHScriptTransferException, SSHInvalidSessionException, InvalidComponentParameterException {
        if (scripts.size() > 0 && !fIsUnsupportedShell && !su.isSupportedShell(session)) {
            throw new InvalidComponentParameterException(
                    "Attempted to use a script with unsupported shell "
                            + su.getShell(session));
        }

        if (su.isRunInFile() || !su.renderScriptsAsFuncs(command, session, scripts))
            su.renderScriptsAsScripts(command, session, scripts);

        if (pcr.isWholeCommandPrivileged()) {
            // prepend sudo
            command.insert(0, "sudo ");
            // add secure keyword
            pcr.buildCommand(su, new LinkedList<ShellScript>(), command);
        }

    }

    /**
     * Records the error and an empty result; callers still have to return themselves.
     */
    protected void fail(String errorMessage) {
    	setError(errorMessage);
    	createOutputResult("");
    }

	/**
	 * Skipped when an error already exists; any message left in the ShellUtil becomes the probe
	 * error.
	 */
	private void expandSimpleParams(ShellUtil su, StringBuilder command) {
        if (!haveError()) {
            su.handleSimpleParameterSubstitution(command, fParameters);
            if (StringUtil.notNil(su.getErrorMessage())) {
                setError(su.getErrorMessage());
            }
        }
    }

    private void prependPath(ShellUtil su, StringBuilder command, SNC_SSHSession session, SNC_SSHConfig sshConfig) throws SSHInvalidSessionException {
    	// prependPath might set an error
    	// we only prependPath if there isn't an error
    	if (!haveError()) {
    		su.prependPath(command, session, sshConfig);
    	}
    }

	/**
	 * Every exception becomes the error "Exception: <message>"; the finally always writes a
	 * result, with null stdout if the failure came before output was read.
	 */
	protected void probeWithJ2SSH() {
    	fLogger.debug("Using J2SSH...");
    	String stdOut = null;
		try {
			// Defaults to port 22 when no port parameter is given.
			int port = getIntParameter(
					"port", ISSHConstants.DEFAULT_SSH_PORT);
			String command = getRawParameter("command_to_run",
					getRawParameter("name"));
			command = substituteEncryptedParams(command);

			// Create an ssh config from the parameters
			SSHConfig config = new SSHConfig(this,
					fSource, port);
			SSHCommandOperation ssh = new SSHCommandOperation(
					config);
			ssh.setAgentName(getAgentName());

			// As in probeWithSNC, the encrypted form is stored and only the executed copy is decrypted.
			fParameters.put("command_to_run", command);
			command = decryptCommand(command);

			ssh.setCommand(command);
			ssh.run();

			String[] output = demux(ssh.getOutput(), ssh.getErrorMsg());
			
			stdOut = output[0];
			String stdErr = output[1];
			
			if (StringUtil.notNil(stdErr))
				setError(stdErr);
		}catch (Exception e) {
			setError("Exception: " + e.getMessage());
		} finally {
			createOutputResult(stdOut);
		}
    }
    
    /**
     * Returns the output untouched when either argument is empty or null; otherwise replaces every
     * occurrence of the password.
     */
    private String removePassword(String output, String password) {
    	if(StringUtil.nil(password) || StringUtil.nil(output))
    		return output;

    	return output.replace(password,"<PASSWORD REDACTED FOR SECURITY>");
    }

    /**
     * Example: "a\nb" becomes "(see below)\n    a\n    b\n"; a single-line command is returned as
     * is, and null or empty gives "".
     */
    private String formatCommand(String cmd) {
        if (StringUtil.nil(cmd))
            return "";

        String[] lines = cmd.split("\\r?\\n");
        if(lines.length == 1)
        	return cmd;
        
        StringBuilder sb = new StringBuilder();
        sb.append("(see below)\n");
        for(String line : lines) {
        	sb.append("    ").append(line).append("\n");
        }

        return sb.toString();
    }

    // replace any ${name} in the command string whose raw parameter value is
    // encrypted with that encrypted value
    private String substituteEncryptedParams(String command) {
        // Example: with an encrypted raw value for pw, "echo ${pw} ${pw}" has both references
        // replaced by that value; references to unencrypted parameters are left for simple
        // parameter substitution.
        Matcher m = PARAM_SUBSTITUTION_PATTERN.matcher(command);
        while (m.find()) {
            String paramSubstitution = m.group(0);
            String paramName = m.group(1);
            String paramValue = fParameters.getRawParameter(paramName);
            if (ParameterEncrypter.isEncrypted(paramValue))
                command = command.replace(paramSubstitution, paramValue);
        }
        return command;
    }

    // decrypt any parameter values
    private String decryptCommand(String command) {
        // On a decryption failure the error is logged and the input is returned unchanged, so
        // execution goes ahead with it.
        try {
            command = ParameterEncrypter.get().decrypt(command);
        } catch (EncryptionException ex) {
            fLogger.error("Unable to decrypt command: \"" + command
                    + "\", attempting to execute command as is", ex);
        }
        return command;
    }

    @Override
    public String toString() {
        // Text form is the probe payload.
        return fPayload.toString();
    }

}
