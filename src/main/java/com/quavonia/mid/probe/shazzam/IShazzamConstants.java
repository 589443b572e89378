/*
 * Constants shared by the port-scanner ("shazzam") probes, engine and scanners.
 */
package com.quavonia.mid.probe.shazzam;

public interface IShazzamConstants {
    /** Default number of addresses scanned together in one chunk. */
    int DEFAULT_CHUNK_SIZE = 100;
    /** Default number of packets the regulator lets scanners send per second. */
    int DEFAULT_PACKETS_PER_SECOND = 1000;
    /** Longest time, in milliseconds, the engine waits for all scanners of one run. */
    long DEFAULT_ENGINE_TIMEOUT_MS = 300000L;
}
