/*
 * Receives each variable binding an SNMP walk returns, in walk order.
 */
package com.quavonia.monitor.snmp;

import com.quavonia.mid.probe.snmp.api.SnmpPdu;

public interface IWalkListener {

	void addWalkResult(SNMPWalk walker, SnmpPdu.VarBind vb);
}
