/*
 * A worker that runs a probe against a target as its processing step.
 */
package com.draritra.commons.eccprobe;

public interface IECCProbe {
    void process();
}
