/*
 * Reports the progress of a source-control request to the instance by writing a message on its
 * execution tracker record.
 */
package com.quavonia.mid.sourcecontrol;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class TrackerUtil {

	private static final Logger fLogger = LoggerFactory.getLogger(TrackerUtil.class);
	private static final String TRACKER_TABLE = "sys_execution_tracker";

	private TrackerUtil() {
	}

	/** Sets the tracker's message; a missing id does nothing and failures are only logged. */
	public static void updateTracker(String trackerId, String message) {
		if (StringUtil.nil(trackerId))
			return;
		try {
			IGlideRecord tracker = Instances.get().newGlideRecord(TRACKER_TABLE);
			if (tracker.get(trackerId)) {
				tracker.setValue("message", message);
				tracker.update();
			} else {
				fLogger.warn("Execution tracker " + trackerId + " not found");
			}
		} catch (RuntimeException e) {
			fLogger.warn("Unable to update execution tracker " + trackerId + ": " + e.getMessage(), e);
		}
	}
}
