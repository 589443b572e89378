/*
 * Tells whether the instance has validated this MID Server (asked through the MID info SOAP
 * call). Until it is valid only system commands are polled and no credentials are fetched. The
 * answer is cached; getIsValid asks again at most once a minute.
 */
package com.quavonia.mid.security;

import com.glide.util.StringUtil;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.util.Optional;

public class MIDValidityChecker {

	private static final long RECHECK_MS = 60 * 1000L;
	private static MIDValidityChecker INSTANCE;

	private volatile boolean fIsValid;
	private volatile long fLastCheck;

	public static synchronized MIDValidityChecker get() {
		if (INSTANCE == null)
			INSTANCE = new MIDValidityChecker();
		return INSTANCE;
	}

	public boolean getIsValid() {
		if (!fIsValid && System.currentTimeMillis() - fLastCheck > RECHECK_MS) {
			String sysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
			if (StringUtil.notNil(sysId))
				checkIsValid(sysId);
		}
		return fIsValid;
	}

	/** Asks the instance now; when it gives no answer the last known state is returned. */
	public synchronized boolean checkIsValid(String agentSysId) {
		fLastCheck = System.currentTimeMillis();
		Optional<Boolean> valid = new MIDServerInfoRemote().getIsAgentValid(agentSysId);
		if (valid.isPresent())
			fIsValid = valid.get();
		return fIsValid;
	}
}
