package com.quavonia.mid.probe.shazzam.scanners;

import com.glide.util.ByteBufferUtil;
import com.quavonia.mid.probe.shazzam.IShazzamConstants;
import com.quavonia.mid.probe.shazzam.ScanResult;
import com.quavonia.mid.probe.shazzam.packets.OID;
import com.quavonia.mid.probe.shazzam.packets.SNMPPacket;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.providers.SNMPProxy;
import com.draritra.sw.providers.SNMPProxyImpl;

import java.io.IOException;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Probes one host for SNMP over UDP in phases: 0 sends the first taps, 1 resends v1/v2c community
 * strings, 2 waits for a reply and 3 ends the scan. nextPhase() is called once per phase deadline,
 * and any reply that has arrived jumps straight to phase 3.
 */
public class SNMP extends AUDPPortScanner implements IPortScanner, IShazzamConstants {

   private static final int PHASE_0_INITIAL_TAP = 0;  
   private static final int PHASE_1_SPAM_V1V2_TAP = 1;
   private static final int PHASE_2_WAIT_FOR_RESPONSE = 2;
   private static final int PHASE_3_COMPLETE = 3;

   private static final Logger fLogger = LoggerFactory.getLogger(SNMP.class);

   private static final String SYS_DESCR = "sysDescr";
   private static final String SNMP_VERSION = "snmp_version";
   private static final String OID_SYS_DESCR = "1.3.6.1.2.1.1.1";
   private static final int NO_ERROR = 0;
   
   private static final int RCV_BUFFER_SIZE = 64 * 1024;

   private static final Integer DEFAULT_SNMP_PORT = new Integer(161);
   private static final Integer DEFAULT_TAPS = new Integer(2);
   private static final Long DEFAULT_TAP_INTERVAL_MS = new Long(1000L);
   private static final Long DEFAULT_WAIT_FOR_RESPONSE_MS = new Long(1000L);
   private static final Boolean DEFAULT_USE_V3 = new Boolean(true);
   private static final Boolean DEFAULT_USE_V1_V2C = new Boolean(true);
   private static final Boolean DEFAULT_USE_SNMP4J = new Boolean(true);
   /**
    * Shared by every scanner instance. Keys are "community:version", so each request packet is
    * built once per distinct pair. Entries are only ever added here, never removed.
    */
   private static Map PACKET_CACHE = new HashMap();
   
   private String fSysDescr;
   private Integer fSnmpVersion;
   private int fTaps;
   private long fTapIntervalMS;
   private long fWaitForResponseMS;
   private int fTapsSent;
   private long fPhaseCompleteTimeMs;
   private ByteBuffer fBuffer;
   private boolean fUseV3;
   private boolean fUseV1V2c;
   private String fCredIP;
   private String fCredID;
   private boolean fHasAffinity;
   private boolean fDoClose = false;
   private SNMPProxy fSnmpProxy;

   public SNMP() {
      this.fSysDescr = null;
      this.fResult = ScanResult.CLOSED;
      this.fPhase = PHASE_0_INITIAL_TAP;
      this.fTapsSent = 0;
      this.fBuffer = ByteBuffer.allocate(RCV_BUFFER_SIZE);
      this.fSnmpProxy = SNMPProxyImpl.getInstance();
   }

   public void init(Map params) {
      init(params, null);
   }

   public void init(Map params, DatagramChannel channel) {
      // Change port spec to integer here, for super...
      params.put("port",getParamAsInt(params, "port", DEFAULT_SNMP_PORT));
      // super.init() reads "port", so it must already hold an Integer by this point.
      super.init(params);
      
      this.fTaps = getParamAsInt(params, "SNMP_taps", DEFAULT_TAPS);
      this.fTapIntervalMS = getParamAsLong(params, "SNMP_tapIntervalMS", DEFAULT_TAP_INTERVAL_MS);
      this.fWaitForResponseMS = getParamAsLong(params, "SNMP_waitForResponseMS", DEFAULT_WAIT_FOR_RESPONSE_MS);
      
      boolean isSnmp4jConfigEnabled = Config.get().getBooleanProperty( MIDConfigParameter.USE_SNMP4J, DEFAULT_USE_SNMP4J.booleanValue());
      // v3 is sent only when the SNMP4J setting, the v3 setting and the per-scan parameter are all
      // true.
      this.fUseV3 = isSnmp4jConfigEnabled && Config.get().getBooleanProperty( MIDConfigParameter.USE_SNMP_V3, DEFAULT_USE_V3.booleanValue()) &&
                    getParamAsBoolean(params, "SNMP_use_v3", DEFAULT_USE_V3);
      this.fUseV1V2c = Config.get().getBooleanProperty( MIDConfigParameter.USE_SNMP_V1_V2C, DEFAULT_USE_V1_V2C.booleanValue()) &&
                       getParamAsBoolean(params, "SNMP_use_v1_v2c", DEFAULT_USE_V1_V2C);
      
      // The credential address and affinity are only filled in when v1/v2c is enabled. Otherwise
      // fCredIP and fCredID stay null.
      if(this.fUseV1V2c) {
         IPAddressV4 address = (IPAddressV4)fParameters.get("ip_address");
         this.fCredIP = address.getAddressAsString();

         this.fCredID = (String)fParameters.get("SNMP_credAffinity");
         this.fHasAffinity = (fCredID != null);
      }
      // This runs after fCredIP is captured. Credentials are therefore looked up by the original
      // address, while packets go to the translated one.
      translateIp();

      try {
         // A channel passed in by the caller stays owned by the caller. Only a channel opened here
         // is closed at the end of the scan.
         if (channel == null) {
            open();
            fDoClose = true;
         } else {
            fChannel = channel;
         }
      } catch (IOException e) {
         fLogger.warn( "Unexpected IOException when opening SNMP socket", e);
         // If the socket cannot be opened, the scan ends at once and the result stays CLOSED.
         fPhase = PHASE_3_COMPLETE;
      }
   }
   
   /**
    * fIP is replaced only when the proxy returns a different address string.
    */
   private void translateIp() {
      String addressAsString = fIP.getAddressAsString();
      String translatedAddress = fSnmpProxy.translateIPAddress(addressAsString);
      if (addressAsString.equals(translatedAddress))
         return;//no change
      fIP = IPAddressV4.getIPAddressV4Instance(translatedAddress);
   }

   public boolean hasNextPhase() {
      return fPhase < PHASE_3_COMPLETE;
   }

   public void nextPhase() throws IllegalStateException {
      super.nextPhase();
      
      boolean needSpamPhase = true;
      
      /*
       * If we already got a response, we are done. Changing
       * the phase value to PHASE_3_COMPLETE closes the scan
       * and exits this method.
       */
      if (getResponse()) 
         fPhase = PHASE_3_COMPLETE;

      switch (fPhase) {
      case PHASE_0_INITIAL_TAP:
         /*
          * sendFirstTap() returns true if we still need to spam
          * the network with version v1 & v2c traffic
          */
         needSpamPhase = sendFirstTap();
         break;
         
      case PHASE_1_SPAM_V1V2_TAP:
         sendSpamTaps();
         break;
         
      case PHASE_2_WAIT_FOR_RESPONSE:
      case PHASE_3_COMPLETE:
         fPhase = PHASE_3_COMPLETE;
         // Releases the 64 KB receive buffer. getResponse() reallocates it if it is called again.
         if (fDoClose) {
            close();
         }
         fBuffer = null;
         return;
         
      default:
         throw new IllegalStateException("No next phase");
      }
      
      /*
       * Set the scan's next phase time to now plus the tap interval
       */
      if (fPhase == PHASE_0_INITIAL_TAP || fPhase == PHASE_1_SPAM_V1V2_TAP) {
        // fTapsSent counts taps within the current phase and restarts at 0 for the next one. With
        // fTaps = 2 the sequence is: phase 0 twice, 1 s apart; then phase 1 twice; then phase 2. A
        // value of 0 or less advances after a single tap.
        fPhaseCompleteTimeMs = System.currentTimeMillis() + fTapIntervalMS;
        fTapsSent++;
        if (fTapsSent >= fTaps) {
           fTapsSent = 0;
           fPhase++;
        }
      }

      /*
       * If sendFirstTap() returned false, then there is no need
       * to spam the network. Skip that phase.
       * 
       * Note that sendFirstTap() returns false when no v1 & v2c
       * credentials remain to be sent.
       */
      if (fPhase == PHASE_1_SPAM_V1V2_TAP && !needSpamPhase)
         fPhase++;

      /*
       * After we've sent the tap/spam, set up phase complete time
       * based on how long we're willing to wait for the response.
       */
      if (fPhase == PHASE_2_WAIT_FOR_RESPONSE) {
        fPhaseCompleteTimeMs = System.currentTimeMillis() + fWaitForResponseMS;
      }

   }

   /**
    * Sends first probe, which can be SNMP v3 or an SNMP
    * v1 or v2c with a presumably correct associated community
    * string.  
    * @return true if more v1 & v2c credentials remain to be sent.
    */
   protected boolean sendFirstTap() {
      boolean hasMoreCreds = false;
      try {
         if (this.fUseV3) {
            // v3 uses no community string, so the empty string is only part of the cache key.
            send(getPacket(3, ""));
         }
         if(this.fUseV1V2c) {
            // With an affinity, only the first credential is sent now. The rest are left for the
            // spam phase.
            if (fHasAffinity) {
               ICredentialsIterator credsIterator = getCredsIterator();
               if(credsIterator.hasNext()) {
                  StandardCredential credential = (StandardCredential) credsIterator.next();
                  // Versions 0 and 1 are the SNMP wire values for v1 and v2c.
                  send(getPacket(0, credential.getPassword()));
                  send(getPacket(1, credential.getPassword()));
               }  
               hasMoreCreds = credsIterator.hasNext();
            } else {
               // Without an affinity, every credential goes out in the first tap. hasMoreCreds
               // stays false, so phase 1 is skipped.
               sendSpamTaps();
            }
         } 
      } catch (IOException e) { 
         fResult = ScanResult.IO_ERROR;
         setErrorMsgFromException(null, e);
      }
      return hasMoreCreds;
   }
   
   /**
    * Sends v1 and v2c spam probes with all possible 
    * credentials to the scanned machine.
    */
   protected void sendSpamTaps() {
      try {
         // A fresh iterator is used on each call, so every spam tap resends the whole list.
         ICredentialsIterator credsIterator = getCredsIterator();
         
         /*
          * If there's an affinity, skip the first credential
          * (The one with associated cred id) by calling next() here.
          * sendFirstTap() has already sent that one.
          */
         if (fHasAffinity && credsIterator.hasNext())
            credsIterator.next();

         // Now send all the rest
         while(credsIterator.hasNext()) {
            StandardCredential credential =  (StandardCredential)credsIterator.next();
            send(getPacket(0, credential.getPassword()));
            send(getPacket(1, credential.getPassword()));
         } 
      } catch (IOException e) {
         fResult = ScanResult.IO_ERROR;
         setErrorMsgFromException(null, e);
      }
   }

   /**
    * Gets response packets from the UDP channel and 
    * evaluates whether any is acceptable. The packet's system 
    * description is stored as the scanner's system description.
    * @return true if a response was received or an error occurred;
    * false if nothing received.
    */
   private boolean getResponse() {
      try {
         if (this.fBuffer == null)
            this.fBuffer = ByteBuffer.allocate(RCV_BUFFER_SIZE);
         if (!test(this.fBuffer))
            return false;
      } catch (IOException e) {
        return false;
      }

      try {
         
         boolean gotsPacket = retrieve(this.fBuffer, false);
         // Reads every queued packet until one is valid and error-free. Packets carrying an error
         // status are dropped without changing the result.
         while (gotsPacket) {
            SNMPPacket packet = SNMPPacket.decodeResponse(this.fBuffer);
            if (packet.isValid()) {
               if (packet.getErrorStatus() == NO_ERROR) {
                  
                  /*
                   * Set system description unless this is a v3 packet.
                   */
                  if (packet.getSNMPVersion() != 3) {
                     this.fSysDescr = packet.getValue().asString();
                     
                     /*
                      * Make sure we use the community string 
                      * that resulted in the response
                      */
                     ICredentialsIterator credIterator = getCredsIterator();
                     // Marks which credential got the answer. Only v1/v2c replies carry a
                     // community string, so this is skipped for v3.
                     while (credIterator.hasNext()) {
                       StandardCredential credential = (StandardCredential) credIterator.next();
                       
                       if (credential.getPassword().equals(packet.getCommunityString())) {
                         credIterator.worked((String)this.fParameters.get("probe"));
                         break;
                       }
                     }
                  }
                  
                  /*
                   * sysDescr already set or is purposely not set. Either way, set
                   * other response properties and finish up.
                   */
                  this.fSnmpVersion = new Integer(packet.getSNMPVersion());
                  this.fResult = ScanResult.OPEN;
                  this.fErrorMsg = null;
                  break;
               }
            } else {
               // An invalid packet does not stop the loop. A later good packet resets the result
               // to OPEN.
               fResult = ScanResult.IO_ERROR;
               fErrorMsg = "Invalid response packet";
            }
            this.fBuffer.clear();
            gotsPacket = test(this.fBuffer) && retrieve(this.fBuffer, false);
         }
       
      } catch (PortUnreachableException e) {
          this.fResult = ScanResult.REFUSED;
      } catch (IOException e) {
    	  fResult = ScanResult.IO_ERROR;
    	  setErrorMsgFromException(null, e);
      } catch (RuntimeException e) { 
          // decoding a malformed packet can throw
          fResult = ScanResult.IO_ERROR;
          // The raw buffer is kept in the message so the undecodable bytes can be inspected.
          String details = "Problem while decoding packet:\n" + ByteBufferUtil.toString(this.fBuffer);
          setErrorMsgFromException(details, e);
      }
      
      /*
       * Something arrived, so the caller forces the phase to complete.
       */
      this.fBuffer = null;
      // Reaching this point means some data arrived. Even an error or an ignored packet ends the
      // scan.
      return true;
   }

   /**
    * @return credential iterator for creds on this MID server
    */
   protected ICredentialsIterator getCredsIterator() {
      ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
      CredentialType[] types = new CredentialType[] { CredentialType.SNMP_COMMUNITY };
     return provider.iterator(types, this.fCredIP, this.fCredID, (String)this.fParameters.get("credential_tag"));
   }

   /**
    * Get an SNMP packet given an SNMP version and community string
    * @param version SNMP version.
    * @param communityString SNMP community string.
    * @return a versioned packet with an appropriate get-next request.
    */
   private SNMPPacket getPacket(int version, String communityString) {
      if (!PACKET_CACHE.containsKey(getCacheKey(version, communityString))) {
         PACKET_CACHE.put(getCacheKey(version, communityString), SNMPPacket.getNextRequest(version, communityString, new OID(OID_SYS_DESCR)));
      }
      return (SNMPPacket)PACKET_CACHE.get(getCacheKey(version, communityString));
   }
   
   /** 
    * Produces the key to be used in the SNMP packet cache.
    * @param version SNMP version
    * @param communityString SNMP community string, or an empty string in the case
    * of SNMP version V3.
    * @return the key to be used in the SNMP packet cache.
    */
   private String getCacheKey(int version, String communityString) {
	   // For example, community "x" with version 1 gives the key "x:1".
	   return communityString + ':' + version;
   }

   /**
    * {@inheritDoc}
    * In addition to the base class's method
    * this implementation puts an SNMP version and system description if 
    * available.
    */
   public void addInfo(Map info) {
      super.addInfo(info);
      // Both values stay null unless an error-free reply was decoded.
      safePut(info, SNMP_VERSION, this.fSnmpVersion);
      safePut(info, SYS_DESCR, this.fSysDescr);
   }

   public long phaseCompleteTimeMs() {
     // Stays 0 until the first call to nextPhase().
     return this.fPhaseCompleteTimeMs;
  }
   
}
