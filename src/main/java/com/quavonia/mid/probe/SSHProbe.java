/*
 * Base class for SSH probes that decides whether the SNC SSH path is used and handles the
 * borrowing, checking and returning of SNC sessions. getSession takes a session from the keyed
 * pool when the config asks for a separate session and otherwise from the shared cache.
 * returnSession sends it back to whichever store its pool key names. isSessionOk either returns
 * true or records an empty result and throws.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.SSHSessionKeyedPool;
import com.quavonia.mid.services.SSHSessionPoolKey;
import com.quavonia.mid.services.SSHSharedSessionCache;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.ConnectionException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;

import java.util.Map;

public abstract class SSHProbe extends SourceAsHostProbe {

    public SSHProbe(Map<String, String> parameters) {
        super(parameters);
    }

    public boolean useSNC() {
    	// The USE_SNC property defaults to mid.property.ssh.use_snc, which defaults to false. It
    	// only fills in use_snc_ssh when that parameter is absent, so an explicit parameter always
    	// wins.
    	if(Config.get().getBooleanProperty(MIDConfigParameter.USE_SNC, Config.get().getBooleanProperty("mid.property.ssh.use_snc", false)) && !hasParameter("use_snc_ssh"))
    		setParameter("use_snc_ssh","true");

    	return getBooleanParameter("use_snc_ssh");
    }

    protected void returnSession(ConnectionWrapper<SNC_SSHSession> wrapper) {
		// Null when getSession threw before a wrapper existed.
		if(wrapper == null)
			return;

		if(wrapper.getConnection().getSessionPoolKey().isUseSeperateSession()) {
			SSHSessionKeyedPool.get().returnConnection(wrapper.getConnection().getSessionPoolKey(),wrapper);
		}
		else
			SSHSharedSessionCache.get().returnSession(wrapper);
    }

    protected ConnectionWrapper<SNC_SSHSession> getSession(SNC_SSHConfig sshConfig) throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException {
		SSHSessionPoolKey key = SSHSessionPoolKey.getSessionPoolKey(sshConfig);

		if(sshConfig.isUseSeparateSession())
			return SSHSessionKeyedPool.get().borrowConnection(key);
		else
			return SSHSharedSessionCache.get().borrowSession(key);
	}

    protected boolean isSessionOk(ConnectionWrapper<SNC_SSHSession> wrapper) throws AuthenticationFailedException, ConnectionException {
    	SSHSession session = wrapper.getConnection().getSession();
    	SSHStatus status = session.getStatus();

    	if(!status.isFailure())
    		return true;

    	String errMsg = session.getStatusMessage();
    	if (StringUtil.nil(errMsg))
    		errMsg = status.toString();

    	createOutputResult("");

		// An authentication failure throws its own exception type; every other failed status
		// becomes a connection error carrying the status message or the status name.
		if(status == SSHStatus.USER_AUTHENTICATION_FAILURE)
			throw new AuthenticationFailedException("Could not authenticate");
		else
			throw new ConnectionException("Could not connect SSH session: " + errMsg);
    }
}
