/*
 * Shared source of the active privileged commands configured on the instance, read once at first
 * use (startup) in their configured order, and again on a PrivCommandReloadEvent. Without any configured command, callers fall back to
 * the default "sudo".
 */
package com.quavonia.mid.priv_command;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.PrivCommandReloadEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrivilegedCommandProvider implements IMIDServerEventListener {
	private static final String TABLE = "ssh_privileged_command";
	private static final String DEFAULT_COMMAND = "sudo";
	private static final Logger fLogger = LoggerFactory.getLogger(PrivilegedCommandProvider.class);
	private static PrivilegedCommandProvider fInstance;

	private volatile List<PrivilegedCommand> fCommands;

	protected PrivilegedCommandProvider(List<PrivilegedCommand> commands) {
		fCommands = Collections.unmodifiableList(new ArrayList<PrivilegedCommand>(commands));
	}

	public static synchronized PrivilegedCommandProvider get() {
		if (fInstance == null) {
			fInstance = new PrivilegedCommandProvider(load());
			Events.registerListener(fInstance);
		}
		return fInstance;
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof PrivCommandReloadEvent)
			fCommands = Collections.unmodifiableList(load());
	}

	private static List<PrivilegedCommand> load() {
		List<PrivilegedCommand> result = new ArrayList<PrivilegedCommand>();
		try {
			IGlideRecord gr = Instances.get().newGlideRecord(TABLE);
			gr.addQuery("active", "true");
			gr.orderBy("order");
			gr.query();
			while (gr.next())
				if (StringUtil.notNil(gr.getValue("command")))
					result.add(new PrivilegedCommand(gr.getValue("sys_id"), gr.getValue("command").trim(), gr.getValue("password_prompt")));
		} catch (RuntimeException e) {
			fLogger.warn("Unable to load privileged commands, using the default: " + e.getMessage());
		}
		return result;
	}

	public List<PrivilegedCommand> getPrivCommands() {
		return fCommands;
	}

	/** The configured command with this sys_id, or null (also for a nil id). */
	public PrivilegedCommand getPrivCommandById(String sysId) {
		if (StringUtil.nil(sysId))
			return null;
		for (PrivilegedCommand c : fCommands)
			if (sysId.equals(c.getSysId()))
				return c;
		return null;
	}

	public PrivilegedCommand getDefaultPrivilegedCommand() {
		return new PrivilegedCommand(null, DEFAULT_COMMAND, null);
	}
}
