/*
 * Bundles a client's checks with their checksum as a schedule message and writes them out as one
 * JSON object. Its check_requests array holds each check's request for that client, and the log
 * variant uses each check's redacted payload instead.
 */
package com.quavonia.mid.mon.model;

import java.util.List;

public class ChecksConfiguration extends MonitoringPayload {
    List<Check> checks;
    int checksum;

    public ChecksConfiguration() {
        msgType = MessageType.schedule;
    }

    public List<Check> getChecks() {
        return checks;
    }

    public void setChecks(List<Check> checks) {
        this.checks = checks;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checkSum) {
        this.checksum = checkSum;
    }

    @Override
    public String getPayload(Client client) {
        return getGenericPayload(false, client);
    }

    @Override
    public String getPayloadForLogs(Client client) {
        return getGenericPayload(true, client);
    }

    /**
     * Builds {"checksum":"N", "check_requests":[...]} by hand, with the checksum as a quoted
     * string. A null check list gives an empty array.
     */
    private String getGenericPayload(boolean isForLogs, Client client) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (checks != null) {
            for (int i=0; i<checks.size();i++) {
                if (i > 0) {
                    sb.append(", \n ");
                }
                if (isForLogs) {
                    sb.append(checks.get(i).getPayloadForLogs(client));
                } else {
                    sb.append(checks.get(i).getPayload(client));
                }
            }
        }
        sb.append("]");
        return "{\"checksum\":\"" + checksum + "\", \n \"check_requests\":" + sb.toString() + '}';

    }
}
