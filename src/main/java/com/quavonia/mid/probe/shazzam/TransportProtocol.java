/*
 * Transport a port scanner uses.
 */
package com.quavonia.mid.probe.shazzam;

public enum TransportProtocol {
    TCP, UDP;

    /** Parses "TCP" or "UDP" (case-insensitive); text starting with UDP gives UDP, anything else TCP. */
    public static TransportProtocol parse(String s) {
        return s != null && s.trim().toUpperCase().startsWith("UDP") ? UDP : TCP;
    }
}
