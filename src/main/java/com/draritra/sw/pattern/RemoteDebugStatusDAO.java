/*
 * Status rows of a pattern debugger session, kept on the instance in the sa_debugger_status
 * table through the table REST API: the MID inserts one row per step event, and the user cancels
 * the session by adding a row with status CANCELED.
 */
package com.draritra.sw.pattern;

import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.JSONUtil;
import com.glide.communications.HTTPResponse;
import com.glide.util.InstanceRESTClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDebugStatusDAO {

    private static final DiscoLog log = DiscoLog.getLogger(RemoteDebugStatusDAO.class);
    private static final String TABLE = "sa_debugger_status";

    /** Inserts a status row; returns its sys_id, or null when the insert failed. */
    @SuppressWarnings("unchecked")
    public String insert(String clientId, String stepId, String status, String message) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("client_id", clientId);
        row.put("step_id", stepId);
        row.put("status", status);
        row.put("message", message);
        InstanceRESTClient client = new InstanceRESTClient("now", "table", TABLE);
        HTTPResponse response = client.post(JSONUtil.toJSON(row));
        if (response == null || response.haveError()) {
            log.debug("Failed to insert debugger status for " + clientId);
            return null;
        }
        try {
            Map<String, Object> body = JSONUtil.fromJSON(response.getBody(), Map.class);
            Map<String, Object> result = (Map<String, Object>) body.get("result");
            return result == null ? null : String.valueOf(result.get("sys_id"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** True when a CANCELED row exists for the session after the given row number. */
    @SuppressWarnings("unchecked")
    public boolean isCanceledByUser(String clientId, int lastRowId) {
        InstanceRESTClient client = new InstanceRESTClient("now", "table", TABLE);
        try {
            client.addParameter("sysparm_query", URLEncoder.encode("client_id=" + clientId + "^status=CANCELED^row_id>" + lastRowId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        client.addParameter("sysparm_limit", "1");
        client.get();
        if (client.haveError())
            return false;
        try {
            Map<String, Object> body = JSONUtil.fromJSON(client.getResponseBody(), Map.class);
            Object result = body.get("result");
            return result instanceof List && !((List<Object>) result).isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
