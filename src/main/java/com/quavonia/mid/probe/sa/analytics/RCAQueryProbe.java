/*
 * Answers a batch of RCA queries. With the QUERY permit held by the base class, processAnalytics
 * deserializes the RCAQueryMessage parameter and passes its query list to PNLProvider.query. The
 * same message is then serialized into an attribute. Any query left with probability -1 marks the
 * result as an error.
 */
package com.quavonia.mid.probe.sa.analytics;

import com.glide.util.Log;
import com.quavonia.analytics.provider.PNLProvider;
import com.draritra.sa.analytics.common.model.AnalyticProbeType;
import com.draritra.sa.analytics.common.model.RCAQueryMessage;
import com.draritra.sa.analytics.common.query.RCAQuery;
import com.draritra.sa.analytics.common.util.AnalyticsLog;
import com.draritra.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

public class RCAQueryProbe extends AnalyticsProbe {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAQueryProbe.class);

    public RCAQueryProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        // The result is started first, so the missing-parameter and deserialization errors below
        // have a result to attach to.
        newResult();

        if(!this.hasParameter("RCAQueryMessage")){
            String errorMsg = String.format("Parameter %s does not exist.", "RCAQueryMessage");
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }

        RCAQueryMessage queryMessage = AnalyticsUtil.deserializeObject(getParameter("RCAQueryMessage"), RCAQueryMessage.class);
        if (queryMessage == null) {
            String errorMsg = String.format("Parameter %s could not be deserialized.", "RCAQueryMessage");
            fLog.warn(errorMsg);
            setError(errorMsg);
            // The undeserializable payload is dropped here too, so a resend of it is not retried.
            fParameters.remove("RCAQueryMessage");
            return;
        }

        // The provider's return value is not used. The message is serialized afterwards, so it
        // carries whatever the provider set on its query objects.
        PNLProvider.getInstance().query(queryMessage.getRcaQueries());
        // Each failed query sets the same error text, so three failures still give one message.
        setAttribute("RCAQueryMessage", AnalyticsUtil.serializeObject(queryMessage));
        // if any queries failed, setError for this AnalyticsProbe
        for(RCAQuery query : queryMessage.getRcaQueries()) {
            Log.debug(query.toString());
            // a probability of -1 marks a failed query
            if( query.getProbability() == -1.0)
                setError("One or more queries failed to be executed");
        }

        // remove it in case MID resent it, it should process this only once.
        fParameters.remove("RCAQueryMessage");
    }

    @Override
    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.QUERY;
    }
}
