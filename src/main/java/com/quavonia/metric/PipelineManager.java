/*
 * Holder of the running metric pipeline. The pipeline registers itself when it is built, so
 * getSelf answers null while no metric pipeline runs on this MID.
 */
package com.quavonia.metric;

import com.quavonia.metric.processor.Batcher;

public class PipelineManager {
    private static volatile PipelineManager sSelf;
    private final Batcher fBatcher;

    public PipelineManager(Batcher batcher) {
        fBatcher = batcher;
        sSelf = this;
    }

    public static PipelineManager getSelf() {
        return sSelf;
    }

    public Batcher getBatcher() {
        return fBatcher;
    }
}
