/*
 * AttrRqst (function 6): asks for all attributes of one service URL.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceUrl;

import java.io.DataOutputStream;
import java.io.IOException;

public class SlpAttributeRequest extends SlpRequest {
    private final SlpServiceUrl fUrl;

    public SlpAttributeRequest(SlpProperties properties, SlpServiceUrl url) {
        super(properties, 6);
        fUrl = url;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        writeString(out, "");                       // previous responder list
        writeString(out, fUrl.toString());
        writeString(out, fProperties.getScopes());
        writeString(out, "");                       // tag list: all attributes
        writeString(out, "");                       // SLP SPI
    }

    @Override
    public String toString() {
        return "AttrRqst " + fUrl;
    }
}
