/*
 * Jackson serializer that writes a Check with sensitive parameters masked and leaves the original
 * untouched. It round-trips the check through JSON into a copy, redacts the copy's additional
 * properties, and writes that copy with the shared writer mapper.
 */
package com.quavonia.mid.mon.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.quavonia.mid.mon.model.Check;

import java.io.IOException;
import java.util.Set;

public class MonStatsCheckSerializer extends StdSerializer<Check> {

    private Set<String> redactParams;

    public MonStatsCheckSerializer() {
        super(Check.class);
        // The set of keys to mask is read from configuration once for each serializer instance.
        redactParams = MonitoringUtils.getRedactParams();
    }

    @Override
    public void serialize(Check check, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        String checkStr = check.toJson();
        Check copyCheck = CachingJsonParser.getInstance().fromJson(checkStr, Check.class);
        MonitoringUtils.redactMap(copyCheck.getAdditionalProperties(), redactParams);
        CachingJsonWriter.getInstance().getMapper().writeValue(jsonGenerator, copyCheck);
    }
}
