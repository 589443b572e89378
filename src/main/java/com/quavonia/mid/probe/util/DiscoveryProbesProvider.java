/*
 * Fetches one discovery_probes record by sys_id for a cache, retrying the query with growing
 * pauses, and reduces it to an XMLParameters holding either the classic-mode flags or the
 * post-processor script. addParameter keeps empty values out, so a non-classic probe with a blank
 * script yields an empty result.
 */
package com.quavonia.mid.probe.util;

import com.glide.communications.IGlideRecordFactory;
import com.glide.communications.RemoteGlideRecord;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glide.util.XMLParameters;
import com.google.inject.Inject;
import com.draritra.core_automation_common.caching.ICacheProvider;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

/**
 * Collect probe parameters associated with a probe from the discovery_probes table
 */
public class DiscoveryProbesProvider implements ICacheProvider<String, XMLParameters> {

    private static final Logger fLogger = LoggerFactory.getLogger(DiscoveryProbesProvider.class);

    private final IGlideRecordFactory fGlideRecordFactory;

    /**
     * Counts every call to pgr.get, the first one included; with the one-second step below, the
     * pauses before attempts two to five are 1, 2, 3 and 4 seconds, 10 seconds in all at most.
     */
    private final int MAX_RETRY_COUNT = 5;
    private final int WAIT_MS_BEFORE_RETRY = 1000;

    @Inject
    public DiscoveryProbesProvider(IGlideRecordFactory factory) {
        fGlideRecordFactory = factory;
    }

    @Override public XMLParameters get(String sys_id) {
        // Create a record for the record in discovery_probes specified by the sys_id
        IGlideRecord pgr = fGlideRecordFactory.newGlideRecord("discovery_probes");
        int retryCount = 0;
        // The loop condition casts to RemoteGlideRecord, so the factory must return that type or
        // get throws ClassCastException.
        do {
            if (retryCount > 0) {
                try {
                    Thread.sleep(retryCount*WAIT_MS_BEFORE_RETRY);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                    break;
                }
                fLogger.info("Unable to get probe parameter for probe with sys_id=%s.  Retry attempt %s", sys_id, retryCount);
            }
            pgr.get(sys_id);
            retryCount++;
        } while (!((RemoteGlideRecord) pgr).isValidQuery() && retryCount<MAX_RETRY_COUNT);

        // Returns null, which the cache does not keep, when the last query was not valid;
        // otherwise the fields below are read from pgr.
        if (!((RemoteGlideRecord) pgr).isValidQuery()) {
            fLogger.warn("Unable to get probe parameters for probe with sys_id=%s.  Aborted.", sys_id);
            return null;
        }
        XMLParameters result = new XMLParameters();
        // Classic mode adds both classic flags as the string true and never reads the script
        // field.
        boolean classicMode = pgr.getBooleanValue("classic_mode");
        if (classicMode) {
            addParameter(result, "classic_mode", Boolean.TRUE.toString());
            addParameter(result, "parent_classic_mode", Boolean.TRUE.toString());
        } else {
            addParameter(result, "post_processor_script", pgr.getValue("post_processor_script"));
        }
        return result;
    }

    private void addParameter(XMLParameters result, String name, String value) {
        if (StringUtil.nil(value)) {
            return;
        }
        result.put(name, value);
    }

}
