/*
 * Base of probes whose target host is the probe's source (the SSH probes): the source parameter
 * names the host the probe connects to.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;

import java.util.Map;

public abstract class SourceAsHostProbe extends AProbe {
    public SourceAsHostProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Common start of a run, called by subclasses before they connect: a probe without a source
     * has no host to work on and is rejected.
     */
    @Override
    public void probe() throws AAutomationException {
        if (StringUtil.nil(getHost()))
            throw new InvalidCommandException("No source host given for probe " + getClass().getSimpleName());
    }

    /** The host this probe works on: its source. */
    public String getHost() {
        return getSource();
    }
}
