/*
 * The MID-side worker that an AECCProbe runs inside: it owns the message parameters and the result
 * payload, and calls back into the probe for the probe's own steps.
 */
package com.draritra.commons.eccprobe;

public interface IECCProbeProxy extends IECCWorker {
    void probe();

    void postProcess();
}
