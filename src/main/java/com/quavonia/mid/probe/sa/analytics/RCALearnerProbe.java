/*
 * Handles one learning request inside the analytics probe framework. The base class holds the
 * LEARNER permit while processAnalytics reads the serialized RCALearnerIncomingMessage parameter
 * and deserializes it. A valid message goes to PNLProvider.learn; an invalid one gets an
 * INVALID_INPUT reply built here. Either reply is serialized into the RCALearnerOutgoingMessage
 * attribute, and any execution state other than SUCCEED marks the result as an error.
 */
package com.quavonia.mid.probe.sa.analytics;

import com.glide.util.StringUtil;
import com.quavonia.analytics.provider.PNLProvider;
import com.draritra.sa.analytics.common.model.AnalyticProbeType;
import com.draritra.sa.analytics.common.model.RCAExecutionState;
import com.draritra.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.draritra.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.draritra.sa.analytics.common.util.AnalyticsLog;
import com.draritra.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

public class RCALearnerProbe extends AnalyticsProbe {

    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCALearnerProbe.class);

    public RCALearnerProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics(){
        // The result is started before any check, so each early return has a result to carry its
        // error.
        newResult();

        String message = getParameter("RCALearnerIncomingMessage");
        if(StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        RCALearnerIncomingMessage incomingMessage = AnalyticsUtil.deserializeObject(message, RCALearnerIncomingMessage.class);
        if (incomingMessage == null) {
            String errorMsg = "Empty incoming message from instance side is received at MID side";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }

        RCALearnerOutgoingMessage outgoingMessage;
        // Invalid input still yields a reply with the service id and INVALID_INPUT state, so the
        // instance can match it; learning is skipped.
        if (!incomingMessage.isValid()) {
            String errorMsg = String.format("Invalid incoming message from instance side is received at MID side, serviceId: %s",
                    incomingMessage.getServiceId());
            fLog.error(errorMsg);
            outgoingMessage = new RCALearnerOutgoingMessage();
            outgoingMessage.setServiceId(incomingMessage.getServiceId());
            outgoingMessage.setExecutionState(RCAExecutionState.INVALID_INPUT);
            outgoingMessage.setExecutionMessage(errorMsg);
        } else {
            fLog.debug("Valid incoming message from instance side is received at MID side");
            // The provider's reply decides success. Its execution state and message are used
            // below.
            outgoingMessage = PNLProvider.getInstance().learn(incomingMessage);
        }
        // The reply is attached even when it reports failure, so the instance receives both the
        // details and the error.
        setAttribute("RCALearnerOutgoingMessage", AnalyticsUtil.serializeObject(outgoingMessage));
        // For example, an INVALID_INPUT reply attaches the message and also sets the error to the
        // same text logged above.
        if (outgoingMessage.getExecutionState() != RCAExecutionState.SUCCEED)
            setError(outgoingMessage.getExecutionMessage());

        // remove it in case MID resent it, it should process this only once.
        fParameters.remove("RCALearnerIncomingMessage");
    }

    @Override
    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.LEARNER;
    }
}
