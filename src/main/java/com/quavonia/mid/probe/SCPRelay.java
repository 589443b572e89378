/*
 * Copies one file from one remote SSH host to another by streaming its bytes through this process,
 * using one of two pipelines that useSNC chooses between. Each pipeline runs in a fixed order. It
 * reads and checks the parameters, then runs ls -l on the source to reject directories and learn
 * the file size. It then runs test and df -P on the target to check the directory, whether the
 * file can be written and the free space, and finally streams the bytes. A failing step appends
 * its reason through addErrorMsg and returns false, and clean then publishes a null result and
 * stops the chain. The fields are shared state that earlier steps fill and later steps read, so
 * the steps cannot be reordered.
 */
package com.quavonia.mid.probe;

import com.glide.communications.SSHClient;
import com.glide.util.PercentLogPoller;
import com.glide.util.StringUtil;
import com.quavonia.mid.connections.CachedConnectionType;
import com.quavonia.mid.connections.ConnectionCache;
import com.quavonia.mid.connections.SSHConnection;
import com.quavonia.mid.probe.ssh.SSHCommandOperation;
import com.quavonia.mid.probe.ssh.SSHConfig;
import com.quavonia.mid.probe.ssh.SSHConnectionFactory;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.quavonia.mid.snc_ssh.SSHExecutor;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.jobs.SNCInputStream;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SCP Relay.  Copy a file from one SSH server to another via our MID server.
 */
public class SCPRelay extends SSHProbe {

	private static final Logger fLogger = LoggerFactory.getLogger(SCPRelay.class);

	/**
	 * Parses ls -l output: group 1 is the first character, the file type, and group 2 is the first
	 * digit run after the first digit run. For "-rw-r--r-- 1 root root 1234 a.txt", group 1 is "-"
	 * and group 2 skips the link count 1 to take 1234.
	 */
	private static final Pattern PAT_GET_SIZE = Pattern.compile("^(.).*?\\d+.*?(\\d+).*");

	/**
	 * Captures the fourth column of a df -P data row, the available blocks. For "/dev/sda1 1000
	 * 400 600 40% /" it captures 600; the header row has no three whitespace-separated numbers, so
	 * it never matches.
	 */
	private static final Pattern PAT_GET_AVAIL = Pattern.compile("\\s\\d+\\s+\\d+\\s+(\\d+)\\s");

	/**
	 * Takes the first digit run of the output, which the verify commands arrange to be the exit
	 * status printed by echo $?.
	 */
	private static final Pattern PAT_RC = Pattern.compile("(\\d+)");
	
	// Don't abuse the log
	private static final long BYTES_TRANS_LOG_LIMIT = 1_000_000L;

	private IPAddressV4 fSourceIP;
	private IPAddressV4 fTargetIP;

	private String fSourceFilePath;
	private String fTargetFilePath;

	/**
	 * Set by verifyTarget from fTargetFilePath: the directory keeps its trailing slash and
	 * defaults to ./ when the path has no slash.
	 */
	private String fTargetFileDir;
	private String fTargetFileName;

	/**
	 * Size in bytes read from ls -l during verification; the space check compares against it and
	 * the transfer uses it as the stream length.
	 */
	private long fSourceLength;

	/**
	 * Used only by the first pipeline and released by releaseConnections.
	 */
	private SSHConnection fSourceConn;
	private SSHConnection fTargetConn;

	private int fSourcePort;
	private int fTargetPort;

	public SCPRelay(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() throws AutomationAuthenticationException, CommandException, AutomationIOException,
			UnknownException, InvalidComponentParameterException {
		// useSNC, inherited, picks the pipeline; both pipelines report through createOutputResult.
		if (useSNC()) {
			probeWithSNC();
		} else {
			probeWithJ2SSH();
		}
	}

	/**
	 * Runs the first pipeline. The finally block releases whichever cached connections were
	 * obtained on every exit, including early stops and the exception setup can throw. The success
	 * message is built only after all six steps pass.
	 */
	public void probeWithJ2SSH() throws InvalidComponentParameterException {
		try {

			if (clean(setup())) {
				return;
			}

			if (clean(verifySource())) {
				return;
			}

			if (clean(verifyTarget())) {
				return;
			}

			if (clean(getSourceConnection())) {
				return;
			}
			
			if (clean(getTargetConnection())) {
				return;
			}

			if (clean(transfer())) {
				return;
			}

		} finally {

			releaseConnections();

		}

		String result = "Copied " + fSourceIP.toString() + ":" + fSourcePort + "@" + fSourceFilePath + " to "
				+ fTargetIP.toString() + ":" + fTargetPort + "@" + fTargetFilePath + " (" + fSourceLength + " bytes)";

		createOutputResult(result);
	}

	/**
	 * Inverts a step's outcome for the if-return chain. A passing step yields false so the caller
	 * continues. A failing step publishes a null output result and yields true so the caller
	 * stops.
	 */
	private boolean clean(boolean check) {
		if (check) {
			// Ok was set by the above method
			return false;
		}
		// ok was not set by the above method
		createOutputResult(null);
		return true;
	}

	private boolean getSourceConnection() {
		fSourceConn = getConnection(fSourceIP, fSourcePort);
		return (fSourceConn != null);
	}
	
	/**
	 * If the target cannot be reached, the source connection obtained just before is released at
	 * once.
	 */
	private boolean getTargetConnection() {
		fTargetConn = getConnection(fTargetIP, fTargetPort);
		boolean result = fTargetConn != null;
		if (!result) {
			releaseConnections();
		}
		return result;
	}
	
	/**
	 * Builds a config and a factory capped by the MID connections-per-host property (default 3),
	 * then asks the shared cache. On failure it records the factory's error, or a generic one if
	 * that is empty, and returns null.
	 */
	private SSHConnection getConnection(IPAddressV4 ip, int port) {
		SSHConfig config = new SSHConfig(this, ip.toString(), port);
		SSHConnectionFactory scf = new SSHConnectionFactory(config, Config.get().getIntProperty(MIDConfigParameter.SSH_CONNECTIONS_PER_HOST, 3));

		SSHConnection conn = getCachedConnection(scf);
		if (conn != null) {
			return conn;
		}

		String errMsg = scf.getErrorMsg();
		if (StringUtil.nil(errMsg)) {
			errMsg = "SSH authentication or connection problem";
		}

		addErrorMsg(errMsg);
		return null;
	}

	/**
	 * Find a cached connection to the given IP
	 * 
	 * @param factory
	 *            A connection factory suitable for creating a connection to
	 *            the given IP
	 * @return A connection that should be released
	 */
	private SSHConnection getCachedConnection(SSHConnectionFactory factory) {
		// The lookup uses IP, port and credential tag, so the same host on another port or with
		// other credentials is a separate entry.
		String ip = factory.getConfig().getIP().toString();
		int port = factory.getConfig().getPort();
		String credentialTag = factory.getConfig().getCredentialTag();
		SSHConnection cc = (SSHConnection) ConnectionCache.instance().get(factory, CachedConnectionType.SSH, ip, port,
				credentialTag);
		if (cc == null) {
			return null;
		}
		return cc;
	}

	private void releaseConnections() {
		if (fSourceConn != null) {
			fSourceConn.release();
		}
		if (fTargetConn != null) {
			fTargetConn.release();
		}
	}
	
	private boolean setup() throws InvalidComponentParameterException {
				
		// This pipeline rejects preserve_attributes by throwing rather than returning false, so
		// the failure leaves probe instead of going through clean.
		if (getBooleanParameter("preserve_attributes")) {
			throw new InvalidComponentParameterException("Parameter preserve_attributes is not supported with j2ssh. Consider enabling sncssh.");
		}
			
		// fSource is the probe's own source host; the target host comes from the target parameter.
		fSourceIP = SSHConfig.getIP(fSource);
		if (fSourceIP == null) {
			addErrorMsg("Cannot resolve source: " + fSource);
			return false;
		}

		String target = getParameter("target");
		fTargetIP = SSHConfig.getIP(target);
		if (fTargetIP == null) {
			addErrorMsg("Cannot resolve target: " + target);
			return false;
		}

		fSourceFilePath = getParameter("from_file");
		if (StringUtil.nil(fSourceFilePath)) {
			addErrorMsg("Missing 'from_file' parameter");
			return false;
		}

		fTargetFilePath = getParameter("to_file");
		if (StringUtil.nil(fTargetFilePath)) {
			addErrorMsg("Missing 'to_file' parameter");
			return false;
		}

		// Both ports default to 22 when their parameters are absent.
		fSourcePort = getIntParameter("source_port", ISSHConstants.DEFAULT_SSH_PORT);
		fTargetPort = getIntParameter("target_port", ISSHConstants.DEFAULT_SSH_PORT);
		
		return true;
	}

	private boolean verifySource() {

		// The path is shell-quoted so spaces and special characters reach ls as one argument.
		String output = runCommand(fSourceIP, fSourcePort, "ls -l " + shellQuote(fSourceFilePath));
		if (output == null) {
			return false;
		}

		Matcher mat = PAT_GET_SIZE.matcher(output);
		if (!mat.find()) {
			addErrorMsg("Unreadable results when verifying source file: " + output);
			return false;
		}

		String dirChar = mat.group(1);
		// A leading d in the mode string marks a directory, which cannot be sent as a single
		// stream.
		if ("d".equalsIgnoreCase(dirChar)) {
			addErrorMsg("Source file specifies a directory");
			return false;
		}

		// The group is all digits, so parseLong fails only for a value beyond the long range.
		fSourceLength = Long.parseLong(mat.group(2));

		return true;
	}

	private boolean verifyTarget() {
		fTargetFileDir = "./";
		fTargetFileName = fTargetFilePath;
		// Example: /tmp/out/a.txt gives directory /tmp/out/ and name a.txt; plain a.txt gives
		// directory ./ and name a.txt.
		if (fTargetFilePath.indexOf('/') >= 0) {
			fTargetFileDir = fTargetFilePath.substring(0, fTargetFilePath.lastIndexOf('/') + 1);
			fTargetFileName = fTargetFilePath.substring(fTargetFilePath.lastIndexOf('/') + 1);
		}

		// The directory must exist and be writable and searchable; echo $? prints 0 only when all
		// three hold, which goodReturnCode checks.
		String output = runCommand(fTargetIP, fTargetPort, "test -d " + shellQuote(fTargetFileDir) + " -a -w "
				+ shellQuote(fTargetFileDir) + " -a -x " + shellQuote(fTargetFileDir) + ";echo $?");
		if (!goodReturnCode(output)) {
			addErrorMsg("Target directory `" + fTargetFileDir + "` does not exist or is not writeable or executable.");
			return false;
		}

		// Passes when the file does not exist yet or exists and is writable, so an existing
		// read-only file is rejected.
		output = runCommand(fTargetIP, fTargetPort, "test ! -f " + shellQuote(fTargetFilePath) + " -o -w "
				+ shellQuote(fTargetFilePath) + " ;echo $?");
		if (!goodReturnCode(output)) {
			addErrorMsg("Target filepath `" + fTargetFilePath + "` is not writeable.");
			return false;
		}

		// Find the filesystem and check space
		if (!hasRoom("df -P " + shellQuote(fTargetFileDir))) {
			return false;
		}

		return true;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
	 * reopen; it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Empty output or a first number other than 0 is a failure: "0" passes, while "1" or "" fails.
	 */
	private boolean goodReturnCode(String output) {
		if (StringUtil.nil(output)) {
			return false;
		}
		Matcher mat = PAT_RC.matcher(output);
		if (mat.find() && "0".equals(mat.group(1))) {
			return true;
		}
		return false;
	}

	private boolean hasRoom(String cmd) {

		String output = runCommand(fTargetIP, fTargetPort, cmd);
		if (output == null) {
			return false;
		}

		Matcher mat = PAT_GET_AVAIL.matcher(output);
		if (!mat.find()) {
			addErrorMsg("Unreadable result when verifying target space: " + output);
			return false;
		}

		// The column is counted as 512-byte blocks: 600 blocks give 307200 bytes, so a 400000-byte
		// source is refused.
		long avail = 512l * Long.parseLong(mat.group(1));
		if (avail < fSourceLength) {
			addErrorMsg("Destination has insufficient space available (" + avail + " bytes) to copy " + fSourceLength
					+ " bytes into");
			return false;
		}

		return true;
	}

	/**
	 * Runs one command on a new SSHCommandOperation per call. It returns null after recording an
	 * error when the output is empty or any error message was reported, even if output was also
	 * produced.
	 */
	private String runCommand(IPAddressV4 ip, int port, String command) {
		String pathOverride = getParameter("path_override");
		String pathOverrideMID = Config.get().getProperty(MIDConfigParameter.SSH_PATH_OVERRIDE);
		
		if (StringUtil.nil(pathOverride)) {
			pathOverride = pathOverrideMID;
		}
		
		String rmOverride = Config.get().getProperty(MIDConfigParameter.SSH_ALTERNATE_RM);

		if (StringUtil.nil(rmOverride)) {
			rmOverride = null;
		}
		
		boolean setPath = getBooleanParameter("set_path", true);
		boolean setPath2 = Config.get().getBooleanProperty(MIDConfigParameter.SSH_SET_PATH, true);
		
	    setPath = setPath && setPath2;
		SSHConfig config = new SSHConfig(this, ip.toString(), port);
		SSHCommandOperation ssh = new SSHCommandOperation(config);
		ssh.setAgentName(getAgentName());
		ssh.setCommand(command);

		ssh.run();

		String output = ssh.getOutput();
		String errMsg = ssh.getErrorMsg();
		if (StringUtil.nil(output) || StringUtil.notNil(errMsg)) {
			if (StringUtil.nil(errMsg)) {
				errMsg = "No output returned: " + command;
			}
			addErrorMsg("Problem: " + errMsg + " when executing command: " + command);
			return null;
		}

		return output;
	}

	private boolean transfer() {

		String name = "SCP relaying " + fSourceIP.toString() + ":" + fSourcePort + "@" + fSourceFilePath + " to "
				+ fTargetIP.toString() + ":" + fTargetPort + "@" + fTargetFilePath + " (" + fSourceLength + " bytes)";

		SSHClient sourceClient = fSourceConn.getClient();
		SSHClient targetClient = fTargetConn.getClient();

		// Wraps the source's remote read stream so that each chunk the target upload pulls
		// advances a percentage log named after this copy.
		InputStream is = new LogPollInputStream(sourceClient.getInputStream(fSourceFilePath), name, fSourceLength);

		// putInputStream writes the stream into the target directory and name, and its boolean
		// becomes the step result.
		boolean success = targetClient.putInputStream(is, fSourceLength, fTargetFileName, fTargetFileDir);

		// The source stream is closed whatever the upload outcome; a close failure adds an error
		// but leaves the returned result unchanged.
		cleanup(is);

		return success;
	}

	private void cleanup(InputStream inputStream) {
		try {
			inputStream.close();
		} catch (IOException e) {

			addErrorMsg("I/O problem while closing source stream: " + fSourceIP + ": " + fSourceFilePath);
			fLogger.error(fErrorString, e);

		}
	}

	/**
	 * Joins messages with newlines so every failed check is reported: "a" then "b" gives "a\nb".
	 */
	private void addErrorMsg(String msg) {
		if (fErrorString == null) {
			fErrorString = msg;
			return;
		}
		fErrorString = fErrorString + "\n" + msg;
	}

	/**
	 * An {@link InputStream} that reports read progress to a {@link PercentLogPoller}
	 */
	public class LogPollInputStream extends FilterInputStream {

		private PercentLogPoller fLogPoller;

		/**
		 * Starts the poller with the expected total, so percentages are measured against the
		 * source length.
		 */
		public LogPollInputStream(InputStream in, String name, long length) {
			super(in);
			fLogPoller = new PercentLogPoller(name);
			fLogPoller.begin(length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Only this three-argument read is counted. FilterInputStream's read(byte[]) routes
			// through it, but single-byte read() does not.
			int bytesRead = in.read(b, off, len);
			if (bytesRead > 0) {
				fLogPoller.increment(bytesRead);
			}
			return bytesRead;
		}
	}
	
	//
	// SNCSSH Section
	//
	
	public void probeWithSNC() throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException { 

		// Runs the same ordered checks as probeWithJ2SSH, but over SNC sessions that each step acquires
		// and returns itself, so no connection fields or finally are needed here.
		if (clean(setupSNC())) {
			return;
		}

		if (clean(verifySourceSNC())) {
			return;
		}

		if (clean(verifyTargetSNC())) {
			return;
		}

		if (clean(transferSNC())) {
			return;
		}

		String result = "Copied " + fSourceIP.toString() + ":" + fSourcePort + "@" + fSourceFilePath + " to "
				+ fTargetIP.toString() + ":" + fTargetPort + "@" + fTargetFilePath + " (" + fSourceLength + " bytes)";

		createOutputResult(result);
	}

	private boolean transferSNC() throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {
		
		boolean success = false;

		// Both configs come from the same probe parameters and differ only by IP address and port.
		SNC_SSHConfig sourceConfig = new SNC_SSHConfig(this);
		SNC_SSHConfig targetConfig = new SNC_SSHConfig(this);
		
		sourceConfig.setIPAddress(fSourceIP);
		targetConfig.setIPAddress(fTargetIP);
		sourceConfig.setPort(fSourcePort);
		targetConfig.setPort(fTargetPort);
		
		ConnectionWrapper<SNC_SSHSession> sourceSession = null;
		ConnectionWrapper<SNC_SSHSession> targetSession = null;
		try {
			// If getting the target session throws, the finally block still calls returnSession
			// for both.
			sourceSession = getSession(sourceConfig);
			targetSession = getSession(targetConfig);
			
			if (!isSessionOk(sourceSession) || !isSessionOk(targetSession)) {
				return false;
			}

			SCPClient sourceClient = sourceSession.getConnection().getSession().getSCPClient();
			SCPClient targetClient = targetSession.getConnection().getSession().getSCPClient();
			
			// The nested try-with-resources closes the target output before the source input;
			// success is set only after both have closed without an IOException.
			try (SNCInputStream is=sourceClient.get(fSourceFilePath)) {
				
				// The default mode 0644 is octal: the owner can read and write, others can only
				// read. With preserve_attributes set and a stream that exposes file info, the
				// source's mode is used instead.
				int permissions = 0644;
				
				if (getBooleanParameter("preserve_attributes", false) && is instanceof SNCInputStream.IHasFileInfo) {
					permissions = ((SNCInputStream.IHasFileInfo) is).getFileInfo().getMode();;
				}

				// The remote path joins the directory, which keeps its trailing slash, with the
				// name; both come from verifyTargetSNC.
				try (SNCOutputStream os=targetClient.put(fTargetFileDir + fTargetFileName, fSourceLength, permissions)) {
					
					long totalTransferred = 0;
					long transferred = 0;
					// readByteBuffer returns null at end of stream, which ends the loop.
					for (ByteBuffer buffer = is.readByteBuffer(); buffer != null; buffer = is.readByteBuffer()) {
						os.write(buffer);
						
						totalTransferred += buffer.limit();
						transferred += buffer.limit();
						
						// Don't abuse the log
						if (transferred > BYTES_TRANS_LOG_LIMIT) {
							// transferred counts bytes since the last debug line. With 32768-byte
							// buffers it passes 1,000,000 after 31 buffers (1,015,808 bytes), logs
							// the running total and resets.
							fLogger.debug(String.format("%d bytes transferred:", totalTransferred));
							transferred = 0;
						}
						
					}
				}
			}
			
			success = true;

		} catch (IOException e) {

			// An IOException is recorded and logged and leaves success false, so clean stops the
			// probe; the other declared exceptions propagate.
			addErrorMsg("I/O problem during transfer of file: " + e.toString());
			fLogger.error("IOException during transfer of file: " + e.toString());

		} finally {

			returnSession(sourceSession);
			returnSession(targetSession);

		}

		return success;

	}
	
	/**
	 * Makes the same parameter checks as setup, except that it takes debug logging from the SNC
	 * config and allows preserve_attributes, which transferSNC honours.
	 */
	private boolean setupSNC() {

		SNC_SSHConfig sshConfig = new SNC_SSHConfig(this);
		this.fDebug = sshConfig.isDebugLogging();

		fSourceIP = SNC_SSHConfig.getIP(fSource);
		if (fSourceIP == null) {
			addErrorMsg("Cannot resolve source: " + fSource);
			return false;
		}

		String target = getParameter("target");
		fTargetIP = SNC_SSHConfig.getIP(target);
		if (fTargetIP == null) {
			addErrorMsg("Cannot resolve target: " + target);
			return false;
		}

		fSourceFilePath = getParameter("from_file");
		if (StringUtil.nil(fSourceFilePath)) {
			addErrorMsg("Missing 'from_file' parameter");
			return false;
		}

		fTargetFilePath = getParameter("to_file");
		if (StringUtil.nil(fTargetFilePath)) {
			addErrorMsg("Missing 'to_file' parameter");
			return false;
		}

		fSourcePort = getIntParameter("source_port", ISSHConstants.DEFAULT_SSH_PORT);
		fTargetPort = getIntParameter("target_port", ISSHConstants.DEFAULT_SSH_PORT);
		
		return true;
	}

	private boolean verifySourceSNC() throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {

		// These checks mirror verifySource, but each command runs through runCommandSNC.
		String output = runCommandSNC(fSourceIP, fSourcePort, "ls -l " + shellQuote(fSourceFilePath));
		if (output == null) {
			return false;
		}

		Matcher mat = PAT_GET_SIZE.matcher(output);
		if (!mat.find()) {
			addErrorMsg("Unreadable results when verifying source file: " + output);
			return false;
		}

		String dirChar = mat.group(1);
		if ("d".equalsIgnoreCase(dirChar)) {
			addErrorMsg("Source file specifies a directory");
			return false;
		}

		fSourceLength = Long.parseLong(mat.group(2));

		return true;
	}

	private boolean verifyTargetSNC() throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {
		fTargetFileDir = "./";
		fTargetFileName = fTargetFilePath;
		if (fTargetFilePath.indexOf('/') >= 0) {
			fTargetFileDir = fTargetFilePath.substring(0, fTargetFilePath.lastIndexOf('/') + 1);
			fTargetFileName = fTargetFilePath.substring(fTargetFilePath.lastIndexOf('/') + 1);
		}

		String output = runCommandSNC(fTargetIP, fTargetPort, "test -d " + shellQuote(fTargetFileDir) + " -a -w "
				+ shellQuote(fTargetFileDir) + " -a -x " + shellQuote(fTargetFileDir) + ";echo $?");
		if (!goodReturnCode(output)) {
			addErrorMsg("Target directory `" + fTargetFileDir + "` does not exist or is not writeable or executable.");
			return false;
		}

		output = runCommandSNC(fTargetIP, fTargetPort, "test ! -f " + shellQuote(fTargetFilePath) + " -o -w "
				+ shellQuote(fTargetFilePath) + " ;echo $?");
		if (!goodReturnCode(output)) {
			addErrorMsg("Target filepath `" + fTargetFilePath + "` is not writeable.");
			return false;
		}

		// Find the filesystem and check space
		if (!hasRoomSNC("df -P " + shellQuote(fTargetFileDir))) {
			return false;
		}

		return true;
	}

	private boolean hasRoomSNC(String cmd) throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {

		String output = runCommandSNC(fTargetIP, fTargetPort, cmd);
		if (output == null) {
			return false;
		}

		Matcher mat = PAT_GET_AVAIL.matcher(output);
		if (!mat.find()) {
			addErrorMsg("Unreadable result when verifying target space: " + output);
			return false;
		}

		long avail = 512l * Long.parseLong(mat.group(1));
		if (avail < fSourceLength) {
			addErrorMsg("Destination has insufficient space available (" + avail + " bytes) to copy " + fSourceLength
					+ " bytes into");
			return false;
		}

		return true;
	}

	/**
	 * Gets a session for the host and runs one command with the configured timeout; once obtained,
	 * the session is returned in finally. Null means the session was unusable or the command
	 * failed, in which case stderr is recorded.
	 */
	private String runCommandSNC(IPAddressV4 ip, int port, String command) throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {
	
		SNC_SSHConfig config = new SNC_SSHConfig(this);
		config.setIPAddress(ip);
		config.setPort(port);
		
		String output  = null;

		ConnectionWrapper<SNC_SSHSession> session=getSession(config);
		try {
			
			if (!isSessionOk(session)) {
				return null;
			}
		
			SSHExecutor exec=new SSHExecutor();
			exec.setCommandTimeoutMS(config.getCommandTimeoutMS());
	
			debug("SCPRelay command being executed: "+command);
			if (!exec.execute(session.getConnection(), command, false)) {
				addErrorMsg("Problem: " + exec.getStdErr() + " when executing command: " + command);
				return null;
			}
			
			output=exec.getStdOut();
		
		} finally {
			
			returnSession(session);
			
		}
		
		return output;
	}

}
