/*
 * Reads whole table columns over a pooled session with GETBULK (snmp4j TableUtils) and returns
 * every cell as a variable binding.
 */
package com.quavonia.mid.probe.snmp.api;

import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.quavonia.mid.probe.snmp.OID;

import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;
import org.snmp4j.smi.VariableBinding;

import java.util.ArrayList;
import java.util.List;

public class SnmpTable {
    private final Snmp4jSession fSession;
    private String fContextName;

    public SnmpTable(ConnectionWrapper<Snmp4jSession> session) {
        fSession = session.getConnection();
    }

    public void setContextName(String contextName) {
        fContextName = contextName;
    }

    public List<SnmpPdu.VarBind> getTable(List<OID> columns) throws AAutomationException {
        PDUFactory factory = new PDUFactory() {
            @Override
            public PDU createPDU(Target target) {
                PDU pdu = SnmpScalar.newPdu(fSession, fContextName);
                pdu.setType(PDU.GETBULK);
                return pdu;
            }

            @Override
            public PDU createPDU(org.snmp4j.mp.MessageProcessingModel mpm) {
                PDU pdu = SnmpScalar.newPdu(fSession, fContextName);
                pdu.setType(PDU.GETBULK);
                return pdu;
            }
        };
        TableUtils utils = new TableUtils(fSession.getSnmp(), factory);
        org.snmp4j.smi.OID[] cols = new org.snmp4j.smi.OID[columns.size()];
        for (int i = 0; i < cols.length; i++)
            cols[i] = new org.snmp4j.smi.OID(columns.get(i).toNumericString());
        List<SnmpPdu.VarBind> result = new ArrayList<SnmpPdu.VarBind>();
        for (TableEvent row : utils.getTable(fSession.getTarget(), cols, null, null)) {
            if (row.isError()) {
                if (row.getStatus() == TableEvent.STATUS_TIMEOUT)
                    throw new AutomationIOException("SNMP table request timed out");
                throw new AutomationIOException("SNMP table request failed: " + row.getErrorMessage());
            }
            for (VariableBinding vb : row.getColumns())
                if (vb != null)
                    result.add(SnmpScalar.toVarBind(vb));
        }
        return result;
    }
}
