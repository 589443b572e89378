/*
 * Wraps an SSH client and a lazily opened terminal as a pooled connection that is never kept alive
 * and is killed once idle two minutes after checkout. Liveness is the underlying client's
 * connected state, so the pool drops disconnected entries on the next checkout. reconnect() closes
 * the current session and builds a new logging client. That client copies host, port, timeout and
 * debug settings from the old one and takes its login from the stored credential, and it replaces
 * the old client only if it connects.
 */
package com.quavonia.mid.connections;

import com.glide.communications.SSHClient;
import com.glide.communications.SSHClientLogging;
import com.glide.communications.SSHTerminal;
import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class SSHConnection extends AConnection
{
   // Constants
   // *************

   private static final long TIMEOUT_MS = 120000L;
   private static final long KEEP_ALIVE_MS = -1L;
   private static final Logger fLogger = LoggerFactory.getLogger(SSHConnection.class);
   // Members
   // *************

   private SSHClient fClient;
   private SSHTerminal fTerminal;

   // Constructors
   // **************

   public SSHConnection(SSHClient client, Credential cred)
   {
      // Keep-alive -1 disables keepAlive() calls; the 120000 ms timeout lets the monitor kill an
      // idle connection two minutes after its last checkout.
      super(KEEP_ALIVE_MS, TIMEOUT_MS);
      fClient = client;
      fCredential = cred;
   }

   // Public Methods
   // **************

   public void kill()
   {
      // The fields are not cleared, so reconnect() can still copy settings from the old client
      // afterwards.
      if(fTerminal != null)
         fTerminal.close();
      if(fClient != null)
         fClient.disconnect();
   }
   
   protected boolean isAlive()
   {
      // A missing client counts as dead, which makes the pool remove this connection.
      if(fClient == null)
         return false;
      
      return fClient.getSSHClient().isConnected();
   }
   
   public void reconnect()
   {
      kill();
      // Requires a non-null fClient, whose settings are copied, and a non-null stored credential.
      SSHClient client = getSSHClient();
      if ( client.tryConnect() ) {
         fClient = client;
         fLogger.info("Restarting the SSH Client connection.");
      } else {
         fLogger.info("Failed re-connecting the SSH Client.");
      }

      // The terminal is cleared even when connecting fails, so getTerminal() opens a new one from
      // whichever client is current, which after a failure is the old, disconnected one.
      fTerminal = null;
   }

   /**
    *  Returns the SSH client of this connection.
    */
   public SSHClient getClient()
   {
      return fClient;
   }

   /**
    *  Returns this connection's connection string.
    */
   public String getConnectionString()
   {
      if(fClient == null)
         return "<disconnected>";
      else
         return fClient.getHostName() + ":" + fClient.getPort();
   }

   /**
    *  Gets an SSHTerminal.
    */
   public SSHTerminal getTerminal()
   {
      if(fClient == null)
         return null;
      else
      {
         if(fTerminal == null)
            fTerminal = fClient.getTerminal();
         // The debug flag is reapplied on every call, so a reused terminal follows the client's
         // current setting.
         fTerminal.setDebug(fClient.isDebug());
         return fTerminal;
      }
   }

   // Private Methods
   // *******************

   private SSHClient getSSHClient()  {
      SSHClient sshClient = new SSHClientLogging();
      setSSHClientProperties(sshClient);
      setCredential(sshClient,fCredential);
      return sshClient;
   }

   private void setSSHClientProperties(SSHClient sshClient){
      sshClient.setHostName(fClient.getHostName());
      sshClient.setTimeout(fClient.getTimeout());
      sshClient.setPort(fClient.getPort());
      sshClient.setDebug(fClient.getDebug());
      sshClient.setDebugSsh(fClient.getDebugSsh());
      sshClient.setDebugSshCount(fClient.getDebugSshCount());
      sshClient.setKeyboardInteractive(fClient.getKeyboardInteractive());
      sshClient.setSSHDebugLogger();
   }
   private void setCredential(SSHClient sshClient, Credential credential) {
      // Password login turns public-key auth off; private-key login sets the passphrase only when
      // non-empty and turns key auth on only when a key is present; other credential types set no
      // user name or auth mode here.
      if (credential.getType() == CredentialType.SSH_PASSWORD) {
         sshClient.setUserName(credential.getUsername());
         sshClient.setPassword(credential.getPassword());
         sshClient.setPublicKeyAuth(false);
      }
      else if (credential.getType() == CredentialType.SSH_PRIVATE_KEY) {
         sshClient.setUserName(credential.getUsername());
         String passPhrase = credential.getPassPhrase();
         if(!StringUtil.nil(passPhrase))
            sshClient.setPassPhrase(credential.getPassPhrase());
         if (!StringUtil.nil(credential.getKey())) {
            sshClient.setPrivateKey(credential.getKey());
            sshClient.setPublicKeyAuth(true);
         }
      }

   }

}
