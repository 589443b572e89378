/*
 * Reads this MID Server's own records on the instance: its ecc_agent row and its capabilities.
 */
package com.quavonia.mid.cluster.dal;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class MIDAccessor {

	/** An ecc_agent record with the query for this MID set, not yet run; null without a sys_id. */
	public IGlideRecord getMidInstance() {
		String sysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
		if (StringUtil.nil(sysId))
			return null;
		IGlideRecord gr = Instances.get().newGlideRecord("ecc_agent");
		gr.addQuery("sys_id", sysId);
		return gr;
	}

	/** The names of the capabilities assigned to the MID Server (ecc_agent_capability_m2m). */
	public List<String> getCapabilities(String midSysId) {
		List<String> result = new ArrayList<String>();
		IGlideRecord gr = Instances.get().newGlideRecord("ecc_agent_capability_m2m");
		gr.addQuery("agent", midSysId);
		gr.query();
		while (gr.next()) {
			String name = gr.getDisplayValue("capability");
			if (StringUtil.notNil(name))
				result.add(name);
		}
		return result;
	}
}
