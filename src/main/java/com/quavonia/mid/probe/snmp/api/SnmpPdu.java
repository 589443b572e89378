/*
 * Library-neutral SNMP PDU: type, peer, request id, error status, SNMPv3 context and the variable
 * bindings (type, OID, value as text).
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.probe.snmp.OID;

import java.util.ArrayList;
import java.util.List;

public class SnmpPdu {
    public enum Type {
        GET_REQUEST, GET_NEXT_REQUEST, GET_BULK_REQUEST, RESPONSE, INFORM_REQUEST, SET_REQUEST, TRAP, REPORT
    }

    public static class VarBind {
        private final AsnType fType;
        private final OID fName;
        private final String fValue;

        public VarBind(AsnType type, OID name, String value) {
            fType = type;
            fName = name;
            fValue = value;
        }

        public AsnType getType() { return fType; }
        public OID getName() { return fName; }
        public String getValue() { return fValue; }

        @Override
        public String toString() {
            return fName + " = " + fValue;
        }
    }

    private final Type fType;
    private final PeerParameters fPeer;
    private int fReqId;
    private final int fErrorStatus;
    private byte[] fEngineContextId;
    private byte[] fContextName;
    private final List<VarBind> fVarBinds = new ArrayList<VarBind>();

    public SnmpPdu(Type type, PeerParameters peer) {
        this(type, peer, 0, 0);
    }

    public SnmpPdu(Type type, PeerParameters peer, int reqId, int errorStatus) {
        fType = type;
        fPeer = peer;
        fReqId = reqId;
        fErrorStatus = errorStatus;
    }

    public Type getType() { return fType; }
    public PeerParameters getPeerParams() { return fPeer; }
    public int getReqId() { return fReqId; }
    public void setReqId(int reqId) { fReqId = reqId; }
    public int getErrorStatus() { return fErrorStatus; }
    public byte[] getEngineContextId() { return fEngineContextId; }
    public void setEngineContextId(byte[] id) { fEngineContextId = id; }
    public byte[] getContextName() { return fContextName; }
    public void setContextName(byte[] name) { fContextName = name; }
    public List<VarBind> getVarBinds() { return fVarBinds; }

    public VarBind getVarBindAt(int i) {
        return fVarBinds.get(i);
    }

    /** Adds a request binding (no value). */
    public void addVarBind(OID name) {
        fVarBinds.add(new VarBind(AsnType.NULL, name, null));
    }

    public void addVarBind(AsnType type, OID name, String value) {
        fVarBinds.add(new VarBind(type, name, value));
    }
}
