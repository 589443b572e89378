/*
 * Logs each SNMP walk result as one info-level line holding the OID name, a colon and the value.
 */
package com.quavonia.monitor.snmp;

import com.quavonia.mid.probe.snmp.api.SnmpPdu;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class LogWalkListener implements IWalkListener {
    /**
     * The logger is registered under the IWalkListener class, not under this class.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(IWalkListener.class);

    public LogWalkListener() {
    }

    public void addWalkResult(SNMPWalk walker, SnmpPdu.VarBind vb) {
        fLogger.info(vb.getName() + ": " + vb.getValue());
    }
}
