/*
 * Lists the SNMP protocol versions a client can be asked to support.
 */
package com.quavonia.mid.probe.snmp.api;

public enum SnmpVersion {
	V3, V2C, V1
}
