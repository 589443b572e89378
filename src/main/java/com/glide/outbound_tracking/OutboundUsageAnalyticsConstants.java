/*
 * Names shared by the outbound usage tracking: the kinds of outbound request a flow step makes.
 */
package com.glide.outbound_tracking;

public class OutboundUsageAnalyticsConstants {
	/** Outbound request kinds; the tracker looks them up by name (RequestType.valueOf). */
	public enum RequestType {
		REST, SOAP, JDBC, POWERSHELL, SSH, JMS, LDAP
	}
}
