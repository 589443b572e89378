/*
 * Runs a command over SSH on a configured host each time the monitor fires and turns the output
 * into an event. run() takes the command from getCommand() and executes it through runCommand().
 * It passes the output to generateEvent(), where the subclass's processResult() decides whether
 * there is anything to report. The event's second argument is the monitor name joined to the host
 * name.
 */
package com.quavonia.monitor;

import com.glide.communications.SSHClient;
import com.glide.util.StringUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Hashtable;

/**
 *
 * This is an abstract implementation about using SSHClient to execute commands and process the result.
 * To use, extend this class and
 * implement processResult() and getCommand().  getCommand should return the command to run.
 * processResult should parse the output and return the inner part of an XML payload or
 * a null value if there was no change in the result.
 *
 */
public abstract class SSHMonitor extends AMonitor {

	private static final Logger fLogger = LoggerFactory.getLogger(SSHMonitor.class);

	private static final String LOCALHOST = "localhost";
	private static final String PUBLIC_KEY_AUTH = "public_key_auth";

	/**
	 * Defaults to localhost; Java runs this initializer after the AMonitor constructor returns.
	 */
	String fHostname = getParameter("hostname", LOCALHOST);

	public SSHMonitor(String sysid, Hashtable params, int intervalSeconds) {
		super(sysid, params, intervalSeconds);
	}

	protected void run() {
		String result;

		result = runCommand(getCommand());
		generateEvent(result);
	}

	protected void generateEvent(String result) {
		String xml;

		// Null or empty output, including a failed command, creates no event and skips
		// processResult.
		if (StringUtil.nil(result)) {
			return;
		}

		xml = processResult(result);

		if (!StringUtil.nil(xml)) {
			// For example, monitor name disk on host db1 gives the second argument disk:db1.
			generateEvent(getMonitorName(), getMonitorName() + ":" + fHostname, xml);
		}
	}

	/**
	 * Subclasses should implement processResult.  The return value is used as the inner
	 * payload for the event message.  Return null for no event (and just keep collecting).
	 */
	protected abstract String processResult(String output);

	/**
	 * The command to run on the remote host.
	 */
	protected abstract String getCommand();

	protected String runCommand(String command) {
		SSHClient client;
		String result;

		client = new SSHClient();
		client.setHostName(fHostname);
		client.setUserName(getParameter("user_name","root"));
		// When public_key_auth is set, no password is passed; otherwise the password parameter is
		// used.
		if (getParameterBoolean(PUBLIC_KEY_AUTH)) {
			client.setPublicKeyAuth(true);
		} else {
			client.setPassword(getParameter("password", ""));
		}
		result = client.executeCommand(command);
		// A null result means the command failed. The client's error text is logged and null is
		// returned, which generateEvent treats as no output.
		if (result == null) {
			fLogger.error(client.getErrorStr());
		}

		return (result);
	}

}
