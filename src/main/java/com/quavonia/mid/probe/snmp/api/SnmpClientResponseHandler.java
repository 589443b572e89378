/*
 * Receives the outcome of an asynchronously sent SNMP request.
 */
package com.quavonia.mid.probe.snmp.api;

public interface SnmpClientResponseHandler {
    void snmpReceivedPdu(SnmpClient client, SnmpPdu pdu);

    void snmpTimeout(SnmpClient client, SnmpPdu pdu);

    void snmpInternalError(SnmpClient client, Exception e);
}
