package com.quavonia.mid;

import com.glide.util.InstanceSOAPClient;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import io.netty.util.internal.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs and resolves MID Issues on the instance.
 */
public final class MIDIssueLogger {

    private static final String SOAP_ENDPOINT = "MIDIssueLogger.do";
    private static final String OPERATION_FIELD = "operation";
    private static final String MID_FIELD = "midSysId";
    private static final String SOURCE_FIELD = "source";
    private static final String MESSAGE_FIELD = "message";
    private static final String DO_LOG = "log";
    private static final String DO_RESOLVE = "resolve";

    /**
     * Filled from the config on first use and read again while still null or empty.
     */
    private static String fMidSysId;

    private static final Logger fLogger = LoggerFactory.getLogger(MIDIssueLogger.class);

    /**
     * Submit the MID Issue to the instance to store in the MID Issues table
     * 
     * @param source  - The description for the MID Issue
     * @param message - A message for the MID Issue. This should exclude timestamp
     *                and source data
     * @return true if logging the MID issue is successful
     */
    public static boolean logMIDIssue(String source, String message) {
        // A null sys_id means the value from the config is used.
        return logMIDIssue(null, source, message);
    }

    /** Reads the MID sys_id from the config when not yet known. */
    private static String getMidSysId() {
        if (StringUtil.isNullOrEmpty(fMidSysId)) {
            fMidSysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
        }

        return fMidSysId;
    }

    /**
     * Submit the MID Issue to the instance to store in the MID Issues table
     * 
     * @param midSysId - The MID sys_id field value, used in place of the
     *                 mid_sys_id config parameter when given
     * @param source   - The description for the MID Issue
     * @param message  - A message for the MID Issue. This should exclude timestamp
     *                 and source data
     * @return true if logging the MID issue is successful
     */
    public static boolean logMIDIssue(String midSysId, String source, String message) {
        // An explicit sys_id takes precedence. Only when it is empty does getMidSysId() run,
        // loading fMidSysId for use below.
        if (StringUtil.isNullOrEmpty(midSysId) && StringUtil.isNullOrEmpty(getMidSysId())) {
            fLogger.warn(String.format("Unable to log the following MID Issue due to unknown MID sys_id: %s", message));
            return false;
        }

        InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), SOAP_ENDPOINT);

        Map params = new HashMap();
        params.put(OPERATION_FIELD, DO_LOG);
        if (StringUtil.isNullOrEmpty(midSysId)) {
            // Not empty here, because the check above returns early when both values are empty.
            params.put(MID_FIELD, fMidSysId);
        } else {
            params.put(MID_FIELD, midSysId);
        }
        params.put(SOURCE_FIELD, source);
        params.put(MESSAGE_FIELD, message);

        // The returned document is ignored. Success means only that the client reports no error.
        isc.request(params);
        return !isc.isError();
    }

    /**
     * Resolve issues in the MID Issues table as they may have been fixed
     * 
     * @param source - The description for the MID Issue
     * @return true if the MID Issue was successfully resolved
     */
    public static boolean resolveExistingIssues(String source) {
        // An empty message means the message is not used.
        return resolveExistingIssues(source, "");
    }

    /**
     * Resolve issues in the MID Issues table as they may have been fixed
     * 
     * @param source  - The description for the MID Issue
     * @param message - A message for the MID Issue. This should exclude timestamp
     *                and source data. Pass in empty string to not use it
     * @return true if the MID Issue was successfully resolved
     */
    public static boolean resolveExistingIssues(String source, String message) {
        InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), SOAP_ENDPOINT);

        Map params = new HashMap();
        params.put(OPERATION_FIELD, DO_RESOLVE);
        // Unlike logMIDIssue, there is no early return for an unknown sys_id. A null value is sent
        // as an empty element.
        params.put(MID_FIELD, getMidSysId());
        params.put(SOURCE_FIELD, source);
        params.put(MESSAGE_FIELD, message);

        isc.request(params);
        return !isc.isError();
    }
}
