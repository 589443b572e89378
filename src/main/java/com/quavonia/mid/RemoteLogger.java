/*
 * Writes a log line of this MID Server into the instance's agent log table (ecc_agent_log), keyed
 * by the agent's sys_id.
 */
package com.quavonia.mid;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.services.Instances;

public class RemoteLogger {

	private static final String TABLE = "ecc_agent_log";
	private final String fAgentSysID;

	public RemoteLogger(String agentSysID) {
		fAgentSysID = agentSysID;
	}

	public void logInfoMessage(String msg) {
		log("info", msg);
	}

	public void logErrorMessage(String msg) {
		log("error", msg);
	}

	private void log(String level, String msg) {
		IGlideRecord gr = Instances.get().newGlideRecord(TABLE);
		gr.setValue("agent", fAgentSysID);
		gr.setValue("level", level);
		gr.setValue("message", msg);
		gr.insert();
	}
}
