/*
 * Base type for messages sent to agents. msgType becomes the first line of each frame and is kept
 * out of JSON, and subclasses render a payload for each client plus a separate form for logs.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class MonitoringPayload {

    @JsonIgnore
    public MessageType msgType;

    public enum MessageType{
        schedule,
        check_request,
        property,
        mid
    }

    public abstract String getPayload(Client client);

    public abstract String getPayloadForLogs(Client client);

    @JsonIgnore
    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }
}
