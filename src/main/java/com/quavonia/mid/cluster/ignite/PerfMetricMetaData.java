/*
 * One cluster metric to report: its label (may hold %s for the cache name) and the name of the
 * metrics getter that reads it.
 */
package com.quavonia.mid.cluster.ignite;

public class PerfMetricMetaData {

	private final String fLabelName;
	private final String fMethodName;

	public PerfMetricMetaData(String labelName, String methodName) {
		fLabelName = labelName;
		fMethodName = methodName;
	}

	public String getLabelName() {
		return fLabelName;
	}

	public String getMethodName() {
		return fMethodName;
	}
}
