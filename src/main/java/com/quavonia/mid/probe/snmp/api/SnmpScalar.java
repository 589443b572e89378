/*
 * Reads scalar values over a pooled session: one GETNEXT per OID, returning the first binding of
 * each answer (optionally in an SNMPv3 context).
 */
package com.quavonia.mid.probe.snmp.api;

import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandTimeoutException;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.quavonia.mid.probe.snmp.OID;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SnmpScalar {
    private final Snmp4jSession fSession;
    private String fContextName;

    public SnmpScalar(ConnectionWrapper<Snmp4jSession> session) {
        fSession = session.getConnection();
    }

    public void setContextName(String contextName) {
        fContextName = contextName;
    }

    static PDU newPdu(Snmp4jSession session, String contextName) {
        if (session.getTarget().getVersion() == SnmpConstants.version3) {
            ScopedPDU pdu = new ScopedPDU();
            if (contextName != null)
                pdu.setContextName(new OctetString(contextName));
            return pdu;
        }
        return new PDU();
    }

    static SnmpPdu.VarBind toVarBind(VariableBinding vb) {
        return new SnmpPdu.VarBind(AsnType.forByte(vb.getSyntax()), new OID(vb.getOid().getValue()), vb.getVariable().toString());
    }

    public List<SnmpPdu.VarBind> getScalar(List<OID> oids) throws CommandTimeoutException, AutomationIOException {
        List<SnmpPdu.VarBind> result = new ArrayList<SnmpPdu.VarBind>();
        for (OID oid : oids) {
            PDU pdu = newPdu(fSession, fContextName);
            pdu.setType(PDU.GETNEXT);
            pdu.add(new VariableBinding(new org.snmp4j.smi.OID(oid.toNumericString())));
            ResponseEvent event;
            try {
                event = fSession.getSnmp().send(pdu, fSession.getTarget());
            } catch (IOException e) {
                throw new AutomationIOException(e);
            }
            PDU resp = event.getResponse();
            if (resp == null)
                throw new CommandTimeoutException("SNMP request timed out for " + oid);
            if (resp.getErrorStatus() == PDU.noError && resp.size() > 0)
                result.add(toVarBind(resp.get(0)));
        }
        return result;
    }
}
