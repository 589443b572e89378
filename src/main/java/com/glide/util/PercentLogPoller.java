/*
 * Logs the progress of a long transfer: after begin(total), each increment adds done units, and a
 * line is logged every time another tenth of the total is reached.
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class PercentLogPoller {
	private static final Logger fLogger = LoggerFactory.getLogger(PercentLogPoller.class);
	private static final int STEP = 10;

	private final String fName;
	private long fTotal;
	private long fDone;
	private int fLastPercent;

	public PercentLogPoller(String name) {
		fName = name;
	}

	public void begin(long total) {
		fTotal = total;
		fDone = 0;
		fLastPercent = 0;
		fLogger.info("%s: started, %d bytes", fName, total);
	}

	/** Adds done units; negative counts (end of stream) are ignored. */
	public void increment(int done) {
		if (done <= 0 || fTotal <= 0)
			return;
		fDone += done;
		int percent = (int) Math.min(100, fDone * 100 / fTotal);
		if (percent >= fLastPercent + STEP) {
			fLastPercent = percent - percent % STEP;
			fLogger.info("%s: %d%% (%d of %d bytes)", fName, percent, fDone, fTotal);
		}
	}
}
