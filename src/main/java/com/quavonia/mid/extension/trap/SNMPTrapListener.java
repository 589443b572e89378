/*
 * Listens on a UDP port for SNMP v1 and v2c traps, and for v3 traps when the listener version is
 * "v3", and turns each trap into an Event that it sends through the MID event sender. start reads
 * the extension parameters and loads the trap-MIB properties, then addTrapListener builds the
 * thread pool, dispatcher, transport and Snmp session, registers v3 users from the configured
 * credentials, starts listening and attaches the trap responder. Each trap runs on a pool thread
 * through the minimum-security-level check, createTrapEvent (addresses, enterprise or trap OID,
 * renamed variable bindings, sorted text) and sendEvent, and then gets a response if it is a
 * confirmed PDU. The pool threads share the static date format, which is guarded by a lock, and
 * two AtomicLong timestamps that limit how often warnings are logged. stop closes the transport
 * and the session.
 */
package com.quavonia.mid.extension.trap;

import com.glide.collections.StringMap;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.event.IEventSender;
import com.quavonia.mid.probe.event.SNEventSenderProvider;
import com.quavonia.mid.probe.snmp.api.SnmpV3Security;
import com.quavonia.mid.stats.MidStepRecorder;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.eventmgmt.Event;
import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.sw.log.DiscoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SNMPTrapListener {

  private static DiscoLog fLogger = DiscoLog.getLogger(SNMPTrapListener.class);
  private static final String TRAP_MIB_OID = "trapMibOids.properties";
  /**
   * Matches "TRIM_" followed by one digit from 1 to 9 in a trap-MIB property value;
   * fixVariableName cuts that many trailing dotted parts from a matching OID.
   */
  private static final Pattern fTrimPattern = Pattern.compile("TRIM_([1-9])");
  /**
   * Shared by every pool thread, so createTrapEvent only uses it inside a block synchronized on
   * this object and sets the GMT zone there each time.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Stays null until addTrapListener runs, which is why stop checks it.
   */
  private Snmp fSnmp = null;
  private SNMPExtParameters fSNMPExtParameters;
  private String fConnectorName;
  /**
   * Compared with each trap's security level, but only when the listener version is "v3".
   */
  private int fListenerMinimumSecurityLevel;

  private String fListenerVersion;
  private IEventSender fEventSender;
  /**
   * Keys are OID prefixes and values may hold a TRIM_n marker; start loads it before the listener
   * exists, so fixVariableName never sees it empty once traps arrive.
   */
  private Properties fTrapMibOids = new Properties();
  private TransportMapping<?> fTransport;
  private ThreadPool fThreadPool;

  /**
   * Time of the last logged authentication warning; starting at 0 makes the first warning always
   * log.
   */
  private AtomicLong authenticationMessageTime = new AtomicLong(0);
  private AtomicLong minimumLevelMessageTime = new AtomicLong(0);

  /**
   * Registered on the inner message dispatcher so failed v3 authentications reach the log, limited
   * by printAuthMessage and tagged with the connector name given at construction.
   */
  private class FailureListener implements AuthenticationFailureListener {

    private String connectorName;

    public FailureListener(String connectorName) {
      this.connectorName = connectorName;
    }

    /**
     * Because the error-code test comes first, the throttle timestamp only advances for failures
     * that are actually logged.
     */
    public void authenticationFailure(AuthenticationFailureEvent event) {
      // ignore USM error codes 1410 and 1411
      if (event.getError() != 1410 && event.getError() != 1411
          && printAuthMessage()) {
        fLogger.warn("SNMPTrapListener: (" + connectorName + "): Authentication failure. Message sent from: " + event.getAddress()
            + ". SNMP USM error code:" + event.getError());
      }
    }
  }

  /**
   * Builds the listener in the order the library needs: pool and dispatchers, a transport bound to
   * the port, the Snmp session with v1 and v2c models, the v3 model and users when needed, listen,
   * then the responder. A port that can't be bound makes this throw, so start fails.
   */
  private void addTrapListener(int snmpTrapPort) throws IOException, Exception {

    // Create thread pool, limited to 1-15 threads (default 10)
    int numberOfThreads = fSNMPExtParameters.getIntParameter("number_of_threads", 10);
    // An out-of-range value falls back to 10: for example 0 or 20 become 10, while 15 is kept.
    if ( numberOfThreads <= 0 || numberOfThreads > 15) {
      numberOfThreads = 10;
    }

    ThreadPool threadPool = ThreadPool.create("Trap", numberOfThreads);
    fThreadPool = threadPool;
    MessageDispatcherImpl msgDispatcher = new MessageDispatcherImpl();
    msgDispatcher.addAuthenticationFailureListener(new FailureListener(fConnectorName));
    MultiThreadedMessageDispatcher dispatcher = new MultiThreadedMessageDispatcher(threadPool, msgDispatcher);

    String addrStr = "udp:0.0.0.0/" + snmpTrapPort;
    UdpAddress address;

    try {
      // The parsed address must be a UDP address; any other kind is reported as a RuntimeException
      // that carries the address string.
      address = (UdpAddress) GenericAddress.parse(addrStr);
    } catch (ClassCastException ex) {
      throw new RuntimeException("Failed to convert address [" + addrStr + "] to a SNMP UDP address: " + ex.getMessage(), ex);
    }

    try {
      // Both failure kinds are logged with the connector name and then rethrown unchanged to the
      // caller of start.
      fTransport = new DefaultUdpTransportMapping(address);
    } catch (IOException ex) {
      fLogger.error("SNMPTrapListener: (" + fConnectorName + "): IOException starting the SNMP listener: " + ex.getMessage(), ex);
      throw ex;
    } catch (Exception ex) {
      fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Failed to start the SNMP listener: " + ex.getMessage(), ex);
      throw ex;
    }

    fSnmp = new Snmp(dispatcher, fTransport);
    fSnmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
    fSnmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());

    if (fListenerVersion.equals("v3")) {
      // Creates the USM with a new local engine ID and an engine boot count of 0; addUSM reads it
      // back through fSnmp.getUSM(), so it must run after the MPv3 model is added.
      USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
      fSnmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
      addUSM();
    }
    //if there are no v3 credentials - we can start listener without it - we got v2 traps, but will ignore v3.
    fSnmp.listen();

    final CommandResponder trapResponder = new CommandResponder() {
      // Runs on a pool thread for each received PDU; even the early return for a low security
      // level passes through finally, so statistics are logged and confirmed PDUs are answered.
      public void processPdu(CommandResponderEvent trapEvent) {

        try {
          MidStepRecorder.get().setTopic("SNMPListener process traps");
          StopWatch watch = new StopWatch();
          watch.start();
          int trapSecurityLevel = trapEvent.getSecurityLevel();
          // Always true for a listener that isn't "v3".
          boolean cont = isMinimumSecurityLevel(trapSecurityLevel, fListenerVersion, fListenerMinimumSecurityLevel, trapEvent);
          if (!cont) {
            return;
          }

          MidStepRecorder.get().startStep("SNMPListener createTrapEvent");
          Event instanceEvent = createTrapEvent(trapEvent);
          sendEvent(instanceEvent);

          // Counts one processed trap together with the time taken to check, build and send it.
          SNMPExtParameters.performanceStats.writePerformanceStatistics(1, watch.getTime());
        } catch (Exception e) {
          // One malformed trap, such as a v2 trap with fewer than two bindings, is only logged
          // here and the listener keeps running.
          fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Failed to create trap event from trap: " + trapEvent, e);
        } finally {
          SNMPExtParameters.performanceCollector.logStatistics();

          // acknowledge confirmed PDUs (e.g. informs) with a response
          PDU pdu = trapEvent.getPDU();
          if (pdu.isConfirmedPdu()) {
            pdu.setType(PDU.RESPONSE);
            StateReference ref = trapEvent.getStateReference();
            StatusInformation statusInformation = new StatusInformation();

            try {
              // Reuses the request's processing model, security settings and state reference so
              // the response matches the inform it answers.
              trapEvent.getMessageDispatcher().returnResponsePdu(trapEvent.getMessageProcessingModel(),
                  trapEvent.getSecurityModel(), trapEvent.getSecurityName(), trapEvent.getSecurityLevel(), pdu,
                  trapEvent.getMaxSizeResponsePDU(), ref, statusInformation);
            } catch (Exception e) {
              fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Failed to send response for trap: " + trapEvent, e);
            }
          }
        }

      }

    };

    fSnmp.addCommandResponder(trapResponder);
  }


  /**
   * Rejects a trap only when the listener is "v3" and its minimum level is greater than the trap's
   * level; for example, minimum 3 and trap level 1 returns false and the trap is dropped, while
   * equal levels pass.
   */
  protected boolean isMinimumSecurityLevel(int trapSecurityLevel, String listenerVersion, int listenerMinimumSecurityLevel,
      CommandResponderEvent trapEvent) {
    if (listenerVersion.equals("v3") && listenerMinimumSecurityLevel > trapSecurityLevel) {
      if (printMinimumLevelMessage()) {
        fLogger.warn("SNMPTrapListener: (" + fConnectorName + "): Listener minimum security level: " + listenerMinimumSecurityLevel
            + " is higher then the trap security level: " + trapSecurityLevel + " aborting trap: " + trapEvent);
      }
      return false;
    }
    return true;
  }


  /**
   * Looks the credential up through the provider from CredentialsProviderFactory; it is protected,
   * so a subclass can supply credentials another way.
   */
  protected Credential getCredentialsById(String credentialId) {
    ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
    return provider.getCredentialByID(credentialId);
  }

  /**
   * Turns each configured credential id into a USM user. A credential with no username, or one
   * needing a stronger-key cipher policy that isn't present, is skipped. A null id set only logs a
   * warning, and the listener still starts without v3 users.
   */
  private void addUSM() {
    Set<String> credentialsSet = fSNMPExtParameters.getCredentialIds();
    if (null != credentialsSet) {
      for (String credentialId : credentialsSet) {
        // Assumes every configured credential is a StandardCredential.
        StandardCredential snmpv3Cred = (StandardCredential) getCredentialsById(credentialId);
        if (StringUtil.nil(snmpv3Cred.getUsername())) {
          fLogger.warn("SNMPTrapListener: (" + fConnectorName + "): Security name does not defined for credentials: "
              + snmpv3Cred.getName() + ",skeeping this record");
          continue;
        }

        SnmpV3Security v3Cred = new SnmpV3Security(snmpv3Cred.getUsername(), snmpv3Cred.getAuthProtocol(), snmpv3Cred.getAuthKey(),
            snmpv3Cred.getPrivProtocol(), snmpv3Cred.getPrivKey());
        String securityName = snmpv3Cred.getUsername();
        OID authenticationProtocol = getAuthProtocol(v3Cred);
        String authenticationPassphrase = snmpv3Cred.getAuthKey();
        // Stays null when the credential has no privacy protocol, so the user is added without
        // privacy.
        OID privacyProtocol = null;

        if (v3Cred.getPrivProtocol() != null) { // if priv protocol is null there
          // is noAuthNoPriv
          boolean cont = true;
          privacyProtocol = getAuthPriv(v3Cred);

          // protocols other than DES, AES128 and 3DES need JCE
          if (privacyProtocol != null && privacyProtocol != PrivDES.ID && privacyProtocol != PrivAES128.ID
              && privacyProtocol != Priv3DES.ID) {
            // A false result skips only this credential; the others are still registered.
            cont = checkJCEInstalled();
          }
          if (!cont) {
            continue;
          }
        }

        String privacyPassphrase = snmpv3Cred.getPrivKey();
        // A null key stays a null OctetString, so the user gets no passphrase for that protocol.
        OctetString authPassphraseOctetString = null;
        if (authenticationPassphrase != null) {
          authPassphraseOctetString = new OctetString(authenticationPassphrase);
        }
        OctetString privacyPassphraseOctetString = null;
        if (privacyPassphrase != null) {
          privacyPassphraseOctetString = new OctetString(privacyPassphrase);
        }
        fSnmp.getUSM().addUser(
            new UsmUser(new OctetString(securityName), authenticationProtocol, authPassphraseOctetString, privacyProtocol,
                privacyPassphraseOctetString));
      }
    } else {
      fLogger.warn(
          "SNMPTrapListener: (" + fConnectorName + "): No snmpv3 credentials found for snmp connector: " + fConnectorName);
    }
  }

  /**
   * Returns null unless the credential uses authentication, which UsmUser takes as no
   * authentication.
   */
  private OID getAuthProtocol(SnmpV3Security v3Cred) {
    OID authProtocol = null;
    if (v3Cred.authNoPriv() || v3Cred.authPriv()) {
      if (v3Cred.getAuthProtocol().equals(SnmpV3SecurityProtocol.AuthProtocol.SHA)) {
        authProtocol = AuthSHA.ID;
      } else {
        // default auth protocol is MD5 if auth protocol is not SHA
        authProtocol = AuthMD5.ID;
      }
    }
    return authProtocol;
  }

  /**
   * Maps the credential's privacy protocol through SNMPExtParameters.authPrivMap; it returns null
   * when the credential isn't authPriv or the protocol has no entry.
   */
  private OID getAuthPriv(SnmpV3Security v3Cred) {
    OID privacyProtocol = null;
    if (v3Cred.authPriv()) {
      privacyProtocol = SNMPExtParameters.authPrivMap.get(v3Cred.getPrivProtocol());
    }
    return privacyProtocol;
  }

  /**
   * Uses the largest AES key length the runtime allows as the test: 128 or less, or no AES at all,
   * counts as not installed and logs the warning.
   */
  private boolean checkJCEInstalled() {
    String errMessage = "SNMPTrapListener: (" + fConnectorName + "): Using encryption protocols with key larger than 128 bit, "
        + "requires installation of JCE (Java Cryptography Extension). Please consult technical support.";
    try {
      if (Cipher.getMaxAllowedKeyLength("AES") > 128) {// JCE is
        // installed
        // 128 is default
        return true;
      }
      fLogger.warn(errMessage);
      return false;

    } catch (NoSuchAlgorithmException e) {
      fLogger.warn(errMessage);
      return false;
    }
  }

  /**
   * Returns the value of the first snmpTrapAddress binding, or null when there is none;
   * createTrapEvent uses it for v3 traps in place of the UDP source address.
   */
  private String getAddress(PDU pdu) {

    String peerAddress = null;
    for (VariableBinding varBinding : pdu.getVariableBindings()) {
      OID oid = varBinding.getOid();
      if ((oid.equals(SnmpConstants.snmpTrapAddress))) {
        peerAddress = getOidString(oid.toString(), varBinding);
        break;
      }
    }

    return peerAddress;
  }

  /**
   * Builds the Event from one trap. For a PDUv1, each header field is read in its own try with a
   * fallback; for other PDUs the second binding gives the enterprise value. Then it sets the
   * receive time, EMS and source, the renamed variables, the address and trap fields, and the
   * text.
   */
  private Event createTrapEvent(CommandResponderEvent trapEvent) {

    PDU pdu = trapEvent.getPDU();
    String genericTrap = null;
    String specificTrap = null;
    String timestamp = null;

    Event event = new Event();
    String ems = null;
    String agentAddress = null;
    String peerAddress = trapEvent.getPeerAddress().toString().split("/")[0];


    // For security model 3, a non-empty snmpTrapAddress binding replaces the UDP source as the
    // peer address.
    if (trapEvent.getSecurityModel() == 3) {
      String ipAddress = getAddress(pdu);
      if (StringUtil.notNil(ipAddress)) {
        peerAddress = ipAddress;
      }
    }

    /*
     * extract the enterprise out of the PDU, all SNMPv1 fields are contained in the PDU
     */
    if (pdu instanceof PDUv1) {
      PDUv1 pduv1 = (PDUv1) pdu;
      try {
        ems = pduv1.getEnterprise().toString();
      } catch (Exception ex) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Unable to getEnterprise, will continue with an unknown enterprise: "
            + ex.getMessage(), ex);
        // The fallback name keeps ems non-null, so the OIDNeebula step below still runs.
        ems = "SNMPTrapUnknownEnterprise";
      }

      try {
        // On failure genericTrap stays null, and the generic_trap field is left off later.
        genericTrap = String.valueOf(pduv1.getGenericTrap());
      } catch (Exception ex) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Unable to get the generic trap, "
            + "continuing with an empty generic trap: " + ex.getMessage(), ex);
      }

      try {
        agentAddress = String.valueOf(pduv1.getAgentAddress());
      } catch (Exception ex) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Unable to get the agent address, "
            + "continuing with an empty agent address: " + ex.getMessage(), ex);
        agentAddress = "";
      }

      try {
        specificTrap = String.valueOf(pduv1.getSpecificTrap());
      } catch (Exception ex) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Unable to get the specific trap, "
            + "continuing with an empty specific trap: " + ex.getMessage(), ex);
        specificTrap = "";
      }

      try {
        timestamp = String.valueOf(pduv1.getTimestamp());
      } catch (Exception ex) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Unable to get the timestamp, "
            + "continuing with an empty timestamp: " + ex.getMessage(), ex);
        timestamp = "";
      }

    } else {
      // snmpv2 traps should contain at least 2 variables- 1. sysUpTime 2. SnmpTrapOID
      Vector bindings = pdu.getVariableBindings();
      // The exception goes to processPdu's catch: no event is sent, but an inform is still
      // answered.
      if (bindings.size() < 2) {
        throw new RuntimeException("SNMPTrapListener: (" + fConnectorName + "): SNMPv2 traps may not contain less than 2 variables");
      }
      // SnmpTrapOID used for pdu v2
      VariableBinding binding = pdu.get(1);
      ems = binding.getVariable().toString();
    }

    // SimpleDateFormat is not thread safe and traps are handled by several threads
    synchronized (dateFormat) {
      // The event time is the moment the listener handles the trap, in GMT, not the timestamp
      // carried in the trap.
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      event.setTimeOfEvent(dateFormat.format(new Date()));
    }

    OIDNeebula oid = new OIDNeebula(ems);
    String emsMib = oid.toEmsString(pdu, trapEvent.getSecurityModel());
    event.setEmsSystem(emsMib);
    event.setSource(emsMib);

    Map<String, String> variables = getVariables(trapEvent, pdu);

    // Add the enterprise as string (not the numeric enterprise OID)
    if (pdu instanceof PDUv1) {
      // Only for v1 traps, and it overwrites any variable whose name is already "enterprise".
      variables.put("enterprise", oid.toNameString());
    }

    event.setAdditionalParameters(new StringMap(variables));
    // agentAddress is empty for non-v1 traps, and for v1 traps only when reading it failed; then
    // the peer becomes the host address. Otherwise both addresses go into their own fields and the
    // host address is not set.
    if (StringUtil.nil(agentAddress)) {
      event.setHostAddress(peerAddress);
    } else {
      // populating new event fields instead of the additional_parameters
      // one for each
      event.setField("peer_address", peerAddress);
      event.setField("agent_address", agentAddress);
    }
    event.setField("int_ev_type", Event.Type.SNMP.name());
    // Trap fields that are null or empty are left off the event.
    if (!StringUtil.nil(genericTrap)) {
      event.setField("generic_trap", genericTrap);
    }
    if (!StringUtil.nil(specificTrap)) {
      event.setField("specific_trap", specificTrap);
    }
    if (!StringUtil.nil(timestamp)) {
      event.setField("timestamp", timestamp);
    }

    // The text is built from the same additional parameters, so it lists every variable.
    event.setText(buildText(event.getAdditionalParameters()));

    return event;
  }

  /**
   * Sorts the keys with a TreeMap and joins the pairs; for example {b=2, a=1} gives "a = 1 , b =
   * 2". A null map gives null and an empty map gives "".
   */
  private static String buildText(Map<String, String> variables) {
    final StringBuilder sb = new StringBuilder();
    if (variables == null) {
      return null;
    }

    final Map<String, String> sortedVariables = new TreeMap<>(variables);

    String prefix = "";
    for (final String key : sortedVariables.keySet()) {
      sb.append(prefix).append(key).append(" = ").append(sortedVariables.get(key));
      prefix = " , "; // once the first loop is over add comma
    }
    return sb.toString();
  }

  /**
   * An OctetString value is decoded from its raw bytes as UTF-8 instead of the library's string
   * form; other types use toString. key is used only in the error log.
   */
  protected String getOidString(String key, VariableBinding varBinding) {
    String valStr = "";
    try {
      Variable var = varBinding.getVariable();
      if (var instanceof OctetString) {
        valStr = new String(((OctetString) var).toByteArray(), "UTF-8");
      } else {
        valStr = String.valueOf(varBinding.getVariable());
      }
    } catch (UnsupportedEncodingException e) {
      valStr = String.valueOf(varBinding.getVariable());
      fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Failed to decode snmp value. key: " + key + " value: "
          + String.valueOf(varBinding.getVariable()));
    }
    return valStr;
  }

  /**
   * Maps each binding to a name and value: the OID is shortened by fixVariableName, empty names
   * are skipped, and the name and value both go through OIDNeebula. An empty value is stored as
   * "". Since this is a HashMap, two bindings with the same name keep the later value.
   */
  protected Map<String, String> getVariables(CommandResponderEvent trapEvent, PDU pdu) {
    Map<String, String> prms = new HashMap<String, String>();

    for (VariableBinding varBinding : pdu.getVariableBindings()) {
      String fixedOid = fixVariableName(varBinding.getOid().toString());
      if (StringUtil.nil(fixedOid)) {
        fLogger.error("SNMPTrapListener: (" + fConnectorName
            + "): Got empty value while key extraction. Ignoring the field. Trap:" + trapEvent);
        continue;
      }
      OIDNeebula keyOid = new OIDNeebula(fixedOid);
      String key = keyOid.toNameString();
      String valStr = getOidString(key, varBinding);

      // convert the value to OID
      String value = "";

      if (!StringUtil.nil(valStr)) {
        OIDNeebula vOid = new OIDNeebula(valStr);
        value = vOid.toFullString();
      }
      prms.put(key, value);
    }
    return prms;
  }

  /**
   * For every property key that is a prefix of the OID and whose value holds TRIM_n, drops n
   * trailing dotted parts. For example, key "1.3.6.1.4.1.9" with "TRIM_2" turns
   * "1.3.6.1.4.1.9.9.1.5" into "1.3.6.1.4.1.9.9". Each later matching key works on the already
   * shortened OID.
   */
  protected String fixVariableName(String oid) {
    for (Object trapOid : fTrapMibOids.keySet()) {

      // check if this is a match
      if (trapOid instanceof String && oid.startsWith((String)trapOid)) {
        if (fTrapMibOids.get(trapOid) instanceof String) {
          String propertyVal = (String) fTrapMibOids.get(trapOid);
          Matcher m = fTrimPattern.matcher(propertyVal);
          if (m.find() && m.groupCount() != 0) {
            String numberOfPartsToTruncateStr = m.group(1);
            // Only one digit is captured, so "TRIM_12" trims a single part.
            int numberOfPartsToTruncate = Integer.parseInt(numberOfPartsToTruncateStr);
            for (int i = 0; i < numberOfPartsToTruncate; i++) {
              int pos = oid.lastIndexOf(".");
              // With no dot left past the first character, the OID is returned as it stands and no
              // further keys are checked.
              if (pos <= 0) {
                return oid;
              }
              oid = oid.substring(0, pos);
            }
          }
        }
      }
    }
    return oid;
  }


  /**
   * A failed send is only logged; the event is dropped with no retry.
   */
  private void sendEvent(Event event) {
	  if(!fEventSender.sendEvent(event)){
		  fLogger.error("SNMPTrapListener: (" + fConnectorName + "): Failure sending the event to the Instance: " + event);
	  }
  }

  /**
   * Must run before any trap can arrive. The connector name comes from "ContextName", and the
   * version defaults to "v3" when missing, which turns on the minimum-level check. A missing
   * trap-MIB resource throws before any port is bound.
   */
  public void start(int port, SNMPExtParameters sNMPExtParameters) throws Exception {
    fEventSender = SNEventSenderProvider.getEventSender();
    fSNMPExtParameters = sNMPExtParameters;
    fConnectorName = fSNMPExtParameters.getParameters().get("ContextName");
    fListenerMinimumSecurityLevel = fSNMPExtParameters.getSecurityLevel();
    fListenerVersion = (String) fSNMPExtParameters.getExtParameters().get("version");
    if (fListenerVersion == null) {
      fLogger.error("Listener version was not defined, setting to v3");
      fListenerVersion = "v3";
    }

    // The name has no leading slash, so the resource is looked up in this class's package.
    InputStream is = this.getClass().getResourceAsStream(TRAP_MIB_OID);
    if (is == null) {
      String errorString = new StringBuilder().append("SNMPTrapListener: (").append(fConnectorName)
          .append("): Cannot start the trap listener, ").append(TRAP_MIB_OID).append(" resource does not exist").toString();
      fLogger.error(errorString);
      throw new InvalidExtensionParameterException(errorString);
    }
    try {
      fTrapMibOids.load(is);
    } finally {
      is.close();
    }

    addTrapListener(port);
  }



  public void stop() throws IOException {
    // The null checks let stop run before start or after a start that failed partway.
    if ( fTransport != null ) {
      fTransport.close();
    }
    if ( fSnmp != null ) {
      fSnmp.close();
    }
    if ( fThreadPool != null ) {
      fThreadPool.stop();
      fThreadPool = null;
    }
  }

  /*
   * Avoid continuously printing authentication failures to avoid possible DOS attack on the worker logs. printAuthMessage
   * allows printing authentication failures to the log only once every 5000 milliseconds.
   */
  private boolean printAuthMessage() {
    // Logs at most one authentication warning every 5000 ms; for example, failures at 0, 3000 and
    // 6000 ms after the last logged one give logs at 0 and 6000 only.
    if ( (System.currentTimeMillis() - authenticationMessageTime.get()) > 5000) {
      authenticationMessageTime.set(System.currentTimeMillis());
      return true;
    }
    return false;
  }

  /*
   * Avoid continuously printing that the listener minimum security level is higher then the trap security level to avoid
   * possible DOS attack on the worker logs.
   * printMinimumLevelMessage allows printing minimum security level messages to the log only once every 5000 milliseconds.
   */
  private boolean printMinimumLevelMessage() {
    // Uses the same 5000 ms window as printAuthMessage but keeps its own timestamp, so the two
    // kinds of warning don't hold each other back.
    if ( (System.currentTimeMillis() - minimumLevelMessageTime.get()) > 5000) {
      minimumLevelMessageTime.set(System.currentTimeMillis());
      return true;
    }
    return false;
  }

  /**
   * Replaces the parameters that addTrapListener and addUSM read; start overwrites them with its
   * own argument.
   */
  public void setfSNMPExtParameters(SNMPExtParameters fSNMPExtParameters) {
    this.fSNMPExtParameters = fSNMPExtParameters;
  }

  /**
   * start overwrites this with the "ContextName" parameter.
   */
  public void setConnectorName(String connectorName) {
    this.fConnectorName = connectorName;
  }

}
