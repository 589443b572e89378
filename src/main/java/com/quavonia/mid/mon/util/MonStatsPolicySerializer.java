/*
 * Jackson serializer that writes a Policy with sensitive values masked. The policy is copied
 * through a JSON round trip so the live object is not changed. The additional properties of each
 * check and the policy's CI map are then redacted on the copy before it is written.
 */
package com.quavonia.mid.mon.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.quavonia.mid.mon.model.Check;
import com.quavonia.mid.mon.model.Policy;

import java.io.IOException;
import java.util.Set;

public class MonStatsPolicySerializer extends StdSerializer<Policy> {

    private Set<String> redactParams;

    public MonStatsPolicySerializer() {
        super(Policy.class);
        redactParams = MonitoringUtils.getRedactParams();
    }

    @Override
    public void serialize(Policy policy, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        String policyStr = policy.toJson();
        Policy copyPolicy = CachingJsonParser.getInstance().fromJson(policyStr, Policy.class);
        for (Check copyCheck : copyPolicy.getChecks()) {
            MonitoringUtils.redactMap(copyCheck.getAdditionalProperties(), redactParams);
        }
        // If getCis returns null, redactMap returns without doing anything.
        MonitoringUtils.redactMap(copyPolicy.getCis(), redactParams);
        CachingJsonWriter.getInstance().getMapper().writeValue(jsonGenerator, copyPolicy);
    }
}
