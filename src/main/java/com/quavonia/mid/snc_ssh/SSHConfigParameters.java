/*
 * The parameters of one SSH probe run, with the SSH-specific readings SNC_SSHConfig resolves from
 * them: timeouts, debug logging, sudo environment handling and the test error injector. Probe
 * parameters win; MID properties fill in where a parameter is absent.
 */
package com.quavonia.mid.snc_ssh;

import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.ssh.api.SSHErrorInjector;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.ISSHConstants;
import com.quavonia.mid.services.Config;

import java.util.Map;

public class SSHConfigParameters extends ConfigParameters {
	private static final long serialVersionUID = 1L;
	private static final long DEFAULT_TIMEOUT_MS = 300000;

	public SSHConfigParameters(Map<String, String> parameters) {
		super(parameters);
	}

	/** Debug output is kept back and written only at the end of the run when debug_ssh_count is set. */
	public boolean getDeferLogging() {
		return containsKey(ISSHConstants.DEBUG_SSH_COUNT);
	}

	/**
	 * On when the debug_ssh parameter is true, or when the MID SSH debug property is "true" or lists
	 * the given address among its comma separated values.
	 */
	public boolean getDebugLogging(IPAddressV4 ip) {
		if (getBooleanParameter(ISSHConstants.DEBUG_SSH))
			return true;
		String prop = Config.get().getProperty(MIDConfigParameter.SSH_DEBUG_LOGGING);
		if (StringUtil.nil(prop))
			return false;
		for (String s : prop.split(",")) {
			s = s.trim();
			if ("true".equalsIgnoreCase(s) || (ip != null && s.equals(ip.toString())))
				return true;
		}
		return false;
	}

	/** An injector for the inject_error parameter, or null without it; "separate_session" in the value asks for an unshared session. */
	public SSHErrorInjector getErrorInjector() {
		final String value = getParameter(ISSHConstants.INJECT_ERROR);
		if (value == null)
			return null;
		final boolean separate = value.contains("separate_session");
		final SSHErrorInjector.InjectedSSHError error = new SSHErrorInjector.InjectedSSHError() {
			public boolean isSeparateSession() {
				return separate;
			}
		};
		return new SSHErrorInjector() {
			public InjectedSSHError getInjectedSSHError() {
				return error;
			}
		};
	}

	public long getCommandTimeout() {
		return getLongParameter(ISSHConstants.COMMAND_TIMEOUT_MS, getLongParameter("timeout", DEFAULT_TIMEOUT_MS));
	}

	public long getChannelTimeout() {
		return getLongParameter(ISSHConstants.CHANNEL_TIMEOUT_MS, getCommandTimeout());
	}

	public boolean getPreserveEnvironmentInSudo() {
		if (containsKey(ISSHConstants.PRESERVE_SUDO_ENVIRONMENT))
			return getBooleanParameter(ISSHConstants.PRESERVE_SUDO_ENVIRONMENT);
		return Config.get().getBooleanProperty(MIDConfigParameter.SSH_SUDO_PRESERVE_ENVIRONMENT, false);
	}
}
