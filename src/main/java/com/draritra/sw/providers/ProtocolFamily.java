/*
 * Transport protocols a port scan covers.
 */
package com.draritra.sw.providers;

public enum ProtocolFamily {
    TCP, UDP
}
