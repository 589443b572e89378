/*
 * The parameters of the SNMP trap listener extension: the extension parameters (plus the
 * settings in ContextData), the SNMPv3 credential ids and minimum security level, the map of
 * privacy protocols to SNMP4J ids, and shared statistics of processed traps that are logged once
 * a minute.
 */
package com.quavonia.mid.extension.trap;

import com.glide.util.StringUtil;
import com.quavonia.mid.extension.ExtensionContextData;
import com.draritra.automation_common.mid.extension.api.ExtensionContext;
import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

public class SNMPExtParameters {

	private static final Logger fLogger = LoggerFactory.getLogger(SNMPExtParameters.class);

	public static final Map<SnmpV3SecurityProtocol.PrivProtocol, OID> authPrivMap = new HashMap<SnmpV3SecurityProtocol.PrivProtocol, OID>();
	static {
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.DES, PrivDES.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.TRIPLE_DES, Priv3DES.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_128, PrivAES128.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_192, PrivAES192.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXT, PrivAES192With3DESKeyExtension.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXTENDED, PrivAES192With3DESKeyExtension.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_256, PrivAES256.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXT, PrivAES256With3DESKeyExtension.ID);
		authPrivMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXTENDED, PrivAES256With3DESKeyExtension.ID);
	}

	/** Counts of processed traps and their handling time, shared by all listeners. */
	public static class Statistics {
		private static final long LOG_INTERVAL_MS = 60 * 1000L;
		private long fCount;
		private long fTotalMS;
		private long fLastLogged = System.currentTimeMillis();

		public synchronized void writePerformanceStatistics(int count, long ms) {
			fCount += count;
			fTotalMS += ms;
		}

		public synchronized void logStatistics() {
			long now = System.currentTimeMillis();
			if (now - fLastLogged < LOG_INTERVAL_MS)
				return;
			if (fCount > 0)
				fLogger.info("SNMP traps processed in the last " + (now - fLastLogged) / 1000 + "s: " + fCount
						+ ", average time " + (fTotalMS / fCount) + " ms");
			fCount = 0;
			fTotalMS = 0;
			fLastLogged = now;
		}
	}

	public static final Statistics performanceStats = new Statistics();
	public static final Statistics performanceCollector = performanceStats;

	private Map<String, String> fParameters = new HashMap<String, String>();
	private Map<String, Object> fExtParameters = new HashMap<String, Object>();
	private ExtensionContext fContext;

	public void setParameters(Map<String, String> parameters) {
		fParameters = parameters == null ? new HashMap<String, String>() : parameters;
		fExtParameters = new ExtensionContextData(fParameters).asMap();
	}

	public Map<String, String> getParameters() {
		return fParameters;
	}

	public Map<String, Object> getExtParameters() {
		return fExtParameters;
	}

	public void setContext(ExtensionContext context) {
		fContext = context;
	}

	public ExtensionContext getContext() {
		return fContext;
	}

	public int getIntParameter(String name, int defaultValue) {
		Object value = fExtParameters.get(name);
		return value == null ? defaultValue : StringUtil.parseInt(String.valueOf(value).trim(), defaultValue);
	}

	/** The sys_ids of the SNMPv3 credentials (comma separated "credentials" parameter). */
	public Set<String> getCredentialIds() {
		Object value = fExtParameters.get("credentials");
		if (value == null)
			return null;
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : String.valueOf(value).split(","))
			if (StringUtil.notNil(id.trim()))
				ids.add(id.trim());
		return ids;
	}

	/** The minimum SNMPv3 security level (SNMP4J SecurityLevel: 1 noAuthNoPriv, 2 authNoPriv, 3 authPriv). */
	public int getSecurityLevel() {
		Object value = fExtParameters.get("min_security_level");
		if (value == null)
			return SecurityLevel.NOAUTH_NOPRIV;
		String level = String.valueOf(value).trim();
		if ("authPriv".equalsIgnoreCase(level))
			return SecurityLevel.AUTH_PRIV;
		if ("authNoPriv".equalsIgnoreCase(level))
			return SecurityLevel.AUTH_NOPRIV;
		if ("noAuthNoPriv".equalsIgnoreCase(level))
			return SecurityLevel.NOAUTH_NOPRIV;
		return StringUtil.parseInt(level, SecurityLevel.NOAUTH_NOPRIV);
	}
}
