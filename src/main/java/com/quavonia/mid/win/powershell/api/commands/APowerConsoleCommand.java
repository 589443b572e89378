/*
 * Base class for commands run in a remote PowerShell session. It holds a parameterised command
 * text (fCmd), renders that text for sending, collects the standard and error output lines, and
 * turns recognised error text into typed exceptions. Subclasses either pass a template to a public
 * constructor or use the protected no-argument constructor and then assign fCmd themselves before
 * any rendering call. A caller builds the command, sends getPowershellCommand(), feeds each output
 * line back through appendOutput, and then calls checkResult, which reads the collected error
 * lines.
 */
package com.quavonia.mid.win.powershell.api.commands;

import com.glide.util.Base64;
import com.glide.util.ParamString;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.ComponentFileNotFoundException;
import com.draritra.automation_common.integration.exceptions.PSRemotingTransportException;
import com.draritra.automation_common.integration.exceptions.ParameterBindingValidationException;
import com.draritra.automation_common.integration.exceptions.PowerConsoleCommandException;
import com.draritra.automation_common.integration.exceptions.PowerConsoleCommandSyntaxErrorException;
import com.draritra.automation_common.integration.exceptions.UnauthorizedAccessException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class APowerConsoleCommand implements IPowerConsoleCommand {
	
	private static final String PARAMETERBINDINGVALIDATIONEXCEPTION = "ParameterBindingValidationException";
	private static final String SYNTAXERROREXCEPTION = "SyntaxErrorException";
	private static final String ITEMNOTFOUNDEXCEPTION = "ItemNotFoundException";
	private static final String PSREMOTINGTRANSPORTEXCEPTION = "PSRemotingTransportException";
	private static final String UNAUTHORIZEDACCESSEXCEPTION = "UnauthorizedAccessException";

	protected ParamString fCmd;
	private PowerConsoleCommandState fState;
	private boolean fInternalCmd = false;
	private List<String> fCmdStdOut = new ArrayList<String>();
	private List<String> fCmdErrOut = new ArrayList<String>();
	private Map<String, String> fArgs = Maps.newHashMap();

	protected boolean fStrictErrorParsing = false;

	/**
	 * Finds a CategoryInfo line in PowerShell error output and captures the exception name that
	 * ends it; for example "+ CategoryInfo : ObjectNotFound: (x:String) [Get-Item],
	 * ItemNotFoundException" gives ItemNotFoundException.
	 */
	private static Pattern fExceptionPattern = Pattern.compile("^\\s*\\+\\s*CategoryInfo.*?\\s*(\\S*Exception)\\s*$", Pattern.MULTILINE);
	/**
	 * Drops an optional leading "label : " prefix from a line and leaves the rest in group 1.
	 */
	private static Pattern fErrorPattern = Pattern.compile("^(?:.*?\\s+:\\s+)?(.*)$");
	private static Pattern fUnauthorizedPattern = Pattern.compile("\\+ FullyQualifiedErrorId :.*(?:AccessDenied|Unauthorized)", Pattern.CASE_INSENSITIVE);

	/**
	 * Leaves fCmd null, so a subclass using this constructor must assign it before the command is
	 * resolved.
	 */
	protected APowerConsoleCommand() {
		fState = new PowerConsoleCommandState();
	}

	public APowerConsoleCommand(String cmd, Map<String, String> args) {
		this(cmd);
		// A null map falls back to the empty fArgs map, so no parameters are added.
		fCmd.addParameters(args != null ? args : fArgs);
	}

	public APowerConsoleCommand(String cmd, String arg) {
		this(cmd);
		List<String> expectedParams = fCmd.getExpectedParameters();
		// A single value can be bound only when the template declares exactly one parameter; any
		// other count fails construction.
		if( expectedParams.size() == 1 ) {
			fCmd.setParameter(expectedParams.get(0), arg);
		} else {
			throw new IllegalArgumentException("Received one argument but command expects " + expectedParams.size());
		}
	}

	public APowerConsoleCommand(String cmd) {
		this(cmd, false);
	}

	public APowerConsoleCommand(String cmd, boolean internal) {
		this();
		fCmd = new ParamString(cmd);
		fInternalCmd = internal;
	}

	private String getEscapedCommand() {
		String eCmd = fCmd.resolve();
		eCmd = eCmd.replaceAll("'", "\\'");
		return eCmd;
	}

	private String encode() {
		// Base64 of the resolved command, taken with the platform default charset, so the whole
		// command travels as one token.
		return new String(com.glide.util.Base64.encodeToChar(getEscapedCommand().getBytes(), false));
	}

	public String getPowershellCommand() {
		// Non-internal commands are sent encoded and are decoded and evaluated on the remote side;
		// internal ones go out as resolved plain text.
		if (!fInternalCmd) {
			return "snc-decode-command " + encode() + " | invoke-expression";
		} else {
			return getRawPowershellCommand();
		}
	}

	public String getRawPowershellCommand() {
		return fCmd.resolve();
	}

	public PowerConsoleCommandState getCommandState() {
		return fState;
	}

	public String toString() {
		return fCmd.resolve();
	}

	public boolean isComplete() {
		return fState.getState() == PowerConsoleCommandState.State.COMPLETE;
	}

	public void appendOutput(OutStreamTypes type, String output) {
		List<String> arr = null;
		switch (type) {
		case ERR:
			arr = fCmdErrOut;
			break;
		case STD:
		default:
			arr = fCmdStdOut;
			break;
		}
		// Lines may be appended while getOutputString builds its text, so both lock the same list.
		synchronized (arr) {
			arr.add(output);
		}
	}

	@Override
	public List<String> getOutputLines(OutStreamTypes type) {
		switch (type) {
		case ERR:
			return fCmdErrOut;
		case STD:
		default:
			return fCmdStdOut;
		}
	}

	@Override
	public String getOutputString(OutStreamTypes type) {
		StringBuilder result = new StringBuilder();
		List<String> arr = null;
		switch (type) {
		case ERR:
			arr = fCmdErrOut;
			break;
		case STD:
		default:
			arr = fCmdStdOut;
			break;
		}
		synchronized (arr) {
			for (String out : arr) {
				// Every line gets a trailing newline: one line "x" gives "x\n", and an empty list
				// gives an empty string.
				result.append(out + "\n");
			}
		}
		return result.toString();
	}

	public String getStdOut() {
		return getOutputString(OutStreamTypes.STD);
	}

	public String getStdErr() {
		return getOutputString(OutStreamTypes.ERR);
	}

	public boolean isInternalCmd() {
		return fInternalCmd;
	}

	public void setStrictErrorParsing(boolean strict) {
		fStrictErrorParsing = strict;
	}

	public boolean commandSuccessful() {
		return getCommandState().getState() == PowerConsoleCommandState.State.COMPLETE;
	}

	public void checkResult() throws AutomationIOException, CommandException {
		String errText = getStdErr();
		Matcher mEx = fExceptionPattern.matcher(errText);
		if (mEx.find()) {
			String exStr = mEx.group(1);
			// errText is non-empty here, so the error list holds at least one line. Only its first
			// line is tested, but the whole error text is passed on.
			Matcher mErr = fErrorPattern.matcher(fCmdErrOut.get(0));
			String errMsg = "";
			if (mErr.find()) {
				errMsg = mErr.group(1);
				if (errMsg != null) {
					handleException(exStr, errText);
				}
			}
		}
		// This also runs when no exception name was recognised, so in strict mode any error output
		// at all throws.
		if (StringUtil.notNil(errText) && fStrictErrorParsing) {
			throw new PowerConsoleCommandException(errText);
		}
	}

	/**
	 * Maps a PowerShell exception name to a typed exception. Unlisted names throw only in strict
	 * mode; otherwise the method returns and checkResult goes on.
	 */
	private void handleException(String psException, String message) throws AutomationIOException, CommandException {
		if (psException.equals(PARAMETERBINDINGVALIDATIONEXCEPTION)) {
			throw new ParameterBindingValidationException(message);
		} else if (psException.equals(SYNTAXERROREXCEPTION)) {
			throw new PowerConsoleCommandSyntaxErrorException(message);
		} else if (psException.equals(PSREMOTINGTRANSPORTEXCEPTION)) {
			// A transport failure whose error id mentions AccessDenied or Unauthorized, in any
			// letter case, is reported as an authorization failure.
			Matcher m = fUnauthorizedPattern.matcher(message);
			if (m.find()) {
				throw new UnauthorizedAccessException(message);
			} else {
				throw new PSRemotingTransportException(message);
			}
		} else if (psException.equals(ITEMNOTFOUNDEXCEPTION)) {
			throw new ComponentFileNotFoundException(message);
		} else if (psException.equals(UNAUTHORIZEDACCESSEXCEPTION)) {
			throw new UnauthorizedAccessException(message);
		} else if (fStrictErrorParsing) {
			throw new PowerConsoleCommandException(message);
		}
	}
}
