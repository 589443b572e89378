/*
 * SrvRqst (function 1): asks for the URLs of all services of one type in the configured scopes.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;

import java.io.DataOutputStream;
import java.io.IOException;

public class SlpServiceRequest extends SlpRequest {
    private final SlpServiceType fType;

    public SlpServiceRequest(SlpProperties properties, SlpServiceType type) {
        super(properties, 1);
        fType = type;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        writeString(out, "");                       // previous responder list
        writeString(out, fType.toString());
        writeString(out, fProperties.getScopes());
        writeString(out, "");                       // predicate
        writeString(out, "");                       // SLP SPI
    }

    @Override
    public String toString() {
        return "SrvRqst " + fType;
    }
}
