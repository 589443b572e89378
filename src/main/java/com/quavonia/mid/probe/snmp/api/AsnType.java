/*
 * Maps each SNMP/ASN.1 tag value to an enum constant, so decoded data can be typed by its tag byte
 * and printed under an Snmp-prefixed name through toString; the three SNMPv2 exception tags are
 * singled out by isException.
 */
package com.quavonia.mid.probe.snmp.api;

import java.util.HashMap;
import java.util.Map;

public enum AsnType {
    BOOLEAN(0x01, "SnmpBoolean"), INTEGER(0x02, "SnmpInt32"), BIT_STRING(0x03, "SnmpBitString"), OCTET_STRING(0x04,
	    "SnmpOctetString"), NULL(0x05, "SnmpNull"), OBJECT_ID(0x06, "SnmpObjectId"), SEQUENCE(0x10, "SnmpSequence"), SET(
	    0x11, "SnmpSet"), IP_ADDRESS(0x40, "SnmpIPAddress"), COUNTER(0x41, "SnmpCounter32"), COUNTER64(0x46,
	    "SnmpCounter64"), GAUGE(0x42, "SnmpGauge32"), TIMETICKS(0x43, "SnmpTimeTicks"), OPAQUE(0x44, "SnmpOpaque"),

    // SNMPv2 Exceptions.
    NO_SUCH_OBJECT(0x80, "SnmpNoSuchObject"), NO_SUCH_INSTANCE(0x81, "SnmpNoSuchInstance"), END_OF_MIB_VIEW(0x82,
	    "SnmpEndOfMibView");

    /**
     * Built on first lookup and never rebuilt; every constant has a distinct tag, so none
     * overwrites another in the map.
     */
    private static Map<Integer, AsnType> byteToType;

    private int asnByte;
    private String stringVal;

    private AsnType(int asnType, String stringVal) {
	this.asnByte = asnType;
	this.stringVal = stringVal;
    }

    private static synchronized Map<Integer, AsnType> getMap() {
	if (byteToType == null) {
	    byteToType = new HashMap<>();
	    for (AsnType t : AsnType.values()) {
		byteToType.put(t.asnByte, t);
	    }
	}
	return byteToType;
    }

    /**
     * Returns null for a tag that no constant uses, such as 0x07.
     */
    public static AsnType forByte(int b) {
	return getMap().get(b);
    }

    public static boolean isException(AsnType type) {
	return type == NO_SUCH_OBJECT || type == NO_SUCH_INSTANCE || type == END_OF_MIB_VIEW;
    }

    @Override
    public String toString() {
	return stringVal;
    }
}
