/*
 * Kind of an OID spec: walk a subtree, or read a table's columns.
 */
package com.quavonia.mid.probe.snmp;

public enum OIDSpecType {
    WALK, TABLE
}
