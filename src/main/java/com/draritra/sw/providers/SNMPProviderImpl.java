/*
 * Runs SNMP GET, GETNEXT, table and subtree-walk requests against a single host with the SNMP4J
 * library, trying each credential from getCredentialsToTry() until one returns data. Every public
 * query checks the command-result cache first, opens the UDP session lazily through init(), then
 * picks an SNMP version per credential: SNMPv3 credentials use v3 only, community credentials try
 * v2c then v1. The shared snmpTarget is rebuilt from each credential before a request and then
 * given a version, so target building must run before the version is set. Failures can fall back
 * from GET or table retrieval to a walk, and engine IDs and USM users for SNMPv3 are set up per
 * PDU in createSnmpV3PDU.
 */
package com.draritra.sw.providers;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.snmp.api.SnmpV3Security;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.sw.commands.CommandResultTableImpl;
import com.draritra.sw.commands.ObjectReferenceImpl;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.exception.AuthenticationFailureException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ConnectionFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.IncorrectInputException;
import com.draritra.sw.log.DiscoLog;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

/**
 * Holds one SNMP4J session plus per-host state such as the current target, the v2c flag and the
 * SNMPv3 processing model, so an instance serves one host and the calls on it run one at a time.
 */
public class SNMPProviderImpl extends DiscoveryProviderImpl implements SNMPProvider {
    /**
     * Field initializers run before this constructor body, so the configuration read in
     * initParams() overrides the defaults declared below.
     */
    public SNMPProviderImpl() {
        initParams();
    }

    /**
     * Shared by all instances; debugex and debug calls both go through it.
     */
    private static final DiscoLog logger = DiscoLog.getLogger(SNMPProviderImpl.class);

    /**
     * Created lazily by init() on the first query and released by terminate().
     */
    private Snmp snmp;
    /**
     * Replaced by buildTarget() with a CommunityTarget or UserTarget for each credential tried, so
     * its type always matches the last credential built.
     */
    private AbstractTarget snmpTarget = new CommunityTarget();
    /**
     * When null, translateAddress() returns the host unchanged.
     */
    private SNMPProxy snmpProxy;
    /**
     * Caps the events kept by InternalTreeListener during a walk; 0 turns the cap off.
     */
    private int tableWalkLimit = 10000;
    public void setTableSizeLimit(int tableSizeLimit) {
        this.tableSizeLimit = tableSizeLimit;
    }

    /**
     * Passed to InternalTableListener as the row limit; 0 also switches off the partial-data check
     * in getTableUsingSnmpVersion.
     */
    private int tableSizeLimit = 20000;
	/**
	 * Seconds before a table listener gives up; multiplied by 1000 when handed to the listener, so
	 * 600 becomes 600000 ms.
	 */
	private int tableTimeoutSec = 600;
	/**
	 * Seconds before InternalTreeListener reports a walk as finished, measured from when the
	 * listener was created.
	 */
	private int walkTimeoutSec = 600;
    /**
     * Once true, community credentials skip v2c and go straight to v1; a successful v1 answer sets
     * it and it stays set until enableSnmpV2().
     */
    private boolean v2cNotSupported = false;
    /**
     * Appended to the community string and to the cache keys, so requests with different contexts
     * get separate cache entries.
     */
    private String snmpV1Context = null;
    private String snmpV3Context = null;
    /**
     * Cleared by createSnmpV3PDU when no engine ID can be found and rediscovery is off, so later
     * PDUs skip the discovery round-trip.
     */
    private boolean discoverEngine = true;
    private MessageDispatcherImpl messageDispatcher;

    /**
     * A GETNEXT answer outside the requested subtree but under this prefix makes
     * _getScalarInternal return null, so getScalar moves on to the next credential instead of
     * reporting a missing OID.
     */
    private String failedStatusOid = "1.3.6.1.6.3.15.1.1.3";
    /**
     * Rows seen in the last table parse; getTable uses a non-zero count, together with an earlier
     * successful credential, to report a timeout rather than an authentication failure.
     */
    private int fRowCount = 0;
    private int fSendLogOnTableRows = 100;
    /**
     * When true, a listener error or a table over the size limit throws; when false, the rows
     * gathered so far are kept.
     */
    private boolean fAbortTableOnException = true;
    private InternalTableListener fTableListener;
    /**
     * Controls whether a GET or GETNEXT with no response is retried as a subtree walk.
     */
    private boolean fFallbackToWalkInGetScalar = true;
    /**
     * Controls whether a table timeout under SNMPv3 or with a context set falls back to a walk.
     */
    private boolean fFallbackToWalkSnmpTableV3 = true;
    /**
     * When true, getScalar and getTable return a not-found marker or an empty table after every
     * credential fails, instead of setting FAIL and throwing.
     */
    private boolean fContAlthoghAuthenticaitionOrAccessRight = false;
    /**
     * The MPv3 model this instance registered with the dispatcher; clearMessagingProcessingModel()
     * removes it again so the next credential starts with a fresh USM.
     */
    private MessageProcessingModel fSnmpV3MessageProcessingModel;
	/**
	 * When true, a failed engine discovery leaves discoverEngine as it is, so later PDUs try
	 * discovery again.
	 */
	private boolean fRediscoverEngine = false;

    /**
     * A listener set here is read as already holding the result: getTableUsingSnmpVersion then
     * starts no table request of its own.
     */
    public void setTableListener(InternalTableListener listener) {
        fTableListener = listener;
    }
    /**
     * Overrides the value read from mid.sa.snmp.continue_flow in initParams().
     */
    public void setContAlthoghAuthenticaitionOrAccessRight(
            boolean isContAlthoghAuthenticaitionOrAccessRight) {
        this.fContAlthoghAuthenticaitionOrAccessRight = isContAlthoghAuthenticaitionOrAccessRight;
    }

    /**
     * Sets v2cNotSupported permanently for this instance, so later getTable, getScalar and walk
     * calls with community credentials also use v1 only, until enableSnmpV2() is called.
     */
    @Override
    public CommandResultTable getTableV1Only(String tableOid, String[] columnsOid) {
        v2cNotSupported = true;
        return getTable(tableOid, columnsOid);
    }

    /**
     * Each property is applied only when non-empty; numeric values go through Integer.valueOf, so
     * a non-numeric value throws NumberFormatException from the constructor.
     */
    private void initParams() {
        // Max number of items (datarows) to get from the walk when bringing back a full table
        String temp = Config.get().getProperty("mid.sa.snmp.table_walk_limit");
        if (StringUtil.notNil(temp))
            tableWalkLimit = Integer.valueOf(temp);
        temp = Config.get().getProperty("mid.sa.snmp.table_size_limit");
        if (StringUtil.notNil(temp)) {
            tableSizeLimit = Integer.valueOf(temp);
        }
	    
        temp = Config.get().getProperty("mid.sa.snmp.get_table_timeout_sec");
        if (StringUtil.notNil(temp))
		    tableTimeoutSec = Integer.valueOf(temp);	    

        // walk timeout based on time elapsed and not just a failed OID request
        temp = Config.get().getProperty("mid.sa.snmp.walk_timeout_sec");
        if (StringUtil.notNil(temp))
        	walkTimeoutSec = Integer.valueOf(temp);
        
        // The request timeout, port and retry count are reset to 1500 ms, 161 and 1 here before
        // configuration is read, so values set earlier on the inherited fields do not survive
        // construction.
        timeout = 1500;
        temp = Config.get().getProperty(MIDConfigParameter.SNMP_REQUEST_TIMEOUT.getName());
        if (StringUtil.notNil(temp))
            timeout = Integer.valueOf(temp);

        port = 161;
        temp = Config.get().getProperty("mid.sa.snmp.port");
        if (StringUtil.notNil(temp))
            port = Integer.valueOf(temp);

        retryCount = 1;
        temp = Config.get().getProperty("mid.sa.snmp.retry");
        if (StringUtil.notNil(temp))
            retryCount = Integer.valueOf(temp);

        // Only the exact string "true" enables the flag; any other non-empty value such as "TRUE"
        // or "yes" turns it off.
        temp = Config.get().getProperty("mid.sa.snmp.discover_engine");
        if (StringUtil.notNil(temp)) {
            discoverEngine = "true".equals(temp);
        }

		temp = Config.get().getProperty("mid.sa.snmp.rediscover_engine");
		if (StringUtil.notNil(temp)) {
			fRediscoverEngine = "true".equals(temp);
		}

        temp = Config.get().getProperty("mid.sa.snmp.snmp_v2_disabled");
        if (StringUtil.notNil(temp)) {
            v2cNotSupported = "true".equals(temp);
        }

        temp = Config.get().getProperty("mid.sa.snmp.failed_status_oid");
        if (StringUtil.notNil(temp)) {
            failedStatusOid = temp;
        }

        temp = Config.get().getProperty("mid.sa.snmp.log_msg_every_n_rows");
        if (StringUtil.notNil(temp)) {
            fSendLogOnTableRows = Integer.valueOf(temp);
        }
        // The boolean flags fall back to the given defaults when the property is absent.
        fAbortTableOnException = Config.get().getBooleanProperty("mid.sa.snmp.abort_table_on_timeout",true);
        fFallbackToWalkInGetScalar = Config.get().getBooleanProperty("mid.sa.snmp.fallback_to_walk_get_scalar",true);
        fFallbackToWalkSnmpTableV3 = Config.get().getBooleanProperty("mid.sa.snmp.fallback_to_walk_snmpv3_table",true);
        fContAlthoghAuthenticaitionOrAccessRight = Config.get().getBooleanProperty("mid.sa.snmp.continue_flow",false);
    }

    // Closes the SNMP4J session
    public void terminate() {
        // Exceptions from close are swallowed so shutdown always completes.
        if (snmp != null) {
            try {
                snmp.close();
            } catch (Exception ignored) {
            }
        }
    }

    // get single OID value using any possible valid credential.
    // if succeeded (found value) the credential is saved and used
    // from then on.
    // if no credential succeeds, none is saved and an
    // AuthenticationFailureException is thrown.

    public String getScalar(String oid) {
        logger.debugex("getting SNMP scalar " + oid + " from " + getHostName() + " ."
                + "Context: " + snmpV1Context + "/" + snmpV3Context);

        // Key is the OID plus both contexts with no columns, for example "1.2.3" with v1 context
        // "x" gives "1.2.3x".
        String commandCacheResult = (String) getFromCommandResultCache(buildCommandResultCacheKey(oid, null, snmpV1Context, snmpV3Context));
        if (commandCacheResult != null)
            return commandCacheResult;

        // The session opens on first use; an IOException there surfaces as
        // ConnectionFailureException.
        if (state == states.NOT_INITIALISED)
            init();

        if (state != states.ACTIVE) {
            logger.debug("SNMP provider is not active. State: " + state.toString());
            return null;
        }

        // Cleared so that only an IOException from this call's attempts is left in failMessage.
        failMessage = "";

        // Credentials are tried in order; an empty or null response means that credential failed,
        // while any non-empty string, including SNMP_OID_NOT_FOUND and SNMP_EMPTY_STRING, ends the
        // loop.
        for (Credential cred : getCredentialsToTry()) {
            String response = getScalarInternal(cred, oid);
            if (StringUtil.notNil(response)) {
                logger.debug("SNMP response from " + getHostName() + ": " + response);
                // A not-found answer is returned but neither cached nor recorded as the successful
                // credential, so a later call queries the host again.
                if (!"SNMP_OID_NOT_FOUND".equals(response)) {
                    updateCommandResultCache(buildCommandResultCacheKey(oid, null, snmpV1Context, snmpV3Context), response);
                    successCred = cred;
                }
                logger.debug("SNMP Response: " + response);
                return response;
            }
            // Drops the SNMPv3 model registered for the failed credential so the next one gets a
            // fresh USM user table.
            clearMessagingProcessingModel();
        }
        // With this flag on, a host where no credential answered looks the same to the caller as a
        // missing OID, and state stays ACTIVE.
        if(fContAlthoghAuthenticaitionOrAccessRight) {
            return "SNMP_OID_NOT_FOUND";
        }
        // After FAIL every later getScalar, getTable or walk call returns null right away without
        // touching the network.
        state = states.FAIL;
        throw new AuthenticationFailureException(ExceptionCode.SNMP_CONNECTION_FAILED, getHostName());
    }

    // open sessoin with snmp once
    private void init() {
        // If port is zero, use the standard port 161
        if (port == 0) {
            port = 161;
        }
        // The dispatcher starts with v2c and v1 models only; the v3 model is added on demand by
        // createSnmpV3PDU when an SNMPv3 PDU is built.
        try {
            TransportMapping transport = new DefaultUdpTransportMapping();
            messageDispatcher = new MessageDispatcherImpl();
            messageDispatcher.addMessageProcessingModel(new MPv2c());
            messageDispatcher.addMessageProcessingModel(new MPv1());
            // Registers the default authentication and privacy protocols in the process-wide
            // SecurityProtocols instance, which createSnmpV3PDU relies on for key localization.
            SecurityProtocols.getInstance().addDefaultProtocols();
            snmp = new Snmp(messageDispatcher, transport);
            // The transport must be listening before requests are sent, or responses are never
            // received.
            transport.listen();
        } catch (IOException e) {
            throw new ConnectionFailureException(e, ExceptionCode.SNMP_CONNECTION_FAILED, host);
        }
        state = states.ACTIVE;
    }

    /**
     * Credentials of any type other than community or SNMPv3 leave snmpTarget as it was, so a
     * previous credential's target is reused.
     */
    private void buildTarget(Credential cred) {
        CredentialType type = cred.getType();
        // A null type also returns here before any cast.
        if (type == null || !(type.equals(CredentialType.SNMP_COMMUNITY) || type.equals(CredentialType.SNMPV3))) {
            return;
        }
        if (type.equals(CredentialType.SNMP_COMMUNITY)) {
            snmpTarget = new CommunityTarget();
            snmpTarget.setVersion(SnmpConstants.version2c);

            // The community string is the credential's password with the v1 context appended, for
            // example password "abc" and context "x" give community "abcx".
            String communityStr = cred.getPassword();
            if (StringUtil.notNil(snmpV1Context)) {
                communityStr += snmpV1Context;
            }
            OctetString communityOC = new OctetString(communityStr);
            ((CommunityTarget) snmpTarget).setCommunity(communityOC);
            populateTarget();
        } else if (type.equals(CredentialType.SNMPV3)) {
            // The v2c or v3 version set on the new target is provisional; callers overwrite it
            // through setSnmpVersionInTarget before sending.
            snmpTarget = new UserTarget();
            snmpTarget.setVersion(SnmpConstants.version3);
            int level = SecurityLevel.NOAUTH_NOPRIV;

            StandardCredential v3Cred = (StandardCredential) cred;

            SnmpV3Security v3sec = new SnmpV3Security(v3Cred.getUsername(),v3Cred.getAuthProtocol(),v3Cred.getAuthKey(),v3Cred.getPrivProtocol(),v3Cred.getPrivKey());

            // The level defaults to noAuthNoPriv and is raised only when SnmpV3Security reports
            // auth or auth plus privacy; it has to agree with the protocols createSnmpV3PDU
            // registers for the user.
            if (v3sec.authNoPriv())
                level = SecurityLevel.AUTH_NOPRIV;
            else if (v3sec.authPriv()) {
                level = SecurityLevel.AUTH_PRIV;
            }

            ((UserTarget) snmpTarget).setSecurityLevel(level);
            ((UserTarget) snmpTarget).setSecurityName(new OctetString(getCredUserName(cred)));
            populateTarget();
        }
    }

    /**
     * Throws IncorrectInputException when no host is set, before any packet is sent.
     */
    private void populateTarget() {
        if (StringUtil.nil(host)) {
            logger.debugex("No host name provided to SNMP. Request aborted");
            throw new IncorrectInputException(ExceptionCode.MISSING_HOST_NAME);
        }
        UdpAddress addr = new UdpAddress(translateAddress(host)
                + "/" + Integer.toString(getPort()));
        snmpTarget.setAddress(addr);
        // A "timeout" probe parameter, in milliseconds, takes precedence over the configured
        // request timeout for this target only; a non-numeric value throws NumberFormatException.
        String timeoutParam = getProbeParams() != null ? (String) getProbeParams().get("timeout") : null;
        if (StringUtil.notNil(timeoutParam)) {
            snmpTarget.setTimeout(Integer.valueOf(timeoutParam));
        } else {
            snmpTarget.setTimeout(timeout);
        }
        snmpTarget.setRetries(retryCount);
    }

    private void setSnmpVersionInTarget(int snmpVersion) {
        snmpTarget.setVersion(snmpVersion);
    }

    /**
     * Version order for community credentials is v2c then v1, unless v2c has already been marked
     * unsupported.
     */
    protected String getScalarInternal(Credential cred, String scalarOid) {
        if (cred.getType().equals(CredentialType.SNMPV3))
            return getScalarInternalUsingVersion(cred, scalarOid, SnmpConstants.version3);


        String result = null;
        if (!v2cNotSupported) {
            result = getScalarInternalUsingVersion(cred,scalarOid,SnmpConstants.version2c);
            if (StringUtil.notNil(result))
                return result;
        }

        // Try SNMP V1
        result = getScalarInternalUsingVersion(cred,scalarOid,SnmpConstants.version1);
        // A v1 success marks v2c unsupported so later calls skip straight to v1.
        if (StringUtil.notNil(result))
            v2cNotSupported = true; // Save some probe time in the future
        return result;
    }

    // get single OID value using one user credential
    protected String getScalarInternalUsingVersion(Credential cred,
            String scalarOid,
            int snmpVersion) {
        buildTarget(cred);
        setSnmpVersionInTarget(snmpVersion);
        return _getScalarInternal(cred,scalarOid);
    }

    /**
     * Takes only the first field of the first row of a subtree walk under the OID; the limit of 1
     * is passed along to the walk.
     */
    private String getScalarUsingWalk(Credential cred, String scalarOid) {
        CommandResultTable res = walkInternal(cred, scalarOid,1);
        if (res == null || res.size() == 0)
            return null;
        ObjectReference row = (ObjectReference) res.get(0);
        if (row.getFieldCount() == 0)
            return null;
        String objKey = row.getFieldKeyByOrder(0);
        Object objVal = row.getFieldValueByOrder(0);
        // A first OID other than the requested one or its ".0" instance is only logged; the value
        // is still returned below if it is a String.
        if (!objKey.equals(scalarOid) && !objKey.equals(scalarOid + ".0")) {
            logger.debug("walk on " + scalarOid + " returned OID " + objKey + " with value " + objVal + ". Value ignored.");
        }
        // Non-String or missing values count as no answer, so the caller falls back to its failure
        // path.
        if (objVal == null || !(objVal instanceof String))
            return null;
        return (String) objVal;
    }

    /**
     * Returns the value on success, SNMP_EMPTY_STRING for an empty value, SNMP_OID_NOT_FOUND for a
     * missing OID, null for an answer under failedStatusOid, and "" for no response, an
     * IOException or any other error status; getScalar treats both null and "" as a failed
     * credential.
     */
    protected String _getScalarInternal(Credential cred, String scalarOid) {
        String scalarValue = "";
        try {
            buildTarget(cred);
            PDU pdu = createPDU(cred);
            pdu.add(new VariableBinding(new OID(scalarOid)));
            pdu.setType(PDU.GETNEXT);
            ResponseEvent response = (scalarOid.endsWith(".0") ? snmp.get(pdu, snmpTarget) : snmp.getNext(pdu, snmpTarget));
            if (response == null || response.getResponse() == null) {
                // No response: fall back to a walk (getBulk) on the OID
                String getScalarResponse = null;
                if (fFallbackToWalkInGetScalar) {
                    logger.debug("Trying to get SNMP scalar " + scalarOid + " from host " + host + " using walk (getBulk)");
                    getScalarResponse = getScalarUsingWalk(cred, scalarOid);
                    if (getScalarResponse != null) {
                        return getScalarResponse;
                    }
                }
                // The credential's identity is logged only after the walk fallback also fails.
                if (cred.getType().equals(CredentialType.SNMPV3)) {
                    logger.debugex("Failed to get SNMP scalar " + scalarOid + " from host " + host + " USM User:  "+ cred.getUsername());
                } else {
                    String communityStr = cred.getUsername();
                    // Masks all but the first and last character, for example "public" is logged
                    // as "p****c"; a null or one-character value becomes "**", which is logged as
                    // "******".
                    if (communityStr == null || communityStr.length() < 2)
                        communityStr = "**";
                    communityStr = communityStr.substring(0, 1) + "****"
                            + communityStr.substring(communityStr.length() - 1, communityStr.length());
                    logger.debugex("Failed to get SNMP scalar " + scalarOid + " from host " + host
                            + " community: " + communityStr);
                }
            } else {
                // Errors are matched on SNMP4J's status text, so only "Success" and "no such name"
                // get special handling; any other error falls through and returns "".
                String error = response.getResponse().getErrorStatusText();

                if (error.equalsIgnoreCase("Success")) {
                    PDU pduresponse = response.getResponse();
                    VariableBinding vb = (VariableBinding) pduresponse.getVariableBindings().firstElement();
                    scalarValue = vb.toValueString();
                    if (vb.isException())
                        return "SNMP_OID_NOT_FOUND";
                    // An empty value is turned into a non-empty marker so getScalar does not treat
                    // it as a failed credential.
                    if (StringUtil.nil(scalarValue))
                        return "SNMP_EMPTY_STRING";
                    OID returnOid = vb.getOid();
                    // Only values under the requested scalarOid are accepted
                    if (!returnOid.toString().startsWith(scalarOid)) {
                        // An answer under failedStatusOid is treated as this credential failing,
                        // so the next credential is tried.
                        if (returnOid.toString().startsWith(failedStatusOid)) {
                            return null;
                        }
                        return "SNMP_OID_NOT_FOUND";
                    }
                    // Strips a leading "oid = " prefix, for example "1.2.3.0 = a=b" becomes "a=b".
                    if (scalarValue.startsWith(returnOid.toString() + " = ")) {
                        int len = scalarValue.indexOf("=");
                        scalarValue = scalarValue.substring((len + 2), scalarValue.length());
                    }
                } else if (error.toLowerCase().equals("no such name")) {
                    // Compared lower-cased, so any capitalization of the status text matches.
                    return "SNMP_OID_NOT_FOUND";
                }

            }
        } catch (IOException e) {
            // Keeps the IOException text for the caller; "" is returned, so the next credential is
            // still tried.
            failMessage = e.getMessage();
            logger.debug("Failed to get SNMP scalar " + scalarOid + " from host " + host
                    + " Error message: " + e.getMessage());
            return scalarValue;
        }
        return scalarValue;

    }

    /**
     * Follows the same cache, init and credential loop as getScalar, but a null table from
     * getTableInternal is the failure signal while an empty table counts as success.
     */
    public CommandResultTable getTable(String tableOid, String[] columnsOid) {
	    logger.debugex("getting SNMP table " + tableOid + " from " + getHostName() + " (context:" + snmpV1Context + "/" + snmpV3Context + ")");

        // The key joins the table OID, every column and both contexts, for example "1.2.3" with
        // columns "4" and "5" and no contexts gives "1.2.3,4,5".
        String commandCacheKey = buildCommandResultCacheKey(tableOid, columnsOid, snmpV1Context, snmpV3Context);
        CommandResultTable commandCacheResult = (CommandResultTable) getFromCommandResultCache(commandCacheKey);
        if (commandCacheResult != null)
            return commandCacheResult;

        if (state == states.NOT_INITIALISED)
            init();

        if (state != states.ACTIVE) {
            logger.debug("SNMP provider is not active. State: " + state.toString());
            return null;
        }

	failMessage="";

        // A credential whose table comes back empty still wins and is cached.
        for (Credential cred : getCredentialsToTry()) {

            CommandResultTable table = getTableInternal(cred, tableOid, columnsOid);
            if (table != null) {
                successCred = cred;
                logger.debug("SNMP table response from " + getHostName() + ":\n" + table);
                updateCommandResultCache(commandCacheKey, table);
                logger.debug("SNMP Response:\n" + table.toString());
                return table;
            }
            clearMessagingProcessingModel();
        }

        // Returns an empty table rather than null, so callers looping over rows need no null
        // check.
        if (fContAlthoghAuthenticaitionOrAccessRight) {
            return new CommandResultTableImpl();
        }

        state = states.FAIL;

		// A row count above zero together with a credential that has succeeded before suggests the
		// table stopped part-way, so a timeout hint is raised instead of an authentication
		// failure.
		if (getSuccessCred() != null && fRowCount > 0) {
			throw new ConnectionFailureException(ExceptionCode.SNMP_GET_TABLE_FAILED, getHostName(),
					"Consider increasing the value of MID property mid.snmp.request.timeout. Current value is " + timeout + " milliseconds");
		} else {
			throw new AuthenticationFailureException(ExceptionCode.SNMP_CONNECTION_FAILED, getHostName());
        }
    }

    /**
     * Column OIDs are comma-joined, while contexts are appended with no separator after the last
     * column.
     */
    private String buildCommandResultCacheKey(String tableOid, String[] columnsOid, String snmpV1Context, String snmpV3Context) {
        String key = tableOid;
        if (columnsOid != null)
            for (String aColumnsOid : columnsOid) {
                key += "," + aColumnsOid;
            }
        if (StringUtil.notNil(snmpV1Context))
            key += snmpV1Context;
        if (StringUtil.notNil(snmpV3Context))
            key += snmpV3Context;
        return key;
    }

    /**
     * The target is built once here; both version attempts reuse it and change only its version.
     */
    private CommandResultTable getTableInternal(Credential cred, String tableOid, String[] columnsOid) {
        buildTarget(cred);
        if (cred.getType().equals(CredentialType.SNMPV3))
            return getTableUsingSnmpVersion(cred, SnmpConstants.version3, tableOid, columnsOid);


        CommandResultTable result = null;
        // A null result from v2c, meaning a hard error, moves on to v1; an empty table from v2c is
        // returned as it is.
        if (!v2cNotSupported) {
            result = getTableUsingSnmpVersion(cred,SnmpConstants.version2c,tableOid,columnsOid);
            if (result != null)
                return result;
        }

        // Try SNMP V1
        result = getTableUsingSnmpVersion(cred,SnmpConstants.version1,tableOid,columnsOid);
        // Like getScalarInternal, a v1 success marks v2c unsupported for the rest of this
        // instance's life.
        if (result != null)
            v2cNotSupported = true; // Save some probe time in the furure
        return result;
    }

    // assumes the snmpTarget was built already, which includes hostname etc.
    private CommandResultTable getTableUsingSnmpVersion(Credential cred, int snmpVersion, String tableOid, String[] columnsOid) {
        // Only the version is changed here; address, credentials and timeout come from the earlier
        // buildTarget call.
        setSnmpVersionInTarget(snmpVersion);
        // The factory makes each PDU TableUtils sends match the credential, so SNMPv3 requests get
        // a ScopedPDU with the user registered.
        TableUtils tu = new TableUtils(snmp, new NeebulaPduFactory((StandardCredential)cred));
        OID[] columns = new OID[columnsOid.length];
        for (int i = 0; i < columnsOid.length; i++) {
            if (columnsOid[i].startsWith(tableOid)) {
                columns[i] = new OID(columnsOid[i]);
            } else {
                columns[i] = new OID(tableOid + "." + columnsOid[i]);
            }
        }
        List<TableEvent> table = null;
        InternalTableListener myListener;
        // An injected listener replaces the request entirely: only its gathered rows and error are
        // read.
        if(fTableListener != null) {
            myListener = fTableListener;
        } else {
            // The listener gets the host, the logging interval and the size limit, and its timeout
            // is the table timeout in milliseconds.
            myListener = new InternalTableListener(host, fSendLogOnTableRows, tableSizeLimit);
            myListener.setTimeoutMili(tableTimeoutSec * 1000);
            tu.getTable(snmpTarget, columns, myListener, this, null, null);
            // The request runs asynchronously; this thread waits on the listener's monitor with a
            // 100 ms timeout so isFinished, which may include the listener's own timeout, is
            // rechecked often; an interrupt ends the wait and keeps the thread's interrupt status.
            synchronized (myListener) {
                while (!myListener.isFinished()) {
                    try {
                        myListener.wait(100);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // Rows are read even when the listener stopped on timeout, so a partial list may be
        // processed.
        table = myListener.getRows();
        // A listener error is rethrown only when the abort flag is set; otherwise the rows
        // gathered so far are parsed.
        if (myListener.getError() != null && fAbortTableOnException) {
            throw myListener.getError();
        }
        CommandResultTable resTable = new CommandResultTableImpl();
        // A null row list is treated as an empty table, which callers accept as success.
        if (table == null)
            return resTable;
        // Counts every loop pass, including the one that detects partial data, for getTable's
        // timeout hint.
        fRowCount = 0;
        ListIterator<TableEvent> it = table.listIterator();
        while (it.hasNext()) {
            fRowCount++;
            // When the listener reports partial data with a non-zero limit, the very first pass
            // takes the else branch, so no rows are added and the result is either an exception or
            // an empty table.
            if (tableSizeLimit == 0 || !myListener.isPartialData()) {
                TableEvent te = (TableEvent) it.next();
                if (te.getStatus() != 0) {
                    // Status -2 discards the rows built so far and rebuilds the whole table from a
                    // walk; a failed walk returns the partial rows already added.
                    if (te.getStatus() == -2) {
                        logger.debug("Wrong error on table retrieval from. host " + host + ". Partial table retrieved. TableEvent:" + te.getStatus()
                                + ". Error Message: " + te.getErrorMessage() + ". Will try using SNMP walk");
                        CommandResultTable tableUsingWalk = getTableUsingWalk(cred, tableOid, tableWalkLimit);
                        if (tableUsingWalk != null) {
                            return tableUsingWalk;
                        } else {
                            return resTable;
                        }
                    }
                    // True when an SNMPv3 credential has a v3 context, or when any credential has
                    // a v1 context.
                    boolean communityIndexing = (cred.getType().equals(CredentialType.SNMPV3) && StringUtil.notNil(snmpV3Context)) || StringUtil.notNil(snmpV1Context);
                    // A timeout with a context set falls back to a walk when
                    // fFallbackToWalkSnmpTableV3 is on; a failed walk then yields null and the
                    // next version or credential is tried.
                    if (te.getStatus() == -1 && communityIndexing) { // TIMEOUT ON COMMUNITY
                        logger.debug("Timeout on table retrieval using community indexing. host "
                                + host + ". TableEvent:" + te.getStatus() + ". Error Message: " + te.getErrorMessage());
                        if (fFallbackToWalkSnmpTableV3) {
                            logger.debug("Falling back to walk on get table using SNMPv3. host: "
                                    + host + " tableOid: " + tableOid);
                            return getTableUsingWalk(cred, tableOid, tableWalkLimit);
                        } else {
                            return resTable;
                        }
                    } else if (te.getStatus() == -1 && (cred.getType().equals(CredentialType.SNMPV3))) { // TIMEOUT ON V3
                        // A timeout under SNMPv3 without a context takes the same walk-or-partial
                        // path as the context case above.
                        logger.debug("Timeout on table retrieval using SNMP v3. host "
                                + host + ". TableEv  ent:" + te.getStatus() + ". Error Message: " + te.getErrorMessage());
                        if (fFallbackToWalkSnmpTableV3) {
                            logger.debug("Falling back to walk on get table using "
                                    + "SNMPv3. host: " + host + " tableOid: " + tableOid);
                            return getTableUsingWalk(cred, tableOid, tableWalkLimit);
                        } else {
                            return resTable;
                        }
                    } else { // ANY OTHER SNMP ERROR INCLUDING COMM TIMEOUT WITHOUT COMMUNITY INDEXING
                        logger.debug("Error during table retrieval from host " + host + ". TableEvent:" + te.getStatus() + ". Error Message: " + te.getErrorMessage());
                        // A "no such name" message keeps the partial table as a success; any other
                        // error returns null so the caller tries v1 or the next credential.
                        if (StringUtil.notNil(te.getErrorMessage())
                                && te.getErrorMessage().toLowerCase().contains("no such name")) {
                            return resTable;
                        } else {
                            return null;
                        }
                    }
                }
                // The row is added before its columns are checked, so an event without columns
                // still yields an empty row.
                ObjectReference row = new ObjectReferenceImpl();
                resTable.add(row);
                VariableBinding[] responseColumns = te.getColumns();
                if (responseColumns == null)
                    continue;
                // The row index OID, for example "7" or "10.1.5", becomes the InstanceID field.
                String instanceID = te.getIndex().toString();
                row.setFieldValue("InstanceID", instanceID);
                // Response columns are keyed by the caller's column strings in request order, so
                // the caller's names, relative or absolute, become the field names.
                for (int j = 0; j < responseColumns.length; j++) {
                    // To handle null strings
                    if (responseColumns[j] == null) {
                        // A missing cell is stored as "" so every row carries every requested
                        // column.
                        row.setFieldValue(columnsOid[j], "");
                        continue;
                    }
                    String value = responseColumns[j].toValueString();
                    row.setFieldValue(columnsOid[j], value);
                }
            }
            else {
                // Also marks the discovery log node as failed with code 3, whether or not the
                // exception follows.
                String partialDataMessage = "Table " + tableOid + " size exceeded the limit of "
                        + tableSizeLimit + " defined by MID property 'mid.sa.snmp.table_size_limit'. Partial table retrieved.";
                logger.error("On host: " + host+" "+ partialDataMessage);
                DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 3);
                // With abort on, the partial table is dropped by the exception; otherwise the loop
                // ends with the rows collected.
                if(fAbortTableOnException) {
                    throw new CommandFailureException(ExceptionCode.SNMP_GET_TABLE_FAILED, host, partialDataMessage);
                } else {
                    break;
                }
            }
        }
        return resTable;
    }

    public void changeUser(Credential cred) {
    }

    public void unchangeUser() {
    }

    /**
     * The contexts feed community strings, cache keys and the timeout handling, and stay in effect
     * until changed here.
     */
    public void setContext(String snmpV1Context, String snmpV3Context) {
        this.snmpV1Context = snmpV1Context;
        this.snmpV3Context = snmpV3Context;
    }

    /**
     * Like getScalar and getTable, this loop clears the SNMPv3 model between credentials, but it
     * has no continue-flow option: if every credential fails the state becomes FAIL and an
     * exception is thrown.
     */
    public CommandResultTable walk(String startOid, int limit) {
        logger.debugex("walk SNMP from OID " + startOid + " from " + getHostName() + " (context:" + snmpV1Context + "/" + snmpV3Context + ")");

        // The key holds only the start OID, so calls with different contexts or limits share one
        // cache entry, for example "1.2.3" becomes "1.2.3Walk".
        String commandCacheKey = startOid + "Walk";
        CommandResultTable commandCacheResult = (CommandResultTable) getFromCommandResultCache(commandCacheKey);
        if (commandCacheResult != null)
            return commandCacheResult;

        if (state == states.NOT_INITIALISED)
            init();
        if (state != states.ACTIVE) {
            logger.debug("SNMP provider is not active. State: " + state.toString());
            return null;
        }

        failMessage = "";

        for (Credential cred : getCredentialsToTry()) {
            CommandResultTable table = walkInternal(cred, startOid,limit);
            if (table != null) {
                successCred = cred;
                logger.debug("SNMP table response from " + getHostName() + ":\n" + table);
                updateCommandResultCache(commandCacheKey, table);
                logger.debug("SNMP Response returned " + table.size() + " rows");
                return table;
            }
            clearMessagingProcessingModel();
        }
        state = states.FAIL;
        throw new AuthenticationFailureException(ExceptionCode.SNMP_CONNECTION_FAILED, getHostName());
    }

    /**
     * Builds the target for the credential first, because _walk only sets the version.
     */
    private CommandResultTable walkInternal(Credential cred, String startOid, int limit) {
        buildTarget(cred);
        return _walk(cred, startOid,limit);
    }

    /**
     * Shared by walkInternal and getTableUsingWalk; follows the same v3, then v2c, then v1 order
     * as the scalar and table paths.
     */
    private CommandResultTable _walk(Credential cred, String startOid, int limit) {
        if (cred.getType().equals(CredentialType.SNMPV3)) {
            logger.debug("Walk using snmp v3");
            return walkUsingSnmpVersion(cred, SnmpConstants.version3, startOid, limit);
        }

        if (!v2cNotSupported) {
            logger.debug("Walk using snmp v2c");
            CommandResultTable result = walkUsingSnmpVersion(cred,SnmpConstants.version2c,startOid, limit);
            if (result != null)
                return result;
        }

        logger.debug("Walk using snmp v1");
        // Try SNMP V1
        CommandResultTable result = walkUsingSnmpVersion(cred,SnmpConstants.version1,startOid, limit);
        // As with scalars and tables, a v1 success keeps community walks on v1 for the rest of
        // this instance's life.
        if (result != null)
            v2cNotSupported = true; // Save some probe time in the furure
        return result;
    }

    // assumes the snmpTarget was built already, which includes hostname etc.
    private CommandResultTable walkUsingSnmpVersion(Credential cred, int snmpVersion, String tableOid, int limit) {
        // The tableOid parameter is the walk's start OID, not necessarily a table.
        setSnmpVersionInTarget(snmpVersion);

        TreeUtils tu = new TreeUtils(snmp, new NeebulaPduFactory((StandardCredential)cred));
        // Lets the walk continue when an agent returns OIDs out of lexicographic order, instead of
        // SNMP4J ending the walk.
        tu.setIgnoreLexicographicOrder(true);
        // A fresh listener per walk, so its event list and timeout clock start empty and at zero.
        InternalTreeListener myListener= new InternalTreeListener(new LinkedList<TreeEvent>());
        myListener.setTimeoutMili(walkTimeoutSec * 1000);
        // getSubtree returns at once and results arrive on the listener, so the wait loop below is
        // required before reading events.
        tu.getSubtree(snmpTarget, new OID(tableOid),null,myListener);
        // Same 100 ms polling wait as the table path; the walk timeout in isFinished is what ends
        // a walk that never reports finished.
        synchronized (myListener) {
            while (!myListener.isFinished()) {
                try {
                    myListener.wait(100);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // This includes the final event added by finished(), whose status is checked like any
        // other event.
        List<TreeEvent> table;
        synchronized (myListener) {
            table = new ArrayList<TreeEvent>(myListener.getCollectedEvents());
        }
        CommandResultTable resTable = new CommandResultTableImpl();

        ListIterator<TreeEvent> it = table.listIterator();
        while (it.hasNext()) {
            TreeEvent te = it.next();
            // Any non-zero status stops parsing: with a context set, a timeout keeps the rows so
            // far, while everything else returns null to trigger the next version or credential.
            if (te.getStatus() != 0) {
                boolean communityIndexing = (cred.getType().equals(CredentialType.SNMPV3) && StringUtil.notNil(snmpV3Context)) || StringUtil.notNil(snmpV1Context);
                if (te.getStatus() == -1 && communityIndexing) { // TIMEOUT ON COMMUNITY
                    logger.error("Timeout on walk using community indexing. host "
                            + host + ". TableEvent:" + te.getStatus() + ". Error Message: " + te.getErrorMessage());
                    return resTable;
                } else { // ANY OTHER SNMP ERROR INCLUDING COMM TIMEOUT WITHOUT COMMUNITY INDEXING
                    logger.error("Error during walk from host " + host + ". TableEvent:" + te.getStatus() + ". Error Message: " + te.getErrorMessage());
                    return null;
                }
            }
            VariableBinding[] responseColumns = te.getVariableBindings();
            // Events with no bindings, or a null first binding, are skipped without ending the
            // walk.
            if (responseColumns == null || responseColumns.length == 0 || responseColumns[0] == null)
                continue;

            for (int colCount = 0; colCount < responseColumns.length; colCount++) {
                String value = responseColumns[colCount].toValueString();
                String oid = responseColumns[colCount].getOid().toString();
                if (StringUtil.nil(oid) || StringUtil.nil(value))
                    continue;
                // Each binding becomes its own one-field row keyed by its full OID, for example
                // field "1.2.3.4.7" holds the value for instance 7 of column 4.
                ObjectReference row = new ObjectReferenceImpl();
                row.setFieldValue(oid, value);
                if (StringUtil.notNil(oid))
                    resTable.add(row);
            }
        } // while (it.hasNext())
        logger.debug("Walk returned " + resTable.size() + " lines");
        return resTable;
    }

    /**
     * When a proxy is set it translates the host field rather than the argument passed in.
     */
    private String translateAddress(String addr) {
        if (snmpProxy == null)
            return addr;
        return snmpProxy.translateIPAddress(host);
    }

    // list is of the following structure hash[instanceId][column]. "InstanceID" is added as a column
    private CommandResultTable getTableUsingWalk(Credential cred, String startOid, Integer limit) {
        // Regroups the one-field rows of a walk into table rows with the same InstanceID
        // convention that getTableUsingSnmpVersion produces.
        logger.debug("Getting snmp table " + startOid + " using SNMP walk. limit = " + limit);
        // The limit is passed along, while the event cap during the walk itself comes from
        // tableWalkLimit.
        CommandResultTable table = _walk(cred,startOid,limit);
        if (table == null) {
            logger.debug("Walk of " + startOid + " returned null");
            return null;
        }
        logger.debug("Walk of " + startOid + " returned " + table.size() + " lines ");

        CommandResultTable result = new CommandResultTableImpl();
        Map<String , Map <String, String>> tableAsMap = new HashMap<String,Map <String, String>>();
        List <String> rowOrder = new ArrayList<String>();

        // The first field of each walk row is its OID and the value is read back by that key.
        for (com.draritra.sw.dto.ObjectReference row : table.getRows()) {
            String key = row.getFieldKeyByOrder(0);
            String value = (String)row.getFieldValue(key);
            // Rows outside the start OID or with an empty key or value are dropped.
            if (StringUtil.nil(key) || StringUtil.nil(value) || !key.startsWith(startOid))
                continue;
            // Removes the start OID and the dot after it, for example start "1.2.3" and key
            // "1.2.3.4.7" give "4.7".
            String columnAndInstanceId = key.substring(startOid.length() + 1) ;
            if (!columnAndInstanceId.contains("."))
                continue;
            String column = columnAndInstanceId.substring(0,columnAndInstanceId.indexOf("."));
            String instanceId = columnAndInstanceId.substring(columnAndInstanceId.indexOf(".") + 1);
            Map<String, String> rowInTableAsMap = tableAsMap.get(instanceId);
            if (rowInTableAsMap == null) {
                rowInTableAsMap = new HashMap<String, String>();
                tableAsMap.put(instanceId,rowInTableAsMap);
                rowOrder.add(instanceId);
                rowInTableAsMap.put("InstanceID",instanceId);
            }
            rowInTableAsMap.put(column, value);
        }

        // rowOrder keeps the order in which instances were first seen, since the HashMap alone
        // would lose it.
        for (String instanceId : rowOrder) {
            Map<String, String> rowInTableAsMap = tableAsMap.get(instanceId);
            if (rowInTableAsMap == null)
                continue;
            ObjectReferenceImpl rowInResult = new ObjectReferenceImpl();
            result.add(rowInResult);
            for (String col : rowInTableAsMap.keySet()) {
                rowInResult.setFieldValue(col, rowInTableAsMap.get(col));
            }
        }
        logger.debug("Get table " + startOid + " using walk returned " + result.size() + " lines");
        return result;
    }

    /**
     * Collects events from an asynchronous TreeUtils walk and lets the waiting thread poll for
     * completion or timeout.
     */
    class InternalTreeListener implements TreeListener {
	private List<TreeEvent> collectedEvents;
	private volatile boolean finished=false;
        private long started = System.currentTimeMillis();
	private long timeoutMili;

	void setTimeoutMili(long timeoutMili) {
		this.timeoutMili = timeoutMili;
	}

	/**
	 * The caller supplies the list, and the same list object is returned by getCollectedEvents.
	 */
	public InternalTreeListener( List<TreeEvent> eventList) {
		collectedEvents= eventList;
	}

	/**
	 * Synchronized with finished() so events are not added while the list is being completed.
	 */
	public synchronized boolean next(TreeEvent event) {
                // Returning false asks TreeUtils to stop the walk once tableWalkLimit events are
                // held; a limit of 0 keeps every event.
                if (tableWalkLimit != 0 && collectedEvents.size() >= tableWalkLimit ) {
                    logger.debug("Walk size exceeded the max limitation of " + tableWalkLimit);
                    return false;
                }
		collectedEvents.add(event);
		return true;
	}

	/**
	 * The final event is stored too, and notify wakes the thread waiting in walkUsingSnmpVersion
	 * at once rather than after its 100 ms wait.
	 */
	public synchronized void finished(TreeEvent event) {
		collectedEvents.add(event);
		finished=true;
		this.notify();
	}

	public List<TreeEvent> getCollectedEvents() {
		return collectedEvents;
	}
        /**
         * Returns true if this request is finished or if collecting events exceeded the request timeout specified.
         * @return true if this request is finished or if collecting events exceeded the walk timeout (walkTimeoutSec)
         */
		public boolean isFinished() {
			// A timeout of 0 disables the clock; otherwise elapsed time since the listener was
			// created is compared, for example 600 s becomes 600000 ms.
			if(timeoutMili != 0 && ((System.currentTimeMillis() - started) > timeoutMili)) {
				int eventCount = collectedEvents  == null ? 0 : collectedEvents.size(); 
        logger.debugex("SNMP walk timeout expired. Operation aborted. collected event count: " + eventCount);
				return true;
			}
			return finished;
		}
    } // END InternalTreeListener

    /**
     * A null type gets a plain PDU as well; any other type gets a ScopedPDU with the SNMPv3 user
     * set up.
     */
    private PDU createPDU(Credential cred) {
        // Create PDU for SNMP version 1 or 2 with oder without user name
        if (cred.getType()==null || cred.getType().equals(CredentialType.SNMP_COMMUNITY))
            return new PDU();

        // Create ScopedPDU for SNMP version 3
        return createSnmpV3PDU(cred);
    }

	/**
	 * Extends a short password to be 8 characters or longer.
	 * 
	 * @param password the password to extend
	 * @return the extended password
	 */
	private String extendShortPassword(String password) {
		// Doubles the password until it reaches 8 characters, for example "abc" becomes "abcabc"
		// and then "abcabcabcabc", 12 characters; null is returned unchanged.
		if (password != null) {
			while (password.length() < 8) {
				logger.debug("Short password is extended.");
				password = password + password;
			}
		}
		return password;
    } // END extendShortPassword

    /**
     * Used by TableUtils and TreeUtils, which call createPDU for every request they send, so each
     * SNMPv3 request repeats the USM setup in createSnmpV3PDU.
     */
    public class NeebulaPduFactory extends DefaultPDUFactory {
        private Credential cred;
        public NeebulaPduFactory(StandardCredential cred) {
            this.cred = cred;
        }

        /**
         * Community credentials get SNMP4J's default PDU for the target; every other type goes
         * through the SNMPv3 path.
         */
        public PDU createPDU(Target target) {
            if (cred.getType().equals(CredentialType.SNMP_COMMUNITY)) {
                return super.createPDU(target);
            } else {
                return createSnmpV3PDU(cred);
            }
        }
    } // END NeebulaPduFactory

    /**
     * Registers the SNMPv3 model if needed, derives auth and privacy settings from the credential,
     * finds the host's engine ID and adds the user to the USM, returning an empty ScopedPDU.
     */
    private PDU createSnmpV3PDU(Credential cred) {
        ScopedPDU pdu = new ScopedPDU();
        // The local engine ID is derived from the thread ID and the current time, so each call
        // makes a different ID.
        OctetString localEngineId = new OctetString(MPv3.createLocalEngineID(new OctetString(Thread.currentThread().getId() + "" + System.currentTimeMillis())));
        // The engine boots count of 0 is passed to the new USM.
        USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
        // Register the SNMPv3 message processing model if it is not registered yet
        if (fSnmpV3MessageProcessingModel == null || snmp.getMessageProcessingModel(MessageProcessingModel.MPv3) == null) {
            // The model is registered when this instance has none or when the session has no MPv3
            // model, for example after clearMessagingProcessingModel removed it.
            fSnmpV3MessageProcessingModel = new MPv3(usm);
            messageDispatcher.addMessageProcessingModel(fSnmpV3MessageProcessingModel);
        }

        OID authProtocol = null;
        OctetString authPassword = null;
        OID privacyProtocol = null;
        OctetString privacyPassword = null;

        StandardCredential v3Cred = (StandardCredential) cred;
        SnmpV3Security v3sec = new SnmpV3Security(v3Cred.getUsername(),
                v3Cred.getAuthProtocol(), v3Cred.getAuthKey(),
                v3Cred.getPrivProtocol(), v3Cred.getPrivKey());

        // Any protocol value other than SHA, including null, maps to MD5.
        if (v3sec.authNoPriv() || v3sec.authPriv()) {
            if (v3Cred.getAuthProtocol().equals(SnmpV3SecurityProtocol.AuthProtocol.SHA))
                authProtocol = AuthSHA.ID;
            else
                authProtocol = AuthMD5.ID;

            String authPasswordStr = v3Cred.getAuthKey() == null ? null : v3Cred.getAuthKey();
            authPasswordStr = extendShortPassword(authPasswordStr);
            authPassword = authPasswordStr == null ? null : new OctetString(
                    authPasswordStr);
        }
        // Privacy protocols are matched one by one; a value matching none leaves privacyProtocol
        // null, and then no privacy key is made below.
        if (v3sec.authPriv()) {
            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.DES))
                privacyProtocol = PrivDES.ID;

            // 3DES, AES-192 and AES-256, plain or extended, require strong crypto in the JVM; DES
            // and AES-128 are not checked.
            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.TRIPLE_DES)) {
                checkJCEInstalled();
                privacyProtocol = Priv3DES.ID;
            }

            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.AES_128))
                privacyProtocol = PrivAES128.ID;

            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.AES_192)) {
                checkJCEInstalled();
                privacyProtocol = PrivAES192.ID;
            }

            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXTENDED)) {
                checkJCEInstalled();
                privacyProtocol = PrivAES192With3DESKeyExtension.ID;
            }

            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.AES_256)) {
                checkJCEInstalled();
                privacyProtocol = PrivAES256.ID;
            }

            if (v3Cred.getPrivProtocol().equals(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXTENDED)) {
                checkJCEInstalled();
                privacyProtocol = PrivAES256With3DESKeyExtension.ID;
            }

            // The privacy password is padded to 8 characters the same way as the auth password.
            String privacyPasswordStr = v3Cred.getPrivKey() == null ? null : v3Cred.getPrivKey();
            privacyPasswordStr = extendShortPassword(privacyPasswordStr);
            privacyPassword = privacyPasswordStr == null ? null : new OctetString(
                    privacyPasswordStr);
        }


        SecurityProtocols secProtocols = SecurityProtocols.getInstance();

        // Reads the engine ID SNMP4J already learned for this address, so discovery runs only for
        // a host not seen before.
        OctetString engineIDOctetStr = ((MPv3) snmp.getMessageProcessingModel(MessageProcessingModel.MPv3)).getEngineID(snmpTarget.getAddress());
        byte[] engineID = null;
        logger.debug("EngineID previously fetched by SNMP4J: " + engineIDOctetStr);

	// Discovery uses the target's own timeout; when discoverEngine is false and no cached ID
	// exists, engineID stays null.
	if (engineIDOctetStr == null && discoverEngine) {
	    logger.debug("Discover SNMPv3 engine ID", true);
	    engineID = snmp.discoverAuthoritativeEngineID(snmpTarget.getAddress(), snmpTarget.getTimeout());
	    logger.debug("Engine ID discovered: " + bytesToString(engineID));
	} else {
	    if (engineIDOctetStr != null) {
	        engineID = engineIDOctetStr.toByteArray();
	    }
		}

        // With no engine ID the user is added unlocalized, and SNMP4J localizes the keys once the
        // engine ID is learned.
        if (engineID == null) {
            // Unless rediscovery is on, a failed discovery turns discovery off for the rest of
            // this instance's life.
            if (!fRediscoverEngine) {
                discoverEngine = false;
            }
            logger.debug("engine ID is null. Adding Usm user " + cred.getUsername());
            //for authoritative engine - will be discovered automatically, requiring config with no engine ID.
            UsmUser user = new UsmUser(new OctetString(getCredUserName(cred)),
                    authProtocol, authPassword, privacyProtocol, privacyPassword);

            usm.addUser(user);
        } else {
            // With a known engine ID, keys are localized here so the user is bound to that engine.
            logger.debug("Adding local user " + cred.getUsername() + " for engine ID " + bytesToString(engineID), true);
            // Auth key derivation uses only the auth protocol, password and engine ID.
            byte[] authKey = authProtocol != null ? secProtocols.passwordToKey(authProtocol, authPassword, engineID) : null;
            // The privacy key is derived with the auth protocol as well, since its length and
            // hashing depend on both.
            byte[] privKey = privacyProtocol != null ? secProtocols.passwordToKey(privacyProtocol, authProtocol, privacyPassword, engineID) : null;
            usm.addLocalizedUser(engineID, new OctetString(getCredUserName(cred)), authProtocol, authKey, privacyProtocol, privKey);
        }

        // The user count is logged only for diagnostics.
        if (usm.getUserTable() != null && usm.getUserTable().getUserEntries() != null)
            logger.debug("After addUser user count is " + usm.getUserTable().getUserEntries().size() , true);
        else
            logger.debug("After addUser user count is 0" , true);

        return pdu;
    } // End createSnmpV3PDU

    /**
     * A null user name becomes "" so OctetString construction always gets a string.
     */
    private String getCredUserName(Credential cred) {
        if (cred.getUsername() == null)
            return "";
        return cred.getUsername();
    } // END getCredUserName

    /**
     * Formats each byte as two hex digits followed by a space, for example bytes 0x0a and 0xff
     * give "0a ff ".
     */
    private String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * A maximum AES key length of 128 bits or less, or no AES at all, raises JCE_NOT_INSTALLED
     * before any key is made.
     */
    private void checkJCEInstalled() {
        try {
	        if (Cipher.getMaxAllowedKeyLength("AES") <= 128)
	            throw new ConfigurationException(ExceptionCode.JCE_NOT_INSTALLED);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e);
            throw new ConfigurationException(ExceptionCode.JCE_NOT_INSTALLED);
        }
    }
    /**
     * Overrides the mid.sa.snmp.discover_engine setting and any automatic switch-off done in
     * createSnmpV3PDU.
     */
    public void setDiscoverEngine(boolean discoverEngine) {
		this.discoverEngine = discoverEngine;
	}
    public boolean getDiscoverEngine() {
		return discoverEngine;
	}

    // Marks SNMPv2c as not supported
    public void disableSnmpV2() {
        // Same effect as a successful v1 fallback: community requests skip v2c until
        // enableSnmpV2() is called.
        v2cNotSupported = true;
    }

    // Resets SNMPv2c support
    public void enableSnmpV2() {
        v2cNotSupported = false;
    }

    public void closeSession() {
        // Intentionally empty; terminate() closes the session
    }

    /**
     * Always reports false, whatever the cache settings are.
     */
    @Override
    public boolean isCacheActive() {
        return false;
    }

    public int getSendLogOnTableRows() {
        return fSendLogOnTableRows;
    }

    public void setSendLogOnTableRows(int fSendLogOnTableRows) {
        this.fSendLogOnTableRows = fSendLogOnTableRows;
    }

	public boolean isRediscoverEngine() {
		return fRediscoverEngine;
	}

	public void setRediscoverEngine(boolean fRediscoverEngine) {
		this.fRediscoverEngine = fRediscoverEngine;
	}

	/**
	 * Removes only the model this instance registered; the field keeps its reference, and the
	 * check in createSnmpV3PDU sees the session's missing MPv3 model and registers a new one.
	 */
	public void clearMessagingProcessingModel() {
		if (fSnmpV3MessageProcessingModel != null) {
			messageDispatcher.removeMessageProcessingModel(fSnmpV3MessageProcessingModel);
		}
	}

} //End SNMPProviderImpl
