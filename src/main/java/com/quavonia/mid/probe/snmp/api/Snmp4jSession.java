/*
 * An authenticated SNMP session: the shared Snmp object plus the target (community or SNMPv3
 * user) that answered the factory's test request.
 */
package com.quavonia.mid.probe.snmp.api;

import org.snmp4j.Snmp;
import org.snmp4j.Target;

public class Snmp4jSession {
    private final Snmp fSnmp;
    private final Target fTarget;

    public Snmp4jSession(Snmp snmp, Target target) {
        fSnmp = snmp;
        fTarget = target;
    }

    public Snmp getSnmp() { return fSnmp; }
    public Target getTarget() { return fTarget; }
}
