/*
 * Builds SNMP sessions for a pooled key and a community or SNMPv3 credential, and proves each one
 * with a sysDescr request before handing it out. A single Snmp object is created once in the
 * static block, with one listening UDP transport and v1, v2c and v3 message models. Every session
 * the factory returns shares that object. getConnection routes on the credential type: community
 * credentials are tried as v2c and then v1, while v3 credentials are first added as users to the
 * shared USM and may be retried with an extended AES cipher. A listener registered at class load
 * empties that USM user table whenever credentials are reloaded.
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.ReloadCredentialsEvent;
import com.quavonia.mid.services.Events;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.Closeable;
import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Creates Snmp4jSession connections for SNMP community string and SNMPv3
 * credentials, sharing a single Snmp instance.
 */
public class Snmp4jSessionFactory extends AKeyedConnectionFactory<SnmpSessionPoolKey, ConnectionWrapper<Snmp4jSession>> {
	
	private static final Logger fLogger = LoggerFactory.getLogger(Snmp4jSessionFactory.class);
	
	/**
	 * Assigned once in the static block and shared by all factory instances and all sessions they
	 * create, so every session sends through the same transport and looks up users in the same
	 * USM.
	 */
	private static Snmp fSnmp;
	
	static {
		TransportMapping<UdpAddress> transport;
		try {
			// Built with no address, so it binds to a local UDP port chosen by the system; replies
			// to every probe and session request arrive on that one port.
			transport = new DefaultUdpTransportMapping();
			// we need to instruct the transport to listen to port
			transport.listen();
		} catch (IOException e) {
			// An exception here escapes the static initializer, so the class fails to load and no
			// factory can be created in this JVM.
			throw new RuntimeException("Unable to create DefaultUdpTransportMapping, caused by: " + e.getMessage(), e);
		}
		
		// Add SNMPv3 Auth & Privacy Protocols
		SecurityProtocols secProtocols = SecurityProtocols.getInstance();
		// SecurityProtocols is a process-wide singleton, and the USM below is built from the same
		// instance, so the privacy protocols added here are the ones SNMPv3 users can be matched
		// against.
		secProtocols.addDefaultProtocols();
		secProtocols.addPrivacyProtocol(new Priv3DES());
		secProtocols.addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
		secProtocols.addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
		
		MessageDispatcher dispatcher = new MessageDispatcherImpl();
		// The USM gets a freshly generated local engine ID and an engine-boots count of 0.
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		// All three models sit on one dispatcher, so the single Snmp object can carry v1, v2c and
		// v3 PDUs, and each target's version decides which model is used.
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv1());
		
		// Create Snmp object for sending PDUs
		fSnmp = new Snmp(dispatcher, transport);
		
		// Registered once per class load rather than per factory instance, so one credential
		// reload clears the users for every session that shares fSnmp.
		Events.registerListener(new CredentialReloadEventListener());
	}
	
	/**
	 * The credential kinds this factory accepts. getConnection treats any credential that is not
	 * SNMPV3 as a community string.
	 */
	private static final CredentialType[] CRED_TYPES = { CredentialType.SNMP_COMMUNITY, CredentialType.SNMPV3 };
	
	public Snmp4jSessionFactory(ICredentialsProvider credentialsProvider) {
		super(credentialsProvider);
	}
	
	@Override
	protected Closeable getUnauthorizedConnection(SnmpSessionPoolKey key) throws AutomationIOException,
			AutomationAuthenticationException, CommandException, UnknownException {
		// No connection is opened before authentication, and getConnection ignores the value it is
		// passed here.
		return null;
		
	}
	
	protected CredentialType[] getCredentialTypes() {
		return CRED_TYPES;
	}
	
	@Override
	protected ConnectionWrapper<Snmp4jSession> getConnection(Closeable unauthorizedConnection, SnmpSessionPoolKey key,
			Credential credential) throws AutomationIOException, AutomationAuthenticationException, CommandException,
			UnknownException {
		
		// SNMPV3 credentials go through USM user registration. Every other type is handled as a
		// community string.
		if (credential.getType().equals(CredentialType.SNMPV3)) {
			return getSnmpV3Session(key, credential);
		} else {
			return getSnmpCommunityStringSession(key, credential);
		}
		
	}
	
	private ConnectionWrapper<Snmp4jSession> getSnmpCommunityStringSession(SnmpSessionPoolKey key,
			Credential credential) throws AuthenticationFailedException, AutomationIOException {
		String ciscoIndex = key.getCiscoCommunityStringIndex();
		String password = credential.getPassword();
		// The index is appended after an "@": password public with index 10 gives public@10, and
		// an empty index leaves public unchanged. The key's index must not be null, because
		// length() is called on it.
		String community = ciscoIndex.length() == 0 ? password : password + "@" + ciscoIndex;
		
		int port = key.getPort();
		// Address text has the form udp:host/port, for example udp:<target>/161 for port 161,
		// which GenericAddress parses into a UDP address.
		String addressString = String.format("udp:%s/%s", key.getTarget(), port);
		Address targetAddress = GenericAddress.parse(addressString);
		
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community));
		target.setAddress(targetAddress);
		// The key's timeout and retry count apply both to the probe below and to every later
		// request made through the returned session.
		target.setTimeout(key.getTimeout());
		target.setRetries(key.getRetries());
		
		fLogger.debug("Timeout: %d, Retries: %d", key.getTimeout(), key.getRetries());
		
		// Test for SNMPv2c or SNMPv1
		if (testCommunityTarget(target, SnmpConstants.version2c)
				|| testCommunityTarget(target, SnmpConstants.version1)) {
			return new ConnectionWrapper<Snmp4jSession>(new Snmp4jSession(fSnmp, target));
		} else {
			// Neither version answered with data. This covers a wrong community string as well as
			// an unreachable host, since both show up as a timeout.
			throw new AuthenticationFailedException("Failed to authenticate");
		}
		
	}
	
	private ConnectionWrapper<Snmp4jSession> getSnmpV3Session(SnmpSessionPoolKey key, Credential credential)
			throws AutomationIOException, AuthenticationFailedException {
		UsmUser user;
		// The auth and privacy fields are only available on StandardCredential. Any other class is
		// raised as a RuntimeException rather than as an authentication failure.
		if (!(credential instanceof StandardCredential)) {
			throw new RuntimeException("Wrong credential type, expected: StandardCredential, got: "
					+ credential.getClass().getSimpleName());
		}
		
		StandardCredential sCredential = (StandardCredential) credential;
		SnmpV3Security v3sec = new SnmpV3Security(sCredential.getUsername(), sCredential.getAuthProtocol(),
				sCredential.getAuthKey(), sCredential.getPrivProtocol(), sCredential.getPrivKey());
		// The user is added to the shared USM before testing, because the v3 probe below can only
		// be secured once the USM holds that user.
		user = Snmp4jClientImpl.getUserForAuth(v3sec);
		
		// let the securing namesake figure out which user to use
		fSnmp.getUSM().addUser(user);
		
		int port = key.getPort();
		String addressString = String.format("udp:%s/%s", key.getTarget(), port);
		Address targetAddress = GenericAddress.parse(addressString);
		
		int securityLevel;
		// Only the protocols decide the level. A privacy protocol set without an authentication
		// protocol matches none of the three branches and is rejected.
		if (v3sec.noAuthNoPriv()) {
			securityLevel = SecurityLevel.NOAUTH_NOPRIV;
		} else if (v3sec.authNoPriv()) {
			securityLevel = SecurityLevel.AUTH_NOPRIV;
		} else if (v3sec.authPriv()) {
			securityLevel = SecurityLevel.AUTH_PRIV;
		} else {
			throw new RuntimeException("Invalid security level in SNMPv3 parameters" + v3sec.toString());
		}
		
		// Test connection by sending a SNMP PDU get request to sysDescr OID
		UserTarget target = new UserTarget();
		target.setAddress(targetAddress);
		target.setVersion(SnmpConstants.version3);
		target.setTimeout(key.getTimeout());
		target.setRetries(key.getRetries());
		target.setSecurityLevel(securityLevel);
		// The USM resolves keys by security name, so this name has to match the user added above
		// for the probe and later requests to be secured.
		target.setSecurityName(new OctetString(v3sec.getSecurityName()));
		
		// Test SNMPv3 connection
		if (!testV3Target(target, key.getCiscoVlanContext())) {
			
			// A retry happens only at auth-priv level with AES_192 or AES_256. Any other protocol
			// or level fails at once after the first test.
			if (v3sec.authPriv()) {
				// Retry with alternate AES cipher length
				switch (v3sec.getPrivProtocol()) {
					case AES_192:
						// Retry SNMPv3 using extended aes192
						debug("SNMPv3 connection test failed, trying extended aes192 cipher for SNMPv3 user "
								+ v3sec.toString());
						// v3sec is changed in place, so the rebuilt user and later debug text both
						// carry the _EXT protocol. The target is unchanged, and its security name
						// now resolves to the re-added user.
						v3sec.setPrivProtocol(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXT);
						user = Snmp4jClientImpl.getUserForAuth(v3sec);
						// let the securing namesake figure out which user to use
						fSnmp.getUSM().addUser(user);
						break;
					case AES_256:
						// Retry SNMPv3 using extended aes256
						debug("SNMPv3 connection test failed, trying extended aes256 cipher for SNMPv3 user "
								+ v3sec.toString());
						v3sec.setPrivProtocol(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXT);
						user = Snmp4jClientImpl.getUserForAuth(v3sec);
						// let the securing namesake figure out which user to use
						fSnmp.getUSM().addUser(user);
						break;
					default:
						throw new AuthenticationFailedException("Failed to authenticate with SNMPv3 user: "
								+ credential.getUsername());
				}
				
				// A second failure is final. No further cipher variants are tried.
				if (!testV3Target(target, key.getCiscoVlanContext())) {
					throw new AuthenticationFailedException("Failed to authenticate with SNMPv3 user: "
							+ credential.getUsername());
				}
				
			} else {
				throw new AuthenticationFailedException("Failed to authenticate with SNMPv3 user: "
						+ credential.getUsername());
			}
		}
		
		// Success -- connection is now open
		
		return new ConnectionWrapper<Snmp4jSession>(new Snmp4jSession(fSnmp, target));
	}
	
	/**
	 * Changes the version of the target it is given, and leaves that change in place for the
	 * caller. It sends a GETNEXT on sysDescr and counts any reply with at least one binding as
	 * success. A timeout leaves the response null and returns false.
	 */
	private boolean testCommunityTarget(CommunityTarget target, int snmp4jVersion) throws AutomationIOException {
		target.setVersion(snmp4jVersion);
		
		// Test for SNMP connectivity by sending a GETNEXT request on System Description
		PDU pdu = new PDU();
		pdu.setType(PDU.GETNEXT);
		pdu.add(new VariableBinding(SnmpConstants.sysDescr));
		
		try {
			ResponseEvent response = fSnmp.send(pdu, target);
			PDU responsePDU = response.getResponse();
			
			if (responsePDU != null && responsePDU.getVariableBindings().size() != 0) {
				return true;
			}
		} catch (IOException e) {
			// A transport failure is raised as an IO error rather than returned as false, so it is
			// not reported as an authentication failure.
			throw new AutomationIOException(e);
		}
		
		// If we made it here, we failed
		return false;
	}
	
	/**
	 * Sends a scoped GET for sysDescr. It succeeds only if the reply has no error status and
	 * contains a binding under the sysDescr OID, so a reply carrying only an error or report
	 * binding counts as failure.
	 */
	private boolean testV3Target(UserTarget target, String contextName) throws AutomationIOException {
		
		// Test for SNMP connectivity by sending a System Description GET Request
		ScopedPDU pdu = new ScopedPDU();
		pdu.setType(PDU.GET);
		pdu.add(new VariableBinding(SnmpConstants.sysDescr));
		// An empty context name leaves the PDU in the default context.
		if (!"".equals(contextName)) {
			pdu.setContextName(new OctetString(contextName));
		}
		
		try {
			ResponseEvent response = fSnmp.send(pdu, target);
			PDU responsePDU = response.getResponse();
			
			if (responsePDU != null && responsePDU.getErrorStatus() == SnmpConstants.SNMP_ERROR_SUCCESS) {
				for (Object o : responsePDU.getVariableBindings()) {
					VariableBinding var = (VariableBinding) o;
					
					if (var.getOid().startsWith(SnmpConstants.sysDescr)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			throw new AutomationIOException(e);
		}
		
		// If we made it here, we failed
		return false;
	}
	
	/**
	 * Runs on MID server events and acts only on ReloadCredentialsEvent. It is synchronized on the
	 * single listener instance, so concurrent reload events clear the table one at a time.
	 */
	private static class CredentialReloadEventListener implements IMIDServerEventListener {
		
		@Override
		public synchronized void onMIDServerEvent(AMIDServerEvent event) {
			if (event instanceof ReloadCredentialsEvent) {
				fLogger.debug("Clearing SNMP4j USM user table on ReloadCredentialsEvent");
				USM usm = fSnmp.getUSM();
				// Every user added by earlier getSnmpV3Session calls is dropped. SNMPv3 sessions
				// already handed out need a new getSnmpV3Session call for their user to be added
				// again.
				usm.removeAllUsers();
			}
		}
	}
	
}
