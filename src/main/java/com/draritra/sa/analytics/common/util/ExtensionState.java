/*
 * Life-cycle state of a MID extension such as the web server.
 */
package com.draritra.sa.analytics.common.util;

public enum ExtensionState {
    UNKNOWN, STARTING, STARTED, STOPPING, STOPPED, ERROR
}
