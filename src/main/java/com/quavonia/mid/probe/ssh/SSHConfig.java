/*
 * Gathers, at construction, the settings an SSH probe run needs by merging probe parameters with
 * MID configuration properties, resolving the target name to one IPv4 address, and holding the
 * results in fields exposed through getters and setters. The static getIP lookup runs inside the
 * constructor, and an unresolvable target aborts construction with IllegalArgumentException. After
 * construction the object is a plain mutable carrier: setters overwrite fields without checks.
 * Only the credential tag and probe getters apply a fallback, replacing a null with an empty
 * string on first read.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.util.HostUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.ProbeParameter;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.probe.ISSHConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Subset of the probe parameters and MID configuration that are relevant to the
 * SSH implementation.
 * </pre>
 */

public class SSHConfig implements ISSHConstants {

	/**
	 * Probe parameter key whose value is kept as the probe sys ID returned by getProbe.
	 */
	private static final String PROBE = "probe";

	private IPAddressV4 fIP;
	private int fPort;
	/**
	 * Set from the same debug value as fDebugSsh at construction; the two differ only if a setter
	 * changes one of them.
	 */
	private boolean fDebug;
	private boolean fDebugSsh;
	private int fDebugSshCount;
	private String fAgent;
	private boolean fMustSudo;
	private boolean fRunInTerminal;
	private String fPathOverride;
	private int fWaitMS;
	private boolean fKeyboardInteractive;
	private boolean fLongRunner;
	private String fRmOverride;
	private boolean fPath;
	private int fSocketTimeout;
	private String fCredentialID;

	private String fCredentialTag;
	private Map<String, String> fParameters;
	private String fProbe;

	/**
	 * Describes the SSH debug flag: MID config key SSH_DEBUG_LOGGING, default false, probe
	 * parameter name debug_ssh; the constructor reads it through getBooleanValue.
	 */
	private static final ProbeParameter PARAM_DEBUG = new ProbeParameter(MIDConfigParameter.SSH_DEBUG_LOGGING, Boolean.FALSE, "debug_ssh");

	/**
	 * Builds the data carrier for the SSH execution subsystem from the given
	 * <code>probe</code> parameters and the MID configuration.
	 */
	public SSHConfig(AProbe probe, String ipOrHost, int port) {

		// Probe timeout in milliseconds, with 30000 as the default passed to getIntParameter; it
		// later becomes the SSH client timeout.
		int waitMS = probe.getIntParameter("timeout", WAIT_MS);
		String pathOverride = probe.getParameter("path_override");
		String pathOverrideMID = Config.get().getProperty(MIDConfigParameter.SSH_PATH_OVERRIDE);
		// A probe-supplied path override wins, and the MID property is used only when the probe
		// value is nil, so an empty probe value cannot clear a MID-wide override.
		if (StringUtil.nil(pathOverride))
			pathOverride = pathOverrideMID;

		boolean debugSsh = PARAM_DEBUG.getBooleanValue(probe);
		int debugSshCount = probe.getIntParameter("debug_ssh_count");
		boolean keyboardInteractive = probe.getBooleanParameter("keyboard_interactive");
		boolean useKeyboardInteractive = Config.get().getBooleanProperty(MIDConfigParameter.SSH_USE_KEYBOARD_INTERACTIVE, false);
		// Keyboard-interactive is on if either source asks for it; for example, probe false and
		// property true gives true.
		keyboardInteractive |= useKeyboardInteractive;
		boolean mustSudo = probe.getBooleanParameter("must_sudo");
		boolean runInTerminal = probe.getBooleanParameter("run_in_terminal", true);
		// Read with hasParameter rather than as a boolean, so the value given for long_runner is
		// never inspected.
		boolean longRunner = probe.hasParameter("long_runner");
		boolean setPath = probe.getBooleanParameter("set_path", true);
		boolean setPathProperty = Config.get().getBooleanProperty(MIDConfigParameter.SSH_SET_PATH, true);
		// Both must allow it: the probe's set_path and the MID property each default to true, and
		// either one being false turns path setting off.
		setPath = setPath && setPathProperty;
		String rmOverride = Config.get().getProperty(MIDConfigParameter.SSH_ALTERNATE_RM);
		// A nil alternate rm property is turned into null, so callers only need to test for null.
		if (StringUtil.nil(rmOverride))
			rmOverride = null;

		IPAddressV4 ip = getIP(ipOrHost);
		// getIP returns null for nil input or when the lookup yields no address, and construction
		// stops here before any field is assigned.
		if (ip == null)
			throw new IllegalArgumentException("Invalid target hostname `" + ipOrHost + "`.");

		// The socket timeout comes only from MID configuration, default 120000, while the wait
		// timeout comes from the probe.
		int so_to = Config.get().getIntProperty(MIDConfigParameter.SSH_SOCKET_TIMEOUT, 120000);
		String credentialID = probe.getParameter("credential_id");
		String credentialTag = probe.getParameter("credential_tag");
		String probeSysID = probe.getParameter(PROBE);

		// Fields are assigned together only after every lookup and check above has passed.
		fIP = ip;
		fPort = port;
		fDebug = debugSsh;
		fDebugSsh = debugSsh;
		fDebugSshCount = debugSshCount;
		fAgent = probe.getAgentName();
		fMustSudo = mustSudo;
		fRunInTerminal = runInTerminal;
		fPathOverride = pathOverride;
		fWaitMS = waitMS;
		fKeyboardInteractive = keyboardInteractive;
		fLongRunner = longRunner;
		fRmOverride = rmOverride;
		fPath = setPath;
		fSocketTimeout = so_to;
		fParameters = probe.getParameters();
		fCredentialID = credentialID;
		fCredentialTag = credentialTag;
		fProbe = probeSysID;

	}

	/**
	 * Look up the given name, and return the "best" address to reach it on.
	 * Localhost and private addresses are preferred over public ones.
	 */
	public static IPAddressV4 getIP(String hostOrIP) {

		IPAddressV4 result = null;

		// Null or empty input returns null without a lookup.
		if (StringUtil.nil(hostOrIP))
			return result;

		// The resolved addresses are scanned in order. The first becomes the candidate, a private
		// address replaces a public candidate, and a localhost address always replaces it. The
		// loop stops once the candidate is localhost or private. For example, [public A, private
		// B, public C] yields B without looking at C.
		List addxs = HostUtil.getAllByName(hostOrIP);
		for (Iterator it = addxs.iterator(); it.hasNext();) {
			// The list is raw, so each element is cast to IPAddressV4.
			IPAddressV4 addx = (IPAddressV4) it.next();
			if (result == null)
				result = addx;
			if (result.isPublicAddress() && addx.isPrivateAddress())
				result = addx;
			if (addx.isLocalhost())
				result = addx;
			if (result.isLocalhost() || result.isPrivateAddress())
				break;
		}

		return result;
	}

	public IPAddressV4 getIP() {
		return fIP;
	}

	public void setIP(IPAddressV4 iP) {
		fIP = iP;
	}

	public int getPort() {
		return fPort;
	}

	public void setPort(int port) {
		fPort = port;
	}

	public boolean isDebug() {
		return fDebug;
	}

	public void setDebug(boolean debug) {
		fDebug = debug;
	}

	public boolean isDebugSsh() {
		return fDebugSsh;
	}

	public void setDebugSsh(boolean debugSsh) {
		fDebugSsh = debugSsh;
	}

	public int getDebugSshCount() {
		return fDebugSshCount;
	}

	public void setDebugSshCount(int debugSshCount) {
		fDebugSshCount = debugSshCount;
	}

	public String getAgent() {
		return fAgent;
	}

	public void setAgent(String agent) {
		fAgent = agent;
	}

	public boolean isMustSudo() {
		return fMustSudo;
	}

	public void setMustSudo(boolean mustSudo) {
		fMustSudo = mustSudo;
	}

	public boolean isRunInTerminal() {
		return fRunInTerminal;
	}

	public void setRunInTerminal(boolean runInTerminal) {
		fRunInTerminal = runInTerminal;
	}

	public String getPathOverride() {
		return fPathOverride;
	}

	public void setPathOverride(String pathOverride) {
		fPathOverride = pathOverride;
	}

	public int getWaitMS() {
		return fWaitMS;
	}

	public void setWaitMS(int waitMS) {
		fWaitMS = waitMS;
	}

	public boolean isKeyboardInteractive() {
		return fKeyboardInteractive;
	}

	public void setKeyboardInteractive(boolean keyboardInteractive) {
		fKeyboardInteractive = keyboardInteractive;
	}

	public boolean isLongRunner() {
		return fLongRunner;
	}

	public void setLongRunner(boolean longRunner) {
		fLongRunner = longRunner;
	}

	public String getRmOverride() {
		return fRmOverride;
	}

	public void setRmOverride(String rmOverride) {
		fRmOverride = rmOverride;
	}

	public boolean isPath() {
		return fPath;
	}

	public void setPath(boolean path) {
		fPath = path;
	}

	public int getSocketTimeout() {
		return fSocketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		fSocketTimeout = socketTimeout;
	}

	public Map<String, String> getParameters() {
		return fParameters;
	}

	public void setParameters(Map<String, String> parameters) {
		fParameters = parameters;
	}

	public String getCredentialID() {
		return fCredentialID;
	}

	public String getCredentialTag() {
		// A null tag is replaced by an empty string and stored back, so this getter never returns
		// null.
		if (fCredentialTag == null)
			fCredentialTag = "";
		return fCredentialTag;
	}

	/**
	 * Returns the SysID of the associated DiscoProbe, if available.  Returns empty string
	 * if none was provided to the Probe Request.
	 */
	public String getProbe() {
		if (fProbe == null)
			fProbe = "";
		return fProbe;
	}

}
