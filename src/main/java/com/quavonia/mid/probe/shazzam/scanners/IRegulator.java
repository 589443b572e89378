/*
 * Paces the packets scanners send, so a scan does not flood the network.
 */
package com.quavonia.mid.probe.shazzam.scanners;

public interface IRegulator {
    /** Blocks until one more packet may be sent. */
    void regulate();
}
