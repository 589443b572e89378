/*
 * Packet-trace entry of a scanner: the scanner left the given phase.
 */
package com.quavonia.mid.probe.shazzam.scanners;

public class ScannerPhaseLogEvent {
    private final long fTime = System.currentTimeMillis();
    private final int fPhase;

    public ScannerPhaseLogEvent(int phase) {
        fPhase = phase;
    }

    @Override
    public String toString() {
        return fTime + " phase " + fPhase + " done";
    }
}
