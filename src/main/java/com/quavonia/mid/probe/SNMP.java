/*
 * Runs one SNMP probe against a single host and puts the values it reads into the probe payload as
 * XML or JSON. It reads the OID spec list and options from the probe parameters, then tries SNMPv3
 * credentials and after them community-string (v1/v2c) credentials. Each spec is walked by an
 * SNMPWalk whose results collect in one shared XMLWalkListener. When use_getbulk or use_getscalar
 * are set, table and walk specs are first taken out of the collection and fetched over one pooled
 * session with SnmpTable or SnmpScalar instead. initProbe must run before anything else, and every
 * session attempt rebuilds fWalker around the same fXML.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.quavonia.mid.ProbeParameter;
import com.quavonia.mid.probe.snmp.JsonSnmpResult;
import com.quavonia.mid.probe.snmp.OID;
import com.quavonia.mid.probe.snmp.OIDChild;
import com.quavonia.mid.probe.snmp.OIDChildren;
import com.quavonia.mid.probe.snmp.OIDPrefixTree;
import com.quavonia.mid.probe.snmp.OIDSpec;
import com.quavonia.mid.probe.snmp.OIDSpecCollection;
import com.quavonia.mid.probe.snmp.OIDSpecType;
import com.quavonia.mid.probe.snmp.SNMP2Command;
import com.quavonia.mid.probe.snmp.api.PeerParameters;
import com.quavonia.mid.probe.snmp.api.Snmp4jSession;
import com.quavonia.mid.probe.snmp.api.Snmp4jSessionFactory;
import com.quavonia.mid.probe.snmp.api.Snmp4jV1V2CSessionFactory;
import com.quavonia.mid.probe.snmp.api.Snmp4jV3SessionFactory;
import com.quavonia.mid.probe.snmp.api.SnmpClient;
import com.quavonia.mid.probe.snmp.api.SnmpPdu;
import com.quavonia.mid.probe.snmp.api.SnmpScalar;
import com.quavonia.mid.probe.snmp.api.SnmpSessionPoolKey;
import com.quavonia.mid.probe.snmp.api.SnmpTable;
import com.quavonia.mid.probe.snmp.api.SnmpV3Security;
import com.quavonia.mid.probe.snmp.api.SnmpVersion;
import com.quavonia.mid.services.Config;
import com.quavonia.monitor.snmp.SNMPWalk;
import com.quavonia.monitor.snmp.XMLWalkListener;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.CommandTimeoutException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.sw.providers.SNMPProxy;
import com.draritra.sw.providers.SNMPProxyImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SNMP probe
 * 
 */
public class SNMP extends AProbe {
	private static final Logger fLogger = LoggerFactory.getLogger(SNMP.class);
	private static final String REQUEST_INTERVAL = "request_interval";
	private static final String OID_SPEC_LIST = "oid_spec_list";
	private static final String ESTABLISHED_SESSION_TIMEOUT = "established_session_timeout";
	private static final String REQUEST_DELAY = "request_delay";
	private static final String SYS_DESCR_SPEC = "walk mgmt.mib-2.system.sysDescr";
	private static final String CREDENTIAL_ID = "credential_id";
	private static final String MID_PROPERTY_SNMP_USE_SNMP4J = "mid.property.snmp.use_snmp4j";
	private static final String USE_SNMP4J = "use_snmp4j";
	private static final String USE_SNMP_V1_V2C = "use_snmp_v1_v2c";
	private static final String USE_SNMP_V3 = "use_snmp_v3";
	/**
	 * Request timeout defaults to 1500 ms; initProbe resolves it into fwaitMS, which bounds each
	 * walker request.
	 */
	private static final ProbeParameter PARAM_REQUEST_TIMEOUT = new ProbeParameter(MIDConfigParameter.SNMP_REQUEST_TIMEOUT, new Integer(1500), "timeout");
	private static final ProbeParameter PARAM_SESSION_TIMEOUT = new ProbeParameter(MIDConfigParameter.SNMP_SESSION_TIMEOUT, new Integer(500), "established_session_timeout");
	private static final ProbeParameter PARAM_USE_SNMP_V1_V2C = new ProbeParameter(MIDConfigParameter.USE_SNMP_V1_V2C, new Boolean(true), "use_snmp_v1_v2c");
	private static final ProbeParameter PARAM_USE_SNMP_V3 = new ProbeParameter(MIDConfigParameter.USE_SNMP_V3, new Boolean(true), "use_snmp_v3");
	/**
	 * Pause between request packets unless request_interval is given; the value goes both to the
	 * walker and into every PeerParameters.
	 */
	private static final int DEFAULT_REQUEST_PACKET_INTERVAL_MS = 400; // ms
	private static final int DEFAULT_REQUEST_DELAY = 0; // ms (no delay)

	// connection variables
	private static Snmp4jSessionFactory fSessionFactory = new Snmp4jSessionFactory(CredentialsProviderFactory.getCredentialsProvider());
	/**
	 * The three factories are static, so all probe instances share them; getConnection picks one
	 * from the configured protocol flags.
	 */
	private static Snmp4jSessionFactory fV1V2CSessionFactory = new Snmp4jV1V2CSessionFactory(CredentialsProviderFactory.getCredentialsProvider());
	private static Snmp4jSessionFactory fV3SessionFactory = new Snmp4jV3SessionFactory(CredentialsProviderFactory.getCredentialsProvider());

	/**
	 * Replaced by initSNMPWalker on every session attempt, so it always belongs to the most recent
	 * session.
	 */
	private SNMPWalk fWalker;
	/**
	 * Collects every result from walks, scalar gets and bulk gets; its OID count decides whether a
	 * test or spec counts as answered.
	 */
	private XMLWalkListener fXML;
	private boolean fReturnJson = false;
	private JsonSnmpResult fJsonResult;
	private int fwaitMS;
	private boolean fDebugging;
	private OIDSpecCollection fOIDSpecs;
	private IPAddressV4 fHostIP;
	private String fName;
	/**
	 * Set only when the index parameter is non-zero; for example index 5 gives "vlan-5", which is
	 * sent as the context name on every request.
	 */
	private String fCiscoContext;
	private int fIndex;
	private int fRequestIntervalMS;
	private int fEstSessTimeoutMS;
	private int fRequestDelayMS;
	/**
	 * Messages pile up across all steps and are written as the result's error attribute at the end
	 * of probe.
	 */
	private StringBuilder fErrors = new StringBuilder();
	private SNMPProxy fSnmpProxy;
	
	/**
	 * Constructor.
	 */
	public SNMP(Map<String, String> parameters) {
		super(parameters);
	}

	/**
	 * Run the SnmpProbe, setting attributes as appropriate.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void probe() {
		// Must run first: it fills fOIDSpecs, fXML, fHostIP and the timing fields that everything
		// below reads.
		initProbe();
		if (fHostIP == null) {
			setError("Unable to resolve host: " + getParameter("source"));
			return;
		}
		boolean success;
		// The collection is also empty when the JSON spec list could not be parsed, so that
		// failure ends here too.
		if (fOIDSpecs.size() == 0) {
			fErrors.append("No valid OIDs specified.");
			success = false;
		} else {
			try {
				boolean useSnmp4j = getBooleanParameter(USE_SNMP4J, true);
				// GETBULK and GETSCALAR are honoured only when use_snmp4j is true; otherwise both
				// flags are forced off.
				boolean useGetBulk = useSnmp4j && getBooleanParameter("use_getbulk", false);
				boolean useGetScalar = useSnmp4j && getBooleanParameter("use_getscalar", false);
				List<OID> scalarOids = null;
				List<List<OID>> bulkOids = null;
				ConnectionWrapper<Snmp4jSession> session = null;
				if (useGetBulk || useGetScalar) {
					// One pooled session is shared by the bulk and scalar paths; it stays null
					// when neither is on.
					session = getConnection();
					if (useGetBulk) {
						// initGetBulk runs before initGetScalar, and each removes the specs it
						// handles, so the size check below sees only what is left to walk.
						bulkOids = initGetBulk();
					}
					if (useGetScalar) {
						scalarOids = initGetScalar();
					}
				}
				// For example, a list holding only walk specs with use_getscalar on is emptied by
				// initGetScalar, so the walk is skipped and success stays true.
				if (fOIDSpecs.size() > 0) {
					success = attemptSNMP();
				} else {
					// skip attemptSNMP because there are no walk based oids to query
					success = true;
				}
				// Scalar and bulk fetches run only after the walk-based part succeeded; their
				// results go into the same listener.
				if (success && scalarOids != null && scalarOids.size() > 0) {
					attemptSnmpGetScalar(session, scalarOids);
				}
				if (success && bulkOids != null && bulkOids.size() > 0) {
					attemptSnmpGetBulk(session, bulkOids);
				}
			} catch (Exception e) {
				// Any exception from connecting or fetching marks the whole probe as failed but
				// still lets the payload be written below.
				handleError(e);
				success = false;
			}
		}
		// updatePayload adds a result only if the listener has a document.
		updatePayload(success);
		setNameParameter();
		if (fErrors.length() > 0) {
			Element result = fPayload.getElementByTagName("result");
			result.setAttribute("error", fErrors.toString());
		}
	}

	private void initProbe() {
		// The debug parameter defaults to the current debugging state.
		setDebug(getBooleanParameter("debug", isDebugging()));
		fIndex = getIntParameter("index");
		if (fIndex != 0) {
			fCiscoContext = "vlan-" + fIndex;
		}
		String oidSpecList = getParameter(OID_SPEC_LIST);
		// A plain collection is built first; JSON mode replaces it with the one parsed from the
		// same list.
		fOIDSpecs = new OIDSpecCollection(oidSpecList);
		String resultFormat = getParameter("result_format");
		// The format match ignores case, so "JSON" also selects JSON output.
		fReturnJson = resultFormat != null && "json".equals(resultFormat.toLowerCase());
		if (fReturnJson) {
			initJsonResult(oidSpecList);
		}
		fName = getParameter("name");
		fwaitMS = PARAM_REQUEST_TIMEOUT.getIntegerValue(this);
		fRequestIntervalMS = getIntParameter(REQUEST_INTERVAL, DEFAULT_REQUEST_PACKET_INTERVAL_MS);
		fEstSessTimeoutMS = PARAM_SESSION_TIMEOUT.getIntegerValue(this);
		fRequestDelayMS = getIntParameter(REQUEST_DELAY, DEFAULT_REQUEST_DELAY);

		// Built after initJsonResult, so the prefix tree reflects the collection that will
		// actually be walked.
		fXML = new XMLWalkListener(new OIDPrefixTree(fOIDSpecs));
		fSnmpProxy = SNMPProxyImpl.getInstance();
		// The source parameter is translated through the proxy before lookup; fHostIP then drives
		// both credential lookup and peer addresses.
		InetAddress remote = initXMLWalker();
		if (remote == null) {
			return;
		}
		fHostIP = new IPAddressV4(remote.getHostAddress());
		
		debug("Running SNMP against " + fHostIP + " with a timeout of " + fwaitMS);			
	}

	private void initJsonResult(String oidSpecList) {
		try {
			fJsonResult = new JsonSnmpResult(oidSpecList);
			fOIDSpecs = fJsonResult.getOidSpecCollection();
		} catch (JSONException e) {
			// On a JSON error the collection is emptied, so probe reports "No valid OIDs
			// specified." together with this message.
			fOIDSpecs = new OIDSpecCollection();
			fErrors.append("Unable to initialize JSON result: " + e.getMessage());
		}
	}

	private InetAddress initXMLWalker() {
		fXML.setQuiet(true);
		String host = getParameter("source");
		// getSnmpData calls this method again right after fXML.init(), so the host and quiet mode
		// are set on the listener once more.
		host = fSnmpProxy.translateIPAddress(host);
		InetAddress remote = null;
		try {
			remote = InetAddress.getByName(host);
			fXML.setHost(host);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException is only logged; remote stays null and the
			// IllegalStateException below is thrown.
			fLogger.error(e);
		} catch (UnknownHostException e) {
			// if we don't know this host name, we're done...
			fLogger.error("UnknownHostException: " + e.getMessage());
			return null;
		}
		if (remote == null) {
			throw new IllegalStateException();
		}
		return remote;
	}

	/**
	 * v3 is tried first; community strings are the fallback when v3 is off or yields nothing.
	 */
	private boolean attemptSNMP() {
		// Both probe parameters default to true; only when both are false does the probe fail here
		// without any network traffic.
		if (!getBooleanParameter(USE_SNMP_V3, true) && !getBooleanParameter(USE_SNMP_V1_V2C, true)) {
			fErrors.append("No supported protocols are enabled.");
			return false;
		}
		// v3 needs the MID-wide USE_SNMP4J property (default true), the configured v3 flag and the
		// probe's own flag, and attemptSNMPv3 runs only when all three hold.
		if (Config.get().getBooleanProperty(MIDConfigParameter.USE_SNMP4J, true) && PARAM_USE_SNMP_V3.getBooleanValue(this) && getBooleanParameter(USE_SNMP_V3, true) && attemptSNMPv3()) {
			return true;
		}
		// Also reached when v3 authenticated but its data collection failed, since attemptSNMPv3
		// then returns false too.
		if (PARAM_USE_SNMP_V1_V2C.getBooleanValue(this) && getBooleanParameter(USE_SNMP_V1_V2C, true) && attemptSNMPv1_v2c()) {
			return true;
		}
		fErrors.append("SNMP probe timed out. Target is either unreachable or there are no valid credentials for it.");
		return false;
	}

	private boolean attemptSNMPv1_v2c() {
		ICredentialsIterator credentials = getCredentials(CredentialType.SNMP_COMMUNITY);
		while (credentials.hasNext()) {
			StandardCredential credential = (StandardCredential) credentials.next();
			debug("Attempting with a community string credential");
			// For each credential, every non-V3 version is tried in enum order until one passes
			// the sysDescr test.
			for (int i = 0; i < SnmpVersion.values().length; i++) {
				SnmpVersion version = SnmpVersion.values()[i];
				if (version != SnmpVersion.V3) {
					SnmpClient session = initSession(initPeer(credential, version));
					if (session != null && session.isSupportedVersion(version)) {
						initSNMPWalker(session);
						// testSnmpSession closes the session, so a fresh session and walker are
						// built before the real data is collected.
						if (testSnmpSession(session)) {
							session = initSession(initPeer(credential, version));
							initSNMPWalker(session);
							// A data failure after a passing test ends the attempt without trying
							// further credentials or versions.
							if (!getSnmpData(session))
								return false;
							// the default "public" community is not recorded as a working credential
							if (!credential.getPassword().equals("public")) {
								// Only non-default communities are reported back as working for
								// this probe.
								credentials.worked(getParameter("probe"));
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean attemptSNMPv3() {
		ICredentialsIterator credentials = getCredentials(CredentialType.SNMPV3);
		// With no v3 credentials this returns at once, and attemptSNMP falls through to v1/v2c.
		if (!credentials.hasNext()) {
			debug("No SNMPv3 credentials available to use.");
			return false;
		} 
		while (credentials.hasNext()) {
			StandardCredential credential = (StandardCredential) credentials.next();
			debug("Attempting with v3 user: '" + credential.getUsername() + "'");
			PeerParameters peer = initPeer(credential, SnmpVersion.V3);
			// The retest below reuses this same peer after changing the protocol on the security
			// object obtained here.
			SnmpV3Security v3sec = peer.getV3Security();
			SnmpClient session = initSession(peer);
			if (session == null || !session.isSupportedVersion(SnmpVersion.V3)) {
				// A session that cannot be created or does not support V3 stops the whole loop
				// rather than moving on to the next credential.
				break;
			}
			boolean retest = false;
			initSNMPWalker(session);

			if (!testSnmpSession(session)) {
				// Connection test failed

				// If not using NO_AUTH or NO_PRIV, try to gracefully handle the use of SNMPv3 AES192 and AES256
				if (!v3sec.authPriv()) {
					continue;
				}
				switch (v3sec.getPrivProtocol()) {
				// An AES-192 credential that failed gets exactly one more try with the extended
				// AES-192 variant; AES-256 below works the same way.
				case AES_192:
					// try AES192_EXT.
					debug("SNMPv3 connection test failed, trying extended aes192 cipher for SNMPv3 user " + v3sec.toString());
					v3sec.setPrivProtocol(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXT);
					retest = true;
					break;
				case AES_256:
					// try AES256_EXT.
					debug("SNMPv3 connection test failed, trying extended aes256 cipher for SNMPv3 user " + v3sec.toString());
					v3sec.setPrivProtocol(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXT);
					retest = true;
					break;
				default:
					debug("SNMPv3 connection test failed, and not using an AES cipher (" + v3sec.toString() + "), continuing...");
					// Inside the switch, continue moves the while loop on to the next credential.
					continue;
				}
			}

			// The retest needs a new session and walker, because the failed test closed the
			// previous one.
			if (retest) {
				session = initSession(peer);
				initSNMPWalker(session);
				if (!testSnmpSession(session)) {
					continue;
				}
			}
			// A new walker is bound to the session before collection, so walk state from the test
			// is not carried over.
			initSNMPWalker(session);
			if (!getSnmpData(session)) {
				return false;
			}
			// Unlike the community path, every working v3 credential is reported.
			credentials.worked(getParameter("probe"));
			return true;
		}
		debug("None of the supplied SNMPv3 credentials would authenticate.");
		return false;
	}

	private List<OID> initGetScalar() throws AAutomationException {
		List<OID> oids = new ArrayList<OID>();
		Iterator specsIter = fOIDSpecs.iterator();
		while (specsIter.hasNext()) {
			OIDSpec spec = (OIDSpec) specsIter.next();
			// Only walk specs are handled here, and each one is removed even when its OID is
			// invalid, so an invalid walk OID is dropped and never walked.
			if (spec.getType().equals(OIDSpecType.WALK)) {
				OID oid = spec.getOID();
				if (oid.isValid()) {
					oids.add(oid);
				}
				// remove the oid spec from further consideration since we're handling it here
				specsIter.remove();
			}
		}
		return oids;
	}

	/**
	 * Execute an SNMP get scalar on the list of oids.
	 * 
	 * @throws CommandTimeoutException
	 *             if the get timed out
	 * @throws AutomationIOException
	 */
	private void attemptSnmpGetScalar(ConnectionWrapper<Snmp4jSession> session, List<OID> oids) throws CommandTimeoutException, AutomationIOException {
		fLogger.debug("Using GETNEXT for each scalar value");
		// A context name is set only for a non-zero index.
		SnmpScalar scalar = new SnmpScalar(session);
		if (fCiscoContext != null) {
			scalar.setContextName(fCiscoContext);
		}
		List<SnmpPdu.VarBind> vars = scalar.getScalar(oids);
		for (SnmpPdu.VarBind var : vars) {
			// Results go into the same listener as walked values, so OID counts and documents
			// merge.
			fXML.addWalkResultNew(var);
		}
	}

	/**
	 * Generate a list of branch oids that are using tables
	 */
	private List<List<OID>> initGetBulk() throws AAutomationException {
		// Each inner list holds the column OIDs of one table spec, in the order its children are
		// iterated.
		List<List<OID>> tables = Lists.newArrayList();
		Iterator specsIter = fOIDSpecs.iterator();
		while (specsIter.hasNext()) {
			List<OID> oids = Lists.newArrayList();
			OIDSpec spec = (OIDSpec) specsIter.next();
			if (!spec.getType().equals(OIDSpecType.TABLE)) {
				continue;
			}
			OID parent = spec.getOID();
			OIDChildren children = spec.getChildren();
			// Normal and filter children are both requested, whereas the walk path picks only one
			// of the two sets.
			Iterator childrenIter = Iterators.concat(children.iteratorNormal(), children.iteratorFilter());
			while (parent.isValid() && childrenIter.hasNext()) {
				OIDChild child = (OIDChild) childrenIter.next();
				OID oid = makeChildOID(parent, child.getField());
				if (oid.isValid()) {
					oids.add(oid);
				}
			}
			// A table with no valid column OID stays in the collection, so it is still handled by
			// the walk path.
			if (oids.size() == 0) {
				continue;
			}
			tables.add(oids);
			specsIter.remove();
		}
		return tables;
	}

	private void attemptSnmpGetBulk(ConnectionWrapper<Snmp4jSession> session, List<List<OID>> tables) throws AAutomationException {
		fLogger.debug("Using GETBULK");
		SnmpTable snmpTable = new SnmpTable(session);
		if (fCiscoContext != null) {
			snmpTable.setContextName(fCiscoContext);
		}
		for (List<OID> table : tables) {
			// One getTable call per table spec; all var binds from it are passed to the listener.
			List<SnmpPdu.VarBind> vars = snmpTable.getTable(table);
			for (SnmpPdu.VarBind var : vars) {
				fXML.addWalkResultNew(var);
			}
		}
	}

	private ConnectionWrapper<Snmp4jSession> getConnection() throws AutomationAuthenticationException, AutomationIOException, CommandException, UnknownException {
		// The pool key is built from the whole parameter map, so probes with the same parameters
		// map to the same key.
		SnmpSessionPoolKey poolKey = new SnmpSessionPoolKey(fParameters);
		Snmp4jSessionFactory factory;
		// For example, v1/v2c on and v3 off picks the v1/v2c factory; both on or both off use the
		// generic factory.
		if (PARAM_USE_SNMP_V1_V2C.getBooleanValue(this) && !PARAM_USE_SNMP_V3.getBooleanValue(this)) {
			factory = fV1V2CSessionFactory;
		} else if (!PARAM_USE_SNMP_V1_V2C.getBooleanValue(this) && PARAM_USE_SNMP_V3.getBooleanValue(this)) {
			factory = fV3SessionFactory;
		} else {
			factory = fSessionFactory;
		}
		return factory.getConnection(poolKey, CredentialsProviderFactory.getCredentialsProvider());
	}

	private boolean getSnmpData(SnmpClient session) {
		// Resetting the listener drops whatever the sysDescr test walk collected, so only spec
		// data is reported.
		fXML.init();
		initXMLWalker();
		boolean success = true;

		/*
		 * Walk all the object identifiers
		 */
		Iterator it = fOIDSpecs.iterator();
		// Exceptions from a spec are only logged; the loop stops after the first spec that timed
		// out while no OID has been collected yet.
		while (it.hasNext() && success) {
			OIDSpec spec = (OIDSpec) it.next();
			try {
				runSession(session, spec);
			} catch (Exception ex) {
				fLogger.error(ex.getMessage(), ex);
			}
			// The count is cumulative, so a timeout on a later spec does not fail the run once an
			// earlier spec returned data.
			if (fWalker.isTimedOut() && fXML.getOidCount() == 0) {
				debug("Johnny Walker has timed out on: " + spec.toString());
				success = false;
			}
		}
		session.close();
		return success;
	}

	private boolean testSnmpSession(SnmpClient session) {
		boolean success = true;
		// The test walks sysDescr and passes only if the listener then holds at least one OID.
		OIDSpec spec = new OIDSpec(SYS_DESCR_SPEC);
		try {
			runSession(session, spec);
		} catch (Exception ex) {
			fLogger.error(ex.getMessage(), ex);
		}
		if (fXML.getOidCount() == 0) {
			debug("Johnny Walker has timed out on: " + spec.toString());
			success = false;
		}
		session.close();
		return success;
	}

	/**
	 * For example name "router" with 1 OID gives "router: 1 OID", and with 3 OIDs gives "router: 3
	 * OIDs".
	 */
	private void setNameParameter() {
		// set name parameter
		setParameter("name", fName + ": " + fXML.getOidCount() + " OID" + ((fXML.getOidCount() == 1) ? "" : "s"));
	}

	private void updatePayload(boolean success) {
		// update payload
		Document d = fXML.getDocument();
		// only add a result if we got records
		if (d != null) {
			// timed_out is the inverse of success, so a failed run is marked timed out whatever
			// the cause.
			Element e = d.getDocumentElement();
			e.setAttribute("timed_out", success ? "false" : "true");
			// do the import on the payload tree before pushing result
			d = fPayload.getDocument();
			// The element belongs to the listener's document and must be imported before it can be
			// placed under the payload.
			Node node = d.importNode(e, true);
			Element parent = newResult();
			if (fReturnJson) {
				try {
					// The OID count is replaced with the JSON var bind count, so the name set
					// afterwards reports that count.
					fJsonResult.build(fXML.getDocument());
					fXML.setOidCount(fJsonResult.getVarBindCount());
					parent.setTextContent(fJsonResult.getJsonString());
				} catch (JSONException ex) {
					// An error that is already set is kept rather than overwritten.
					if (!haveError()) {
						setError("Unable to build JSON result: " + ex.getMessage());
					}
				}
			} else {
				setCurrent(parent);
				parent.appendChild(node);
			}
			setAttribute("source", fHostIP.getAddressAsString());
			// Closes the result element that newResult opened; the source attribute above is set
			// on it.
			pop();
		}
	}

	private void initSNMPWalker(SnmpClient session) {
		// A fresh walker is made for each session and registered with the shared listener, so
		// results from every attempt go to one place.
		fWalker = new SNMPWalk();
		fWalker.setDebugging(fDebugging);
		fWalker.setQuiet(true);
		fWalker.registerWalkListener(fXML);
		fWalker.setHost(fSource);
		fWalker.setRequestIntervalMS(fRequestIntervalMS);
		fWalker.setEstSessTimeout(fEstSessTimeoutMS);
		fWalker.setRequestDelayMS(fRequestDelayMS);
		fWalker.init(session, fwaitMS);
		// The session passes its responses to this walker.
		session.setHandler(fWalker);
	}

	private SnmpClient initSession(PeerParameters peer) {
		// When the MID config enables SNMP4J (the property falls back to
		// mid.property.snmp.use_snmp4j, default true), use_snmp4j is set to true unless the probe
		// already gave it.
		if (Config.get().getBooleanProperty(MIDConfigParameter.USE_SNMP4J, Config.get().getBooleanProperty(MID_PROPERTY_SNMP_USE_SNMP4J, true)) && !hasParameter(USE_SNMP4J)) {
			setParameter(USE_SNMP4J, "true");
		}
		SnmpClient session = null;
		boolean useSnmp4j = getBooleanParameter(USE_SNMP4J);
		
		try {
			session = SnmpClient.newInstance(peer, fWalker, useSnmp4j);
		} catch (Exception e) {
			fLogger.error("Exception creating the SNMP session");
			fLogger.error("Exception: " + e.getMessage(), e);
			// A null return tells callers to skip this credential or version.
			return null;
		}
		return session;
	}

	private PeerParameters initPeer(StandardCredential cred, SnmpVersion version) {
		// The port parameter (default 161) is the one SnmpSessionPoolKey reads; a null is returned
		// when the version and credential type disagree.
		int port = getIntParameter("port", 161);
		if (version == SnmpVersion.V3 && cred.getType() == CredentialType.SNMPV3) {
			SnmpV3Security v3sec = new SnmpV3Security(cred.getUsername(), cred.getAuthProtocol(), cred.getAuthKey(), cred.getPrivProtocol(), cred.getPrivKey());
			return new PeerParameters(fHostIP.getAddressAsInetAddress(), port, version, v3sec, fRequestIntervalMS, 1);
		} else if (version != SnmpVersion.V3 && cred.getType() != CredentialType.SNMPV3) {
			String pwd = cred.getPassword();
			String suffix = "";
			if (fIndex != 0) {
				// For example community "public" with index 10 becomes "public@10".
				suffix = "@" + fIndex;
			}
			return new PeerParameters(fHostIP.getAddressAsInetAddress(), port, version, pwd + suffix, fRequestIntervalMS, 1);
		} else {
			// shouldn't happen
			return null;
		}
	}

	private ICredentialsIterator getCredentials(CredentialType type) {
		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		CredentialType[] types = { type };
		// Credentials are looked up by host address, narrowed by the optional credential_id and
		// credential_tag parameters.
		return provider.iterator(types, fHostIP.toString(), getParameter(CREDENTIAL_ID), getParameter("credential_tag"));
	}

	private void runSession(SnmpClient session, OIDSpec spec) {
		ArrayList commands = new ArrayList();
		OID start = null;
		/*
		 * Generate a list of commands based on the OID spec
		 */
		if (spec.getType() == OIDSpecType.WALK) {
			start = generateWalkCommands(spec, commands);
		} else if (spec.getType() == OIDSpecType.TABLE) {
			start = generateTableCommands(spec, commands);
		} else {
			handleUnknownCmd(spec);
		}
		// A table spec with no children, or an unknown spec type, leaves start null; the exception
		// is caught and logged by the calling method.
		if (start == null) {
			throw new IllegalStateException();
		}
		// A name-form OID that does not resolve is reported in fErrors instead of being walked.
		if (!start.isValid() && start.isNameForm()) {
			handleInvalidCmd(spec, start);
		} else {
			handleCommands(session, commands);
		}
	}

	private OID generateWalkCommands(OIDSpec spec, ArrayList commands) {
		OID stop = null;
		OID start = null;

		start = spec.getOID();
		// The stop OID is the successor of the start OID, so the walk stays inside its subtree; a
		// name that does not resolve has none, and runSession reports it.
		if (start.isValid()) {
			stop = start.getNext();
		}
		// Each spec starts with a clear, which drops filter listeners left over from the previous
		// spec.
		commands.add(new SNMP2Command("clear"));
		commands.add(new SNMP2Command("walk", start, stop, null));
		return start;
	}

	private OID generateTableCommands(OIDSpec spec, ArrayList commands) {
		OID stop = null;
		OID start = null;

		commands.add(new SNMP2Command("clear"));
		// A filtered spec walks only the filter children, and each walk carries its child as the
		// filter that gathers row indices.
		Iterator it = spec.isFiltered() ? spec.getChildren().iteratorFilter() : spec.getChildren().iteratorNormal();
		OID parent = spec.getOID();

		while (parent.isValid() && it.hasNext()) {
			OIDChild child = (OIDChild) it.next();
			start = makeChildOID(parent, child.getField());
			if (start.isValid()) {
				stop = start.getNext();
				commands.add(new SNMP2Command("walk", start, stop, spec.isFiltered() ? child : null));
			}
		}
		/*
		 * The generate command handles walking the table columns once you know what the row indexes are
		 */
		if (spec.isFiltered()) {
			// gen is appended last, so it runs after the filter walks have gathered the row
			// indices.
			commands.add(new SNMP2Command("gen", parent, spec.getChildren()));
		}
		// Returns the last child OID built, whether or not it was valid, or null when no child was
		// iterated.
		return start;
	}

	private void handleCommands(SnmpClient session, ArrayList commands) {
		// The size is read again on every pass, so walks appended by handleGenerateCmd run in this
		// same loop.
		for (int i = 0; i < commands.size(); i++) {
			SNMP2Command cmd = (SNMP2Command) commands.get(i);
			debug(cmd.toString());
			/*
			 * Generate the commands based on the row indexes from the previous walk
			 */
			if (cmd.isGenerate()) {
				handleGenerateCmd(commands, cmd);
			} else if (cmd.isClear()) {
				handleClearCmd();
			}

			/*
			 * Run the next walk command
			 */
			else if (cmd.isWalk()) {
				handleWalkCmd(session, cmd);
			}
		}
	}

	private void handleWalkCmd(SnmpClient session, SNMP2Command cmd) {
		
		// Filter listening is skipped in JSON mode, so filtered walks then add no passthrough
		// indices.
		if (cmd.getFilter() != null && !fReturnJson) {
			fXML.filterListen(cmd.getFilter());
		}
		
		fWalker.setStartOid(cmd.getStart().toNumericString());
		fWalker.setStopOid(cmd.getStop().toNumericString());
		SnmpPdu pdu;
		
		// Next mode sends GETNEXT to walk a subtree; otherwise a single GET fetches exactly the
		// start OID.
		if (cmd.isNextMode()) {
			pdu = new SnmpPdu(SnmpPdu.Type.GET_NEXT_REQUEST, session.getPeerParams());
			fWalker.setSingleOIDRequest(false);
		} else {
			pdu = new SnmpPdu(SnmpPdu.Type.GET_REQUEST, session.getPeerParams());
			fWalker.setSingleOIDRequest(true);
		}
		
		pdu.setReqId(session.nextRequestId());
		pdu.addVarBind(cmd.getStart());
		if (fCiscoContext != null) {
			pdu.setContextName(fCiscoContext.getBytes());
		}
		fWalker.sendPDU(session, pdu);
	}

	/*
	 * Filter out any previously added walk listeners once they have been walked.
	 */
	private void handleClearCmd() {
		fXML.filterNormal();
	}

	private void handleGenerateCmd(ArrayList commands, SNMP2Command cmd) {
		OID start = null;
		OID stop = null;
		OIDChildren kids = cmd.getChildren();
		OID parent = cmd.getStart();
		// These are the row indices gathered by the preceding filter walks.
		ArrayList pti = fXML.getPassthroughIndices();
		Iterator it = kids.iteratorNormal();
		while (parent.isValid() && it.hasNext()) {
			OIDChild kid = (OIDChild) it.next();
			OID column = makeChildOID(parent, kid.getField());
			if (column.isValid()) {
				for (int j = 0; j < pti.size(); j++) {
					String index = (String) pti.get(j);
					// For example column C with indices "1" and "2" gives walks C.1 and C.2, each
					// a single GET because next mode is false.
					start = new OID(column.toNameString() + '.' + index);
					stop = start.getNext();
					commands.add(new SNMP2Command("walk", start, stop, null, false));
				}
			}
		}
		/*
		 * Remove the generate walk listeners so they aren't used on the next generate command
		 */
		fXML.filterNormal();
	}

	/*
	 * Build the child OID, falling back to the parent's ".1" entry when the direct child is not valid
	 */
	private OID makeChildOID(OID parent, String childName) {
		// With parent P and child "x", P.x is tried first and P.1.x only when P.x is not valid.
		OID result = null;
		result = parent.makeChild(childName);
		if (result.isValid()) {
			return result;
		}
		result = parent.makeChild("1");
		result = result.makeChild(childName);
		return result;
	}

	private void handleUnknownCmd(OIDSpec spec) {
		fErrors.append("Unknown OIDSpecType: ");
		fErrors.append(spec.getType());
		fErrors.append('\n');
	}

	private void handleInvalidCmd(OIDSpec spec, OID start) {
		fErrors.append("Problem with OID spec: ");
		fErrors.append(spec.toString());
		fErrors.append('\n');
		// When an OID is known, the child names it could take are listed to help correct the spec.
		if (start != null) {
			fErrors.append("OID ");
			fErrors.append(start.toString());
			fErrors.append(" possible children ");
			fErrors.append(StringUtil.join(start.getPossibleChildren(), ", "));
		} else {
			fErrors.append("OID unknown");
		}
		fErrors.append('\n');
	}

	private void setDebug(boolean b) {
		fDebugging = b;
	}
	
}
