/*
 * Collects the settings for one SSH probe run from the probe's parameters and the MID
 * configuration properties, resolving each one once in the constructor into fields that callers
 * then read through getters. Where both sources exist, the rule differs per setting:
 * keyboard-interactive is on if either source enables it, the connection cache needs the property
 * and no separate-session error injection, and a privilege-check parameter overrides the property.
 * PATH handling is parsed into an enable flag, a mode and a modifier string. Only the IP address
 * and detached mode can change after construction.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.HostUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.probe.ISSHConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.ssh.api.SSHErrorInjector;

import java.util.Iterator;
import java.util.List;

public class SNC_SSHConfig implements ISSHConstants {
	/**
	 * Fallback PATH modifier used when neither the path_override parameter nor the MID path
	 * property gives a value; it has no leading mode word, so it is applied in APPEND mode.
	 */
	private static final String DEFAULT_PATHS = "/usr/sbin:/usr/bin:/bin:/sbin";
	
	/**
	 * How the directories in getPathModifier are combined with the remote PATH; chosen by an
	 * optional leading word of the modifier string, APPEND when there is none.
	 */
	public enum ModifyPathMode { APPEND, PREPEND, REPLACE };

	// various run-time parameters and results
	private IPAddressV4				fIP;
	private int 					fPort;
	private boolean 				fDeferLogging;
	private boolean 				fDebugLogging;
	private String 					fLastCredentialID;
	private String 					fCredentialTag;
	private String 					fProbeID;
	private boolean					fMustSudo;
	private long					fCommandTimeoutMS;
	private long					fChannelTimeoutMS;
	private int						fMaxPacketSize;
	private boolean					fUseCache;
	private boolean 				fSetPath;
	/**
	 * Set only by getSetPath when path setting is enabled; otherwise this and fPathModifier stay
	 * null.
	 */
	private ModifyPathMode			fModifyPathMode;
	private String					fPathModifier;
	private boolean					fPreserveEnvironmentInSudo;
	private SSHErrorInjector		fErrorInjector;
	private boolean					fSudoPromptIOToTerminal;
	private boolean					fUseTerminal;
	private boolean					fForbidTerminal;
	private boolean					fRunDetached;
	private boolean					fKeyboardInteractive;
	private String					fPrivilegedCommandAffinity;
	/**
	 * Returned by getConfigParameters; built from the constructor argument rather than holding the
	 * caller's instance.
	 */
	private SSHConfigParameters		fParams;
	private boolean					fDisablePrivilegeCheck;
	private String					fPrivilegedCommand;

	public SNC_SSHConfig(AProbe probe) {
		this(new SSHConfigParameters(probe.getParameters()));
	}

	public SNC_SSHConfig(SSHConfigParameters config) {
		fParams 					= new SSHConfigParameters(config);
		fIP	     					= IPAddressV4.get(config.getParameter("source"));
		fPort						= config.getIntParameter("port", DEFAULT_SSH_PORT);
		fDeferLogging         		= config.getDeferLogging();
		// Computed from fIP, so fIP must be assigned first; a later setIPAddress does not
		// recompute it.
		fDebugLogging         		= config.getDebugLogging(fIP);
		fErrorInjector       		= config.getErrorInjector();
		fSudoPromptIOToTerminal 	= config.getBooleanParameter("sudo_prompt_io_to_terminal");
		fUseTerminal				= config.getBooleanParameter("run_in_terminal");
		// True only when run_in_terminal is present and false; when the key is absent both
		// terminal flags are false.
		fForbidTerminal				= !fUseTerminal && config.containsKey("run_in_terminal");
		fKeyboardInteractive		= 	config.getBooleanParameter("keyboard_interactive") ||
										Config.get().getBooleanProperty(MIDConfigParameter.SSH_USE_KEYBOARD_INTERACTIVE, false);
		fLastCredentialID	 		= config.getParameter("credential_id");
		fCredentialTag		 		= config.getParameter("credential_tag");
		fProbeID             		= config.getParameter("probe");
		fMustSudo             		= config.getBooleanParameter("must_sudo");
		fCommandTimeoutMS			= config.getCommandTimeout();
		fChannelTimeoutMS			= config.getChannelTimeout();
		// Caching defaults to on; an error injector whose injected error asks for a separate
		// session turns it off, and isUseSeparateSession reports the inverse.
		fUseCache					= 	Config.get().getBooleanProperty(MIDConfigParameter.MID_CONNECTION_CACHE, true) &&
										(fErrorInjector == null || !fErrorInjector.getInjectedSSHError().isSeparateSession());
		// Also fills fModifyPathMode and fPathModifier as a side effect.
		fSetPath					= getSetPath(config);
		fPreserveEnvironmentInSudo	= config.getPreserveEnvironmentInSudo();
		fPrivilegedCommand			= config.getParameter("privileged_command");
		fPrivilegedCommandAffinity	= config.getParameter("privileged_command_affinity");
		// A probe parameter, when its key is present, wins over the MID property of the same name,
		// even when the parameter is false.
		fDisablePrivilegeCheck 		= config.containsKey(MIDConfigParameter.SSH_DISABLE_PRIVILEGE_CHECK.getName()) ?
										config.getBooleanParameter(MIDConfigParameter.SSH_DISABLE_PRIVILEGE_CHECK.getName()) :
										Config.get().getBooleanProperty(MIDConfigParameter.SSH_DISABLE_PRIVILEGE_CHECK);
		// Defaults to false when long_runner is absent; setRunDetached can change it later.
		fRunDetached				= config.getBooleanParameter("long_runner", false);
	}

	public void setIPAddress(IPAddressV4 ip) {
		fIP = ip;
	}

	public void setPort(int port) {
		fPort = port;
	}
	
	/**
	 * Resolves a host name and returns the first address that is private or localhost, or else the
	 * first address found; returns null for a nil input or an empty result.
	 */
	public static IPAddressV4 getIP(String hostOrIP) {
		IPAddressV4 	result = null;
		if (StringUtil.nil(hostOrIP)) 
			return result;
		
	    List<IPAddressV4> 	addxs = HostUtil.getAllByName(hostOrIP);
	    Iterator<IPAddressV4>	it = addxs.iterator();
	    
	    while (it.hasNext()) {
	    	IPAddressV4 	addx = it.next();

	    	if (result == null)
	    		result = addx;

	    	// Trace for [public A, private B]: A is taken first and the loop continues, then B
	    	// replaces it here and the loop stops.
	    	if (result.isPublicAddress() && addx.isPrivateAddress())
	    		result = addx;
	    	
	    	// Localhost replaces a public pick in the same way.
	    	if (addx.isLocalhost())
	    		result = addx;
	    	
	    	// A private or localhost pick ends the search, so a localhost after an earlier private
	    	// address is never examined.
	    	if (result.isLocalhost() || result.isPrivateAddress())
	    		break;
	    }
	    
	    return result;
	}
	
	/**
	 * Path setting needs both the set_path parameter and the MID property, each defaulting to
	 * true. When it is on, the modifier comes from path_override, else from the MID path-override
	 * property, else from DEFAULT_PATHS.
	 */
	private boolean getSetPath(SSHConfigParameters config) {	    
		boolean setPathValue = config.getBooleanParameter("set_path", true);
		boolean midSetPath = Config.get().getBooleanProperty(MIDConfigParameter.SSH_SET_PATH, true);
		boolean setPath = setPathValue && midSetPath;
	
		if (setPath) {
			String midPath = Config.get().getProperty(MIDConfigParameter.SSH_PATH_OVERRIDE);
			String pathOverrideValue = config.getParameter("path_override");
			if (StringUtil.notNil(pathOverrideValue)) {
				midPath = pathOverrideValue;
			}
			if (StringUtil.nil(midPath)) {
				midPath = DEFAULT_PATHS;
			}
	
		    fModifyPathMode 	= ModifyPathMode.APPEND;

		    if (StringUtil.notNil(midPath)) {
				boolean trim = true;
				// A leading append, replace or prepend word picks the mode and is removed, and the
				// rest is rejoined with colons. For example, prepend:/opt/bin:/usr/local/bin gives
				// PREPEND with /opt/bin:/usr/local/bin.
				List<String> parts = StringUtil.split(midPath, ":", trim);
				if (StringUtil.areEqual("append", parts.get(0))) {
					parts.remove(0);
				} else if (StringUtil.areEqual("replace", parts.get(0))) {
					parts.remove(0);
					fModifyPathMode = ModifyPathMode.REPLACE;
				} else if (StringUtil.areEqual("prepend", parts.get(0))) {
					parts.remove(0);
					fModifyPathMode = ModifyPathMode.PREPEND;
				}
				midPath = StringUtil.join(parts, ":");
			}
			
			fPathModifier = midPath;
		}
	
		return setPath;
	}
	
	public SSHConfigParameters getConfigParameters() {
		return fParams;
	}

	public String getProbeID() {
		return fProbeID;
	}

	public IPAddressV4 getIP() {
		return 	fIP;
	}

	public int getPort() {
		return 	fPort;
	}

	public boolean isPrivilegeCheckDisabled() {
		return 	fDisablePrivilegeCheck;
	}

	public boolean isDeferLogging() {
		return 	fDeferLogging;
	}

	public boolean isMustSudo() {
		return 	fMustSudo;
	}

	public boolean isDebugLogging() {
		return 	fDebugLogging;
	}

	public String getLastCredentialID() {
		return 	fLastCredentialID;
	}

	public String getCredentialTag() {
		return 	fCredentialTag;
	}

	public long getCommandTimeoutMS() {
		return fCommandTimeoutMS;
	}

	public long getChannelTimeoutMS() {
		return fChannelTimeoutMS;
	}

	public int getMaxPacketSize() {
		return fMaxPacketSize;
	}

	/**
	 * Inverse of the cache flag computed in the constructor.
	 */
	public boolean isUseSeparateSession() {
		return !fUseCache;
	}

	public boolean isSetPath() {
		return fSetPath;
	}

	public ModifyPathMode getModifyPathMode() {
		return fModifyPathMode;
	}

	public String getPathModifier() {
		return fPathModifier;
	}

	public boolean isPreserveEnvironmentInSudo() {
		return fPreserveEnvironmentInSudo;
	}

	public SSHErrorInjector getErrorInjector() {
		return fErrorInjector;
	}

	public boolean isUseTerminal() {
		return fUseTerminal;
	}

	public boolean isSudoPromptIOToTerminal() {
		return fSudoPromptIOToTerminal;
	}

	public boolean isForbidTerminal() {
		return fForbidTerminal;
	}

	public boolean isRunDetached() {
		return fRunDetached;
	}

	public void setRunDetached(boolean runDetached) {
		fRunDetached = runDetached;
	}

	public boolean isKeyboardInteractive() {
		return fKeyboardInteractive;
	}

	public String getPrivilgedCommand() {
		return fPrivilegedCommand;
	}

	public String getPrivilegedCommandAffinity() {
		return fPrivilegedCommandAffinity;
	}
}
