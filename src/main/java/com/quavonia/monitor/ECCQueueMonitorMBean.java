/*
 * JMX view of the ECC queue monitor.
 */
package com.quavonia.monitor;

public interface ECCQueueMonitorMBean {

	int getMaxThreads();

	int getThreadCount();

	int getThreadLimit();

	void setThreadLimit(int limit);
}
