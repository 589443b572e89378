/*
 * Measures elapsed wall-clock time in milliseconds; runs from construction, start() restarts it
 * and stop() freezes the reading.
 */
package com.glide.util;

public class StopWatch {
	private long fStart = System.currentTimeMillis();
	private long fStop = -1;

	public void start() {
		fStart = System.currentTimeMillis();
		fStop = -1;
	}

	public void stop() {
		fStop = System.currentTimeMillis();
	}

	public long getTime() {
		return (fStop < 0 ? System.currentTimeMillis() : fStop) - fStart;
	}

	@Override
	public String toString() {
		return getTime() + " ms";
	}
}
