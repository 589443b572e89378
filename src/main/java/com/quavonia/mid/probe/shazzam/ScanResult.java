/*
 * Outcome of one port scan.
 */
package com.quavonia.mid.probe.shazzam;

public enum ScanResult {
    /** The service answered. */
    OPEN,
    /** Nothing answered. */
    CLOSED,
    /** The host answered but refused the port (e.g. ICMP port unreachable). */
    REFUSED,
    /** Sending or reading failed. */
    IO_ERROR
}
