/*
 * Base for SNMP client implementations that are chosen by class name at runtime, holding the peer
 * parameters and response handler each one is initialised with. newInstance loads the
 * implementation reflectively, checks that it supports the peer's SNMP version, and only then
 * calls initSession and returns it. A static block reads from MID configuration which OIDs have
 * octet-string values given in hex.
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public abstract class SnmpClient {
	
	private static final Logger fLogger = LoggerFactory.getLogger(SnmpClient.class);
	
	private static final String JOE_SNMP_IMPL = "com.quavonia.mid.probe.snmp.api.JoeSnmpClientImpl";
	private static final String SNMP_4J_IMPL = "com.quavonia.mid.probe.snmp.api.Snmp4jClientImpl";
	
	private static final String MID_PROPERTY_SNMP_OID_OCTET_STRING_AS_HEX = "mid.property.snmp.oid.octet_string_as_hex";
	
	/**
	 * Filled once at class load. A missing property gives the three defaults, and an empty value
	 * gives no OIDs. Any other value is split on commas with no trimming, so "a, b" yields "a" and
	 * " b".
	 */
	static protected String[] HEX_VALUE_ONLY_OIDS; // oids whose octet string values are given in hex format
	
	static {
		String propertyValue = Config.get().getProperty(MID_PROPERTY_SNMP_OID_OCTET_STRING_AS_HEX);
		if (propertyValue == null) {
			// default value
			HEX_VALUE_ONLY_OIDS = new String[] {
					"1.3.6.1.4.1.3375.2.2.10.1.2.1.3",
					"1.3.6.1.4.1.3375.2.2.5.3.2.1.3",
					"1.3.6.1.4.1.9.9.23.1.2.1.1.4"
			};
		} else if (propertyValue.equals("")) {
			HEX_VALUE_ONLY_OIDS = new String[] {};
		} else {
			HEX_VALUE_ONLY_OIDS = propertyValue.split(",");
		}
		
	}
	
	/**
	 * Maps the boolean to one of the two fixed implementation class names and defers to the
	 * name-based overload.
	 */
	public static SnmpClient newInstance(PeerParameters peerParams, SnmpClientResponseHandler handler, boolean useSnmp4j) {
		if (useSnmp4j) {
			return newInstance(SNMP_4J_IMPL, peerParams, handler);
		} else {
			return newInstance(JOE_SNMP_IMPL, peerParams, handler);
		}
	}
	
	public static SnmpClient newInstance(String implClass, PeerParameters peerParams, SnmpClientResponseHandler handler) {
		if (Config.get().getBooleanProperty(MIDConfigParameter.DEBUG, false)) {
			fLogger.info("Using SNMP Library: " + implClass);
		}
		
		Object implInstance;
		
		try {
			Class<?> clazz = Class.forName(implClass);
			// The class needs a public no-argument constructor. Any failure, including a class
			// that cannot be found, is rethrown as IllegalArgumentException naming the class.
			implInstance = clazz.newInstance();
		} catch (Exception e1) {
			throw new IllegalArgumentException("Couldn't instantiate requested SnmpClient class: " + implClass, e1);
		}
		
		if (!(implInstance instanceof SnmpClient)) {
			throw new IllegalArgumentException("Invalid SnmpClient class requested: " + implClass);
		}
		
		SnmpClient theClient = (SnmpClient) implInstance;
		
		// The client is built before the version check. When the version is unsupported it is
		// discarded and null is returned, so callers must check for null.
		if (theClient.isSupportedVersion(peerParams.getVersion())) {
			theClient.initSession(peerParams, handler);
			return theClient;
		}
		
		// version not supported by this client
		return null;
	}
	
	protected PeerParameters peerParams;
	protected SnmpClientResponseHandler handler;
	
	public PeerParameters getPeerParams() {
		return peerParams;
	}
	
	public void setPeerParams(PeerParameters peerParams) {
		this.peerParams = peerParams;
	}
	
	public SnmpClientResponseHandler getHandler() {
		return handler;
	}
	
	public void setHandler(SnmpClientResponseHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * newInstance calls this only after the version check. An override that does not call this
	 * method leaves peerParams and handler unset.
	 */
	protected void initSession(PeerParameters peerParams, SnmpClientResponseHandler handler) {
		this.peerParams = peerParams;
		this.handler = handler;
	}
	
	public abstract boolean isSupportedVersion(SnmpVersion version);
	
	public abstract int sendPdu(SnmpPdu pdu);
	
	public abstract int nextRequestId();
	
	public abstract void close();
	
}
