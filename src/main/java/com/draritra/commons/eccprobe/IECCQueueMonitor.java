/*
 * The monitor that polls the ECC queue and hands messages to workers.
 */
package com.draritra.commons.eccprobe;

public interface IECCQueueMonitor {
    String getMonitorName();
}
