/*
 * Picks one of two CIM probe implementations from the cim_version setting and runs it as a
 * delegate. The constructor resolves the version once, writes it back as a parameter and builds
 * CimProbeV2 or CimProbeV1 on the same parameter map. probe() then runs the delegate and copies
 * its error and result document onto this probe.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.ProbeParameter;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.commons.MIDConfigParameter;

import java.util.Map;

/**
 * Provides a probe implementation for CIM queries, delegating to the legacy or modern implementation.
 *
 */
public final class CimProbe extends AProbe {

    private static final String MODERN = "modern";
    private static final String LEGACY = "legacy";
    private static final String CIM_VERSION = "cim_version";
    private static final ProbeParameter PARAM_VERSION = new ProbeParameter(MIDConfigParameter.CIM_VERSION, LEGACY);

    // Object that performs all phases of this probe
    private final AProbe fProbeImp;

    public CimProbe(Map<String, String> parameters) {
        super(parameters);
        // The cim_version parameter wins when StringUtil.notNil accepts it; otherwise the MID
        // config value is read, with legacy as its default.
        String version = StringUtil.notNil(getParameter(CIM_VERSION)) ? getParameter(CIM_VERSION) : PARAM_VERSION.getStringValue(this);
        setParameter(CIM_VERSION, version);
        // Only an exact, case-sensitive "modern" selects CimProbeV2; "Modern" or any other value
        // takes the legacy path.
        if (version.equals(MODERN)) {
            fProbeImp = new CimProbeV2(parameters);
        } else {    // Default to the legacy version in case of typo in parameter
            fProbeImp = new CimProbeV1(parameters);
        }
    }

    @Override
    public void probe() throws AAutomationException {
        fProbeImp.probe();
        if (fProbeImp.haveError()) {
            setError(fProbeImp.getError());
        }
        if (fProbeImp.haveResult()) {
            setHaveResult(true);
            getPayload().setDocument(fProbeImp.getPayload().getDocument());
        }
    }

}
