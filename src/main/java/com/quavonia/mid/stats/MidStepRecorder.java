/*
 * Records, per thread, the topic of the current job and the step it is in, with the step's start
 * time; a finished step is logged at debug level with its duration when the next one starts.
 */
package com.quavonia.mid.stats;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class MidStepRecorder {

	private static final Logger fLogger = LoggerFactory.getLogger(MidStepRecorder.class);
	private static final MidStepRecorder INSTANCE = new MidStepRecorder();

	private final ThreadLocal<String[]> fCurrent = new ThreadLocal<String[]>() {
		@Override
		protected String[] initialValue() {
			return new String[3]; // topic, step, start time
		}
	};

	public static MidStepRecorder get() {
		return INSTANCE;
	}

	public void setTopic(String topic) {
		endStep();
		fCurrent.get()[0] = topic;
	}

	public void startStep(String step) {
		endStep();
		String[] cur = fCurrent.get();
		cur[1] = step;
		cur[2] = String.valueOf(System.currentTimeMillis());
	}

	private void endStep() {
		String[] cur = fCurrent.get();
		if (cur[1] != null && fLogger.isDebugEnabled())
			fLogger.debug(cur[0] + ": step '" + cur[1] + "' took " + (System.currentTimeMillis() - Long.parseLong(cur[2])) + " ms");
		cur[1] = null;
	}
}
