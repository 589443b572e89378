/*
 * Base class for probes that build a result document and report error, warning and result-code
 * attributes on it. process runs the subclass's probe(), routes any throwable to handleError, then
 * always calls checkForErrors and clears the per-thread Rhino and debug context. Output text flows
 * through createOutputResult into createOutput and probePostProcess, where an optional
 * post-processor script runs with this probe exposed as g_probe and can replace the output through
 * setPostProcessOutput. A timeout handler from getTimeoutHandler marks the probe as timed out, so
 * the next checkForErrors reports a timeout error.
 */
package com.quavonia.mid.probe;

import com.glide.script.RhinoEnvironment;
import com.glide.util.Encrypter;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.powershell.PowerShellUtils;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.script.MIDScriptType;
import com.quavonia.mid.services.AbstractMACAddressVerification;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.DecryptionException;
import com.draritra.automation_common.integration.exceptions.ErrorType;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.InvalidOperationException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.eccprobe.IECCProbe;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ExecutionContext;
import com.draritra.discovery.IDiscoveryConstants;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AProbe. The abstract class from which all MID probes extend
 *
 */
public abstract class AProbe extends AWorker implements IDiscoveryConstants, IECCProbe {

	private static final Logger fLogger = LoggerFactory.getLogger(AProbe.class);

	public static final String PROBE = "probe";

	public static final String WARN = "warn";
	
	public static final String RESULT_CODE = "result_code";
	
	public static final int SUCCESS_RESULT_CODE = 0;
	
	/**
	 * The timeout in whole seconds is appended to this prefix, e.g. the two-minute default gives
	 * "...exceeded: 120 seconds.".
	 */
	public static final String PROBE_REAPER_TIMEOUT_ERROR_MSG = "Terminated the probe because the max timeout was exceeded: ";

	private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(2);

	/**
	 * DOTALL lets a block span lines, and the lazy group stops at the first closing tag. The
	 * optional trailing line break is removed with each block, so stripping leaves no blank lines
	 * behind.
	 */
	private static final Pattern LOG_INFO_PATTERN = Pattern.compile("<SNC_LOG>(.*?)<\\/SNC_LOG>(\r\n|\r|\n|)", Pattern.DOTALL);

	protected Element fResult;

	/**
	 * Null until set explicitly; createResultCodeAttributes then picks UNKNOWN if there is an
	 * error, or 0 otherwise.
	 */
	protected String fResultCode;
	protected String fErrorString;
	protected String fWarningString;
	protected String fSource;
	/**
	 * Set from the reaper's handler rather than from the probe's own code, and read by
	 * checkForErrors.
	 */
	protected boolean fTimedOut = false;
	protected boolean fCancelled = false;
	/**
	 * Filled by a post-processor script through g_probe; probePostProcess returns it in place of
	 * the original output.
	 */
	private String fPostProcessOutput;
	private Duration fTimeout = DEFAULT_TIMEOUT;

	public abstract void probe() throws AAutomationException;

	public AProbe(Map<String, String> parameters) {
		super( parameters);
		fSource = getParameter("source");
	}

	@Override
	public void process() {
		// Catching Throwable ensures that even errors escaping probe() end up as error attributes
		// rather than an empty result.
		try {
			probe();
		} catch (Throwable e) {
			handleError(e);
		} finally {
			// Runs after handleError and also after any earlier createOutputResult, so attributes
			// are written again with the latest error, warning and timeout state.
			checkForErrors();
			RhinoEnvironment.exit(); // cleanup Rhino context
			ExecutionContext.clearCurrentDebugInfo();
		}
	}

	/**
	 * The order matters: the output element is created first, debug info is optionally added,
	 * error and result-code attributes are set on that result, and pop() runs last.
	 */
	public void createOutputResult(String output) {
		createOutput(output);

		if (fParameters.getBooleanParameter("credentials_debug")) {
			createDebugInfoElement();
		}

		checkForErrors();
		pop();
	}

	/**
	 * Create the debug_info element in the ECC payload from the current debug info, if any.
	 * This element will contain the JSON converted to a string
	 */
	protected void createDebugInfoElement() {
		JSONObject debugJSON = ExecutionContext.getCurrentDebugInfo();
		if (debugJSON != null) {
			createElement("debug_info", debugJSON.toString());
		}
	}

	/**
	 * Create the output node with the specified data
	 * 
	 * @param output
	 */
	private void createOutput(String output) {
		if (output != null) {
			output = output.trim();
		}
		debug("Create output result: " + output);
		fPostProcessStopWatch = new StopWatch();
		// Nil or blank output skips the post-processor, and an element is still created with
		// whatever value remains.
		if (StringUtil.notNil(output)) {
			output = probePostProcess(output);
		}
		fPostProcessStopWatch.stop();
		// A fresh result is started for every call, so the output element never lands under an
		// earlier result.
		newResult();
		createElement("output", output);
	}

	private void checkForErrors() {
		// Checked first so that a timeout replaces any earlier error message and result code.
		if (fTimedOut) {
			setTimeoutError();
		}

		if (haveError()) {
			if (haveWarning()) {
				// A warning is folded into the error and cleared so it is not emitted twice. For
				// example, error "E" and warning "W" become "EW\n".
				fErrorString = String.format("%s%s\n", fErrorString, fWarningString);
				fWarningString = null;
			}

			createErrorAttributes();
		} else if (haveWarning()) {
			createWarningAttributes();
		}
		// Always written, whether or not an error or warning exists.
		createResultCodeAttributes();
	}

	public boolean haveError() {
		return StringUtil.notNil(getError());
	}

	public boolean haveWarning() {
		return StringUtil.notNil(fWarningString);
	}

	public String getWarning() {
		return fWarningString;
	}

	public String getError() {
		return fErrorString;
	}

	/**
	 * Only raises a flag; a probe stops only if its own code checks isCancelled.
	 */
	public void cancel() {
		fLogger.info("Cancellation called on probe " + this.getClass().getName());
		fCancelled = true;
	}

	public boolean isCancelled() {
		return fCancelled;
	}

	public void setError(String error) {
		this.fErrorString = error;
	}

	public void setResultCode(ErrorType errorType) {
		setResultCode(errorType.getErrorCode());
	}

	public void setResultCode(int resultCode) {
		this.fResultCode = String.valueOf(resultCode);
	}

	/**
	 * Successive warnings are joined with "; ", e.g. "a" then "b" gives "a; b".
	 */
	public void appendWarning(String warning) {
		if (StringUtil.nil(this.fWarningString)) {
			this.fWarningString = warning;
		} else {
			this.fWarningString = this.fWarningString + "; " + warning;
		}
	}

	/**
	 * The full stack trace becomes the error string and is also logged at error level.
	 */
	public void setError(Throwable t) {
		String stackTrace = ExceptionUtils.getFullStackTrace(t);
		fLogger.error(stackTrace);
		setError(stackTrace);
	}

	protected void handleError(Throwable t) {
		// Automation exceptions other than UnknownException carry their own message and error
		// code. Everything else is stored as a stack trace with no code, so
		// createResultCodeAttributes later assigns UNKNOWN.
		if (t instanceof AAutomationException && !(t instanceof UnknownException)) {
			AAutomationException automationException = (AAutomationException) t;
			String msg = t.getLocalizedMessage();
			this.setError(msg);
			debug(this.getClass().getSimpleName() + ": " + msg);
			this.setResultCode(automationException.getErrorCode());

		} else {
			this.setError(t);
		}

		// A result is created if probe() failed before producing one, so error attributes always
		// have a target.
		if (!haveResult()) {
			newResult();
		}

		createErrorAttributes();

		// If the exception indicates auth failure, also send debug info
		if (t instanceof AutomationAuthenticationException) {
			createDebugInfoElement();
		}
	}

	/**
	 * The error goes on both the current element and the payload's root element, with characters
	 * that are invalid in XML removed first.
	 */
	protected void createErrorAttributes() {
		String errorString = XMLUtil.stripNonValidXMLCharacters(getError());
		this.setAttribute("error", errorString);
		this.fPayload.getDocumentElement().setAttribute("error", errorString);
	}

	protected void createResultCodeAttributes() {
		if (StringUtil.nil(fResultCode)) {
			if (haveError()) {
				setResultCode(ErrorType.UNKNOWN.getErrorCode());
			} else {
				setResultCode(SUCCESS_RESULT_CODE);
			}
		}
		this.fPayload.getDocumentElement().setAttribute(RESULT_CODE, this.fResultCode);
	}

	protected void createWarningAttributes() {
		String warningString = XMLUtil.stripNonValidXMLCharacters(fWarningString);
		this.setAttribute("warn", warningString);
		this.fPayload.getDocumentElement().setAttribute("warn", warningString);
	}

	public String getSource() {
		return fSource;
	}

	/**
	 * Set probe timeout in ms
	 * 
	 * @param timeoutMs
	 */
	public void setTimeoutMs(long timeoutMs) {
		// Overwrites the default two-minute timeout.
		fTimeout = Duration.ofMillis(timeoutMs);
	}

	public long getTimeoutMs() {
		return fTimeout.toMillis();
	}

	public long getTimeoutSecs() {
		// Truncates to whole seconds, e.g. 90500 ms reports 90.
		return fTimeout.getSeconds();
	}

	public void setTimeout(Duration timeout) {
		fTimeout = timeout;
	}

	public Duration getTimeout() {
		return fTimeout;
	}

	/**
	 * Return handler used to interrupt probe that has exceeded timeout
	 *
	 * @return handler
	 */
	public Runnable getTimeoutHandler() {
		return new Runnable() {
			@Override
			public void run() {
				// The flag is set before cancelling, so the checkForErrors that runs after probe()
				// unwinds sees the timeout.
				fTimedOut = true;
				Thread runningThread = cancelExecution();

				fLogger.info(String.format("Probe reaper interrupted following thread: " +
					runningThread.getName() +" id: " + runningThread.getId()));
			}
		};
	}

	/**
	 * Returns an iterator on the credentials of the specified type
	 * 
	 * @param type
	 */
	public ICredentialsIterator getCredentials(String type) {
		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		CredentialType[] types = {CredentialType.fromDbString(type)};
		// The iterator is narrowed by this probe's source and by the optional credential_id and
		// credential_tag parameters.
		return provider.iterator( types, this.getSource(), getParameter("credential_id"), getParameter("credential_tag"));
	}

	public void setPostProcessOutput(String output) {
		fPostProcessOutput = output;
	}

	public String getPostProcessOutput() {
		return fPostProcessOutput;
	}

	/**
	 * set timeout error
	 */
	private void setTimeoutError() {
		setResultCode(ErrorType.COMMAND_TIMEOUT);
		setError(PROBE_REAPER_TIMEOUT_ERROR_MSG + getTimeoutSecs() + " seconds.");
	}

	/**
	 * When log-info capture is enabled, SNC_LOG blocks are moved into a log_info element and
	 * stripped from the data before post-processing. Data that parses as XML has the root's
	 * children imported under the current element. Otherwise the text becomes a single output
	 * element.
	 */
	public void createElementsFromProcessedData(String processedData ) {
		if (Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_LOG_INFO, false )) {
			Map<String, String> result = PowerShellUtils.extractAndRemoveAllPatterns(processedData , LOG_INFO_PATTERN );
			processedData = result.get( "new_content");
			createElement( "log_info", result.get( "extract"));
		}

		processedData = this.probePostProcess(processedData);
		
		Document d = XMLUtil.parseSilently(processedData);
		if (d != null) {
			Element result = getCurrentElement();
			XMLUtil.importNodeList(result, d.getDocumentElement().getChildNodes());
			populateHelpfulInfo(d);
		} else {
			createElement("output", processedData);
		}
	}

	/**
	 * Populate helpful information in the probe record
	 * 
	 * @param d
	 */
	private void populateHelpfulInfo(Document d) {
		if (d == null)
			return;
		Element root = d.getDocumentElement();
		// getChildNodes counts every child node, including whitespace text nodes, not only
		// elements.
		int childNodesLen = root.getChildNodes().getLength();
		String probeName = getParameter( "name");
		if (StringUtil.notNil(probeName)) {
			// For example, name "Disk" with 3 child nodes becomes "Disk (nodes: 3)"; with no name
			// it becomes "nodes: 3".
			probeName += " (nodes: " + childNodesLen + ")";
		} else {
			probeName = "nodes: " + childNodesLen;
		}
		this.setParameter("name", probeName);
	}
	protected String probePostProcess(String output) {
		String script = getParameter("post_processor_script");
		boolean classicMode = getBooleanParameter("classic_mode", false);
		// The script runs only when there is output and a script, no error has been recorded yet,
		// and classic_mode is off. Otherwise the output passes through untouched.
		if (!StringUtil.nil(output)
				&& !StringUtil.nil(script)
				&& !this.haveError()
				&& !classicMode
		) {
			MIDScript ms = runScript(output, script);
			if (ms.isEvaluateError()) {
				// A script evaluation error is recorded as the probe error, and the original
				// output is returned.
				this.setError(ms.getLogMessage());
			} else {
				// The output is replaced by whatever the script stored through
				// setPostProcessOutput, which stays null unless the script sets it.
				output = getPostProcessOutput();
			}
		}
		return output;
	}

	/**
	 * verifyMACAddress checks whether the IP address and MAC address configured on
	 * a device match. If the parameters contain an expected mac_address, the
	 * verification engine tests it against the MAC address found at the source.
	 *
	 * @param verificationEngine implementation for a particular protocol 
	 * @throws InvalidCommandException
	 */
	protected void verifyMACAddress(AbstractMACAddressVerification verificationEngine) throws InvalidCommandException {
		String source = getSource();
		String macAddress = fParameters.get("mac_address");
		String port = fParameters.get("port");
		String osType = fParameters.get("os_type");

		// Test if MAC address matches
		if (StringUtil.notNil(macAddress)) {
			if (!verificationEngine.checkMacAddress(source, port, osType, macAddress)) {
				fLogger.error("Invalid MAC address: %s for %s", macAddress, source);
				throw new InvalidCommandException(String.format(
						"The MAC address for %s does not match what was identified: %s. " +
								"The IP address of this device may have changed.",
						source, macAddress));
			}
		}
	}
	/**
	 * Run the specified probe script with the specified data as output
	 * 
	 * @param output
	 *            the data to be manipulated
	 * @param script
	 */
	protected MIDScript runScript(String output, String script) {
		// The script sees this probe as g_probe and the raw text as output. Callers read
		// isEvaluateError on the returned script to tell success from failure.
		MIDScript ms = new MIDScript(MIDScriptType.PROBE, getParameter("name"), script);
		ms.setGlobal("g_probe", this);
		ms.setGlobal("output", output);
		ms.evaluate();
		return ms;
	}

	/**
	 * Run the specified script include 
	 */
	public void callScriptObject(String name, String method, Object[] args) {
		String script = new MIDScriptIncludes().getScriptInclude(name);
		MIDScript ms = new MIDScript(MIDScriptType.SCRIPT_INCLUDE, name, script);
		// The first element of args is exposed as g_probe, so args must contain at least one
		// element.
		ms.setGlobal("g_probe", args[0]);
		ms.evaluate();
	}
	
	
	/**
	 * 
	 * Gets credential on the basis of credential sysId first, if not present gets it from user name and password parameters
	 * 
	 * @param userParameterName user  name parameter
	 * @param passwordParameterName password parameter
	 * @param credentialType type of credential sought
	 * @throws AAutomationException 
	 */
	public Credential getCredential(String userParameterName, String passwordParameterName, CredentialType credentialType) throws AAutomationException {
		Credential credential = null;
		// A fixed_credential_id takes priority over name and password parameters. With no id and
		// an empty username the result is null; an id that resolves to nothing throws instead.
		String credentialSysId = getParameter("fixed_credential_id");
		if (credentialSysId == null) {
			String userName = getParameter(userParameterName);
			if (StringUtil.notNil(userName)) {
				credential = new Credential(credentialType, userName, getPlainTextPassword(passwordParameterName), null, null, null, null);
			}
		} else {
			ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
			credential = provider.getCredentialByID(credentialSysId);
			if (Objects.isNull(credential)) {
				throw new InvalidOperationException("Not able to get the credential with the sysId: " + credentialSysId + ". "
					+ "If the credential is an external credential, please verify your external credential setup/configuration. "
					+ "Otherwise, please check if the credential is active.");
			}
		}
		
		return credential;
	}

	/**
	 * Retrieve plain text password  
	 * @param passwordParameterName parameter name
	 * @throws AAutomationException 
	 */
	protected String getPlainTextPassword(String passwordParameterName) throws AAutomationException {
		return getPassword(passwordParameterName);
	}

	/**
	 * Get password from the probe parameters
	 * 
	 * @param passwordParameterName parameter name
	 * @throws AAutomationException 
	 */
	protected String getPassword(String passwordParameterName) throws AAutomationException {
		String passwd = getParameter(passwordParameterName);
		if (StringUtil.notNil(passwd)) {
			// Only values carrying the "enc:" prefix are decrypted, after the four prefix
			// characters are removed. Null, empty or unprefixed values are returned as is, and any
			// decryption failure is wrapped in DecryptionException.
			if (passwd.startsWith("enc:")) {
				passwd = passwd.substring(4);
				try {
					Encrypter ec = new Encrypter();
					passwd = ec.decrypt(passwd);
				} catch (Exception e) {
					throw new DecryptionException("Unable to decrypt password", e);
				}
			}
		}
		return passwd;
	}
}
