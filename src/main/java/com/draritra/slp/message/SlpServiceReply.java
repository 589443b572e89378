/*
 * SrvRply (function 2): the service URLs the agent knows for the requested type.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpServiceUrl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SlpServiceReply extends SlpReply {
    private final List<SlpServiceUrl> fUrls = new ArrayList<SlpServiceUrl>();

    public SlpServiceReply(byte[] message) throws SlpException {
        DataInputStream in = open(message, 2);
        try {
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                in.skipBytes(1 + 2);                // reserved, lifetime
                fUrls.add(new SlpServiceUrl(readString(in)));
                skipAuthBlocks(in);
            }
        } catch (IOException e) {
            throw new SlpException("Malformed SLP service reply", e);
        }
    }

    public List<SlpServiceUrl> getServiceUrls() {
        return fUrls;
    }
}
