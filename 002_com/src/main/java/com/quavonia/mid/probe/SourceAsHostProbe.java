/*
 * Base of probes whose target host is the probe's source (the SSH probes): the source parameter
 * names the host the probe connects to.
 */
package com.quavonia.mid.probe;

import java.util.Map;

public abstract class SourceAsHostProbe extends AProbe {
    public SourceAsHostProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /** The host this probe works on: its source. */
    public String getHost() {
        return getSource();
    }
}
