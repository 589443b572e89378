/*
 * Tests one credential against the command's target and returns "success" when the test passes.
 * The test opens a single connection of the kind the credential's type requires and then closes it
 * at once. Any failure reaches the caller as an exception. The credential is either fetched by
 * sys_id from the configured provider or built from the JSON credential data, and may be wrapped
 * as a HighSecurityCredential. It is then placed alone in a CustomCredentialsProvider, so each
 * factory can authenticate only with it. Every connection key is built from fParameters and has
 * makeUnique() called on it before use.
 */
package com.quavonia.mid.pipeline.command;

import com.glide.util.StringUtil;
import com.quavonia.mid.connections.jdbc.JDBCConnectionFactoryKey;
import com.quavonia.mid.connections.jms.JMSConnectionFactory;
import com.quavonia.mid.connections.jms.JMSSession;
import com.quavonia.mid.connections.jms.JMSSessionPool;
import com.quavonia.mid.connections.jms.JMSSessionPoolKey;
import com.quavonia.mid.creds.provider.MIDCredentialsConfigProvider;
import com.quavonia.mid.creds.provider.standard.CustomCredentialsProvider;
import com.quavonia.mid.creds.provider.standard.HighSecurityCredential;
import com.quavonia.mid.probe.snmp.api.Snmp4jSessionFactory;
import com.quavonia.mid.probe.snmp.api.SnmpSessionPoolKey;
import com.quavonia.mid.probe.vmware.VMWareConnectionFactory;
import com.quavonia.mid.probe.vmware.VMWareConnectionFactoryKey;
import com.quavonia.mid.services.SSHSessionKeyedPool;
import com.quavonia.mid.services.SSHSessionPoolKey;
import com.quavonia.mid.services.serialization.MIDServerSerializer;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.quavonia.mid.toolkit.JDBCConnectionProvider;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.PowerShellConnectionFactory;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.pipeline.IFilter;
import com.draritra.core_automation_common.pipeline.command.TestCredentialCommand;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.core_automation_common.util.MIDWorkerThread;
import com.vmware.vim25.mo.ServiceInstance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TestCredentialCommandImpl extends TestCredentialCommand {
  /**
   * Upper bound for testDebugInfoSNC_SSHSession's wait on its worker thread: 120000 ms = 2 × 60 ×
   * 1000.
   */
  private static final int TWO_MINUTES_IN_MS = 120000;
  private static final String SUCCESS = "success";
  /**
   * Built once at class load and shared by all instances; it is used only to look up stored
   * credentials by sys_id.
   */
  private static final ICredentialsProvider fCredentialsProvider =
      new MIDCredentialsConfigProvider().getCredentialsProvider();
  private static Logger fLogger = LoggerFactory.getLogger(TestCredentialCommandImpl.class);
  /**
   * Its format and unformat method references are handed to every StandardCredential and
   * HighSecurityCredential built in this class.
   */
  private com.quavonia.mid.services.serialization.MIDServerSerializer fSerializer =
      new MIDServerSerializer();

  /**
   * Always returns false, whatever filter is passed.
   */
  public boolean optimizeFilter(IFilter filter) throws AAutomationException {
    return false;
  }

  /**
   * Returns "success" only if every step finishes without throwing. A null target or null
   * credential data is rejected before any parsing. A JSON parse error becomes
   * InvalidCommandException, while connection and authentication failures propagate from the
   * factories unchanged.
   */
  public String executeRawCommand() throws AAutomationException, InvalidCommandException {
    String target = getTarget();

    if (target == null) {
      throw new InvalidCommandException("No target to execute command on");
    }

    String credentialData = getCredentialData();

    if (credentialData == null) {
      throw new InvalidCommandException("No credential data to test with");
    }

    try {
      JSONObject json = new JSONObject(credentialData);

      // getValueFromJson yields "" for a missing key, so JSON without sys_id (for example
      // {"type":"ssh_password",...}) builds a fresh credential instead of looking one up.
      String sysId = getValueFromJson(json, "sys_id");

      StandardCredential credential;
      if (sysId.isEmpty()) {
        credential = createCredential();
      } else {
        // The cast requires the provider to return a StandardCredential; any other type throws
        // ClassCastException here.
        credential = (StandardCredential) fCredentialsProvider.getCredentialByID(sysId);
      }

      if (credential.isUseHighSecurity()) {
        // The wrapper is given the target and the same serializer functions; the getTarget() call
        // here returns the value already checked for null above.
        credential = new HighSecurityCredential(credential, getTarget(), fSerializer::format, fSerializer::unformat);
      }

      // A provider holding only this credential, so none of the factories below can fall back to a
      // different one.
      ICredentialsProvider provider =
          new CustomCredentialsProvider(Arrays.asList(credential));

      CredentialType type = credential.getType();

      // For SNMP, obtaining the connection is the whole test; nothing is closed afterwards.
      if (type == CredentialType.SNMP_COMMUNITY || type == CredentialType.SNMPV3) {
        Snmp4jSessionFactory factory = new Snmp4jSessionFactory(provider);
        SnmpSessionPoolKey key = new SnmpSessionPoolKey(this.fParameters);
        key.makeUnique();

        factory.getConnection(key);
      } else if (type == CredentialType.SSH_PASSWORD || type == CredentialType.SSH_PRIVATE_KEY) {
        ConnectionWrapper<SNC_SSHSession> wrapper = createSNC_SSHSession(provider);

        // Closing the session right away releases the connection that was opened only for the
        // test.
        wrapper.getConnection().getSession().close();
      } else if (type == CredentialType.WINDOWS) {
        PowerShellConnectionFactory factory = new PowerShellConnectionFactory(provider);
        PowerShellSessionPoolKey key = new PowerShellSessionPoolKey(this.fParameters);
        key.makeUnique();
        ConnectionWrapper<APowershellSession> conn = null;
        try {
          conn = factory.getConnection(key);
        } catch (RuntimeException e) {
          // Only this exact message is turned into InvalidCommandException; the finally block
          // closes any connection that was obtained.
          if ("Powershell v2.0 or higher not found on this system.".equals(e.getMessage())) {
            throw new InvalidCommandException("Selected MID Server must have Powershell v2.0 or higher");
          }
          throw e;
        } finally {
          if (conn != null) {
            conn.getConnection().close();
          }
        }
      } else if (type == CredentialType.VMWARE) {
        VMWareConnectionFactory factory = new VMWareConnectionFactory(provider);
        VMWareConnectionFactoryKey key = new VMWareConnectionFactoryKey(this.fParameters);
        key.makeUnique();
        ConnectionWrapper<ServiceInstance> conn = factory.getConnection(key);
        // Logging out ends the VMware server session that the test opened.
        conn.getConnection().getServerConnection().logout();
      } else if (type == CredentialType.JDBC) {
        JDBCConnectionProvider factory = JDBCConnectionProvider.get();
        JDBCConnectionFactoryKey key = new JDBCConnectionFactoryKey(this.fParameters);
        key.makeUnique();

        ConnectionWrapper<Connection> connection = factory.getConnection(key, provider);
        // A failure to close is only logged, because obtaining the connection already showed that
        // the credential works.
        try {
          connection.getConnection().close();
        } catch (SQLException ex) {
          fLogger.warn("Cannot close JDBC connection after testing credential: " + ex.getMessage(), ex);
        }
      } else if (type == CredentialType.JMS) {
        // Runs before any connection attempt, so a missing JMS parameter fails with
        // InvalidComponentParameterException first.
        validateJmsParameters();
        JMSConnectionFactory factory = JMSSessionPool.get().getJMSConnectionFactory();
        JMSSessionPoolKey key = new JMSSessionPoolKey(this.fParameters);
        key.makeUnique();

        JMSSession jmsSession = null;
        try {
          ConnectionWrapper<JMSSession> wrapper = factory.getConnection(key, provider);
          jmsSession = wrapper.getConnection();
          // A session that is not alive counts as failed authentication; the finally block kills
          // the session whether or not this check passes.
          if (!jmsSession.isAlive()) {
            throw new AuthenticationFailedException("No valid credential found for type [JMS]");
          }
        } finally {
          if (jmsSession != null) {
            jmsSession.kill();
          }
        }
      } else {
        // Any type not matched above is rejected, including a valid type that has no test path
        // here.
        throw new InvalidCommandException("Credential type: " + type.getName() + " is not supported");
      }

    } catch (JSONException e) {
      throw new InvalidCommandException(e.getMessage());
    }
    return SUCCESS;
  }

  /**
   * Re-checks and re-parses the credential data because the public SSH helpers call it without
   * going through executeRawCommand. Every field goes through getValueFromJson, so each key is
   * always present in the map, holding "" when the JSON lacks it.
   */
  private StandardCredential createCredential() throws InvalidCommandException {
    String credentialData = getCredentialData();

    if (credentialData == null) {
      throw new InvalidCommandException("No credential data to test with");
    }

    Map m = new HashMap();
    try {
      JSONObject json = new JSONObject(credentialData);
      m.put("password", getValueFromJson(json, "password"));
      m.put("ssh_private_key", getValueFromJson(json, "ssh_private_key"));
      m.put("user_name", getValueFromJson(json, "user_name"));
      m.put("type", getValueFromJson(json, "type"));
      m.put("ssh_passphrase", getValueFromJson(json, "ssh_passphrase"));
      m.put("credential_id", getValueFromJson(json, "credential_id"));
      m.put("use_high_security", getValueFromJson(json, "use_high_security"));
      m.put("authentication_protocol", getValueFromJson(json, "authentication_protocol"));
      m.put("authentication_key", getValueFromJson(json, "authentication_key"));
      m.put("privacy_key", getValueFromJson(json, "privacy_key"));
      m.put("privacy_protocol", getValueFromJson(json, "privacy_protocol"));
      m.put("credential_id", getValueFromJson(json, "credential_id"));
    } catch (JSONException e) {
      throw new InvalidCommandException(e.getMessage());
    }

    // The map, together with the serializer's format and unformat functions, is all the
    // StandardCredential is built from.
    return new StandardCredential(m, fSerializer::format, fSerializer::unformat);
  }

  /**
   * Checks initial_context_factory first, then provider_url; each throws on the first value that
   * StringUtil.nil reports as nil.
   */
  private void validateJmsParameters() throws InvalidComponentParameterException {
    if (StringUtil.nil(fParameters.get("initial_context_factory"))) {
      throw new InvalidComponentParameterException("JMS Command has no InitialContextFactory defined");
    }
    if (StringUtil.nil(fParameters.get("provider_url"))) {
      throw new InvalidComponentParameterException("JMS Command has no ProviderUrl defined");
    }
  }

  /**
   * Never returns null: a missing key gives "", and so does a value for which getString throws
   * JSONException. For example, key "password" on {"user_name":"a"} returns "".
   */
  public String getValueFromJson(JSONObject json, String key) {
    if (json.has(key)) {
      try {
        return json.getString(key);
      } catch (JSONException e) {
        return "";
      }
    }

    return "";
  }

  /**
   * Builds the credential from the JSON data alone and ignores any sys_id. The caller receives the
   * open session and is responsible for closing it.
   */
  public ConnectionWrapper<SNC_SSHSession> createSNC_SSHSession()
      throws InvalidCommandException, AutomationIOException,   AutomationAuthenticationException,  CommandException,UnknownException{
      return createSNC_SSHSession(new CustomCredentialsProvider(Arrays.asList(createCredential())));
  }

    /**
     * Gets a connection for a fresh unique key from the shared SSH session factory, authenticating
     * only through the given provider.
     */
    private ConnectionWrapper<SNC_SSHSession> createSNC_SSHSession(ICredentialsProvider provider) throws AutomationIOException,   AutomationAuthenticationException,  CommandException,UnknownException {
        SSHSessionPoolKey key = new SSHSessionPoolKey(this.fParameters);
        key.makeUnique();

       return SSHSessionKeyedPool.getSSHSessionFactory().getConnection(key, provider);
    }
    
  /**
   * The key and credential are built on the calling thread, so their errors are thrown from here
   * rather than inside the worker. join waits at most two minutes, and the debug info is read
   * afterwards whether or not the attempt has finished.
   */
  public JSONObject testDebugInfoSNC_SSHSession() throws Exception {
    final SSHSessionPoolKey key = new SSHSessionPoolKey(this.fParameters);
    key.makeUnique();
    final StandardCredential createCredential = createCredential();

    MIDWorkerThread t = new MIDWorkerThread(() -> {
      openAndCloseSession(key, new CustomCredentialsProvider(Arrays.asList(createCredential)));
    });

    t.start();
    t.join(TWO_MINUTES_IN_MS);
    return t.getExecutionContext().getDebugInfo();
  }

  private void openAndCloseSession(SSHSessionPoolKey key, ICredentialsProvider provider) {
    try {
      ConnectionWrapper<SNC_SSHSession> w = SSHSessionKeyedPool.getSSHSessionFactory().getConnection(key, provider);
      w.getConnection().getSession().close();
    } catch (CommandException | AutomationIOException | AutomationAuthenticationException | UnknownException e) {
      // Checked exceptions are wrapped here because the Runnable lambda that calls openAndCloseSession cannot
      // throw them.
      throw new RuntimeException(e);
    }
  }

}
