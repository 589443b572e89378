/*
 * The JSON result of a horizontal discovery run sent to the instance: the payload wrapper with
 * results, status and message, plus the zipped Discovery Log.
 */
package com.draritra.sw.discovery;

import com.draritra.sw.dto.horizontal.PayloadWrapper;
import com.draritra.sw.dto.horizontal.ResultsDTO;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.util.JSONUtil;

public class HorizontalDiscoveryResult {

    private PayloadWrapper wrapper = new PayloadWrapper();

    public static HorizontalDiscoveryResult fromJson(String json) {
        HorizontalDiscoveryResult r = new HorizontalDiscoveryResult();
        r.wrapper = JSONUtil.fromJSON(json, PayloadWrapper.class);
        return r;
    }

    public PayloadWrapper getWrapper() {
        return wrapper;
    }

    /** Replaces the payload, keeping the status, message and log already set. */
    public void setJsonPayloadObject(PayloadWrapper payload) {
        payload.setStatus(wrapper.getStatus());
        payload.setMessage(wrapper.getMessage());
        payload.setLog(wrapper.getLog());
        this.wrapper = payload;
    }

    public void setStatus(OperationStatus status) {
        if (status == null)
            return;
        wrapper.setStatus(status.getType().toString());
        wrapper.setMessage(status.getRootReason());
    }

    public void setZippedDiscoveryLog(String log) {
        wrapper.setLog(log);
    }

    /**
     * The payload as JSON. When it is longer than maxLength the results are dropped and the
     * payload reports a failure, since the instance would refuse it.
     */
    public String toJson(int maxLength) {
        String json = JSONUtil.toJSON(wrapper);
        if (maxLength > 0 && json.length() > maxLength) {
            PayloadWrapper small = new PayloadWrapper(new ResultsDTO());
            small.getResults().setMainCiType(wrapper.getResults() == null ? null : wrapper.getResults().getMainCiType());
            small.setStatus("FAILURE");
            small.setMessage("Payload size " + json.length() + " exceeds the maximum of " + maxLength);
            small.setLog(wrapper.getLog());
            json = JSONUtil.toJSON(small);
        }
        return json;
    }
}
