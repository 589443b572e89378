/*
 * Builds SNMP GetNext request packets and parses SNMP response packets on top of the ASN and
 * ASNSequence encoders. getNextRequest assembles the message tree either for versions 1/2c
 * (community string plus one OID binding) or for version 3 (a discovery message with empty
 * security parameters), encodes it once and keeps both the tree and the bytes. decodeResponse
 * parses a received buffer into version, request id, error fields, OID and value, plus the version
 * 3 header and security fields, and sets fValid only after every expected part was read. Request
 * ids come from one static counter shared by all instances and threads.
 */
package com.quavonia.mid.probe.shazzam.packets;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class SNMPPacket extends APacket implements IPacket {

	private static final Logger								fLogger = LoggerFactory.getLogger(SNMPPacket.class);
	/** Encoded packet data, for both generated and received packets. */
	protected ByteBuffer									fEncoded;
	/** Top level ASN object */
	protected ASNSequence									fASN;
	/** SNMP v1 / v2c string required */
	protected String                                 		fCommunityString;
	/** SNMP version */
	protected int											fSNMPVersion;
	/** Sequence Number */
	protected int                                    		fSequence;
	/** Sequence mask */
	private static final int                         		SEQUENCE_MASK = 0x7fffffff;
	/** Sequence counter */
	final static AtomicInteger                       		fSequenceGlobal = new AtomicInteger((int) (System.currentTimeMillis() & SEQUENCE_MASK));
	/** Decoded value */
	protected ASN                                    		fValue;
	/** v1 and v2 error status */
	protected int                                    		fErrorStatus;
	/** v1 and v2 Error index */
	protected int                                    		fErrorIndex;
	/** OID for decoded request */
	protected  OID										 	fOID;

	/** v3 stuff */
	protected int											 fMsgID;
	protected int											 fMsgMaxSize;
	protected byte[]										 fMsgFlags;
	protected int											 fMsgSecurityModel;
	/**
	 * Filled only by decodeResponse for version 3 replies; the byte arrays hold each octet
	 * string's content after clipBer.
	 */
	protected byte[]										 fMsgAuthoritativeEngineID;
	protected int											 fMsgAuthoritativeEngineBoots;
	protected	int											 fMsgAuthoritativeEngineTime;
	protected String										 fMsgUserName;
	protected byte[]										 fMsgAuthenticationParameters;
	protected byte[]										 fMsgPrivacyParameters;
	protected byte[]										 fContextEngineID;
	protected String										 fContextName;

	/**
	 * Creates an iterator packet for the specified OID.
	 * 
	 * @param version			Version
	 * @param communityString	String
	 * @param oid				OID
	 */
	private SNMPPacket(int version, String communityString, OID oid) {

		fCommunityString = communityString;
		fSNMPVersion = version;
		do {
			// The counter is seeded from the clock masked to 31 bits, and masking again keeps ids
			// non-negative after the int wraps; the loop retries when the mask yields zero, which
			// happens when the counter reaches 0 or Integer.MIN_VALUE.
			fSequence = fSequenceGlobal.incrementAndGet() & SEQUENCE_MASK;
			// Make sure it's not zero on the off chance we actually wrap the atomic integer back to zero
		}
		while (fSequence == 0);
		// If we can't decode it, set valid to false.
		fValid = false;
		// Kept for getOID(); only the version 1/2c branch of getNextRequest writes it into the
		// packet.
		fOID = oid;
	}
	/** Create an SNMP packet wrapping received response data */
	private SNMPPacket(ByteBuffer packet) {

		// Keeps the caller's buffer itself; decodeResponse then reads from this same buffer, so
		// its position has advanced after parsing.
		fEncoded = packet;
	}

	/**
	 * Create next iterator / getter packet in more general application
	 * 
	 * @param version			Version
	 * @param communityString	Community String
	 * @param oid				OID
	 * @return					SNMPPacket
	 */
	public static SNMPPacket getNextRequest(int version, String communityString, OID oid) {

		// Get packet object and encoder classes. Add version to packet. 
		SNMPPacket snmpPacket = new SNMPPacket(version, communityString, oid);
		ASNSequence packet = ASNSequence.getUniversal();
		// The version integer goes on the wire as given; only the value 3 selects the version 3
		// layout below.
		packet.add(ASN.getInteger(version));
		// Layout: SEQUENCE{version, community, GetNextRequest{request id = fSequence, error status
		// 0, error index 0, SEQUENCE{SEQUENCE{OID, NULL}}}}, the NULL being the value slot of the
		// single binding.
		if (version != 3) {
			// Add community string to packet
			packet.add(ASN.getASCIIString(communityString));
			// Wrap following values in get-next-Request
			ASNSequence gnr = ASNSequence.getSNMPGetNextRequest();
			packet.add(gnr);
			// Add sequence to packet
			// We use a primitive integer to hold sequence, but add it using concrete value objects.
			gnr.add(ASN.getInteger(snmpPacket.fSequence));
			// Error status, error index
			gnr.add(ASN.getInteger(0));
			gnr.add(ASN.getInteger(0));
			// Request and OID sequences / wrappers
			ASNSequence rw1 = ASNSequence.getUniversal();
			gnr.add(rw1);
			ASNSequence rw2 = ASNSequence.getUniversal();
			rw1.add(rw2);
			// And now ... finally ...
			rw2.add(ASN.getOID(oid));
			rw2.add(ASN.getNull());
		} else {
			// Version 3 header: SEQUENCE{msgID = fSequence, max size 0xFFFF (65535), a one-byte
			// flags string 0x04, security model 3}, followed by the security parameters and the
			// scoped PDU.
			ASNSequence globalData = ASNSequence.getUniversal();
			packet.add(globalData);
			globalData.add(ASN.getInteger(snmpPacket.fSequence));
			globalData.add(ASN.getInteger(0x0FFFF));
			globalData.add(ASN.getASCIIString(new String(
					new byte[] {
							0x04
						})));
			globalData.add(ASN.getInteger(3));

			// Security parameters: empty engine id, boots 0, time 0, and empty user name,
			// authentication and privacy parameters.
			ASNSequence authEngineID = ASNSequence.getUniversal();
			authEngineID.add(ASN.getASCIIString(""));
			authEngineID.add(ASN.getInteger(0));
			authEngineID.add(ASN.getInteger(0));
			authEngineID.add(ASN.getASCIIString(""));
			authEngineID.add(ASN.getASCIIString(""));
			authEngineID.add(ASN.getASCIIString(""));

			// Wrapped in an octet-string ASNSequence; decodeResponse later re-parses the octet
			// string's bytes as a sequence in the same way.
			ASNSequence v3sec = ASNSequence.getOctetString();
			v3sec.add(authEngineID);
			packet.add(v3sec);
			// Add blank context for now.  This is a discovery packet.
			ASNSequence msgData = ASNSequence.getUniversal();
			packet.add(msgData);
			msgData.add(ASN.getASCIIString("")); // Disco packets (v3) should use blank engine ID
			msgData.add(ASN.getASCIIString("")); // Disco packets (v3) should use blank context name
			// Wrap following values in get-next-Request
			ASNSequence gnr = ASNSequence.getSNMPGetNextRequest();
			msgData.add(gnr);
			// Request id, error status, error index, then an empty binding list
			gnr.add(ASN.getInteger(0));
			gnr.add(ASN.getInteger(0));
			gnr.add(ASN.getInteger(0));
			ASNSequence rw1 = ASNSequence.getUniversal();
			gnr.add(rw1);
		}
		// Encode end of sequences to byte buffer
		snmpPacket.fEncoded = packet.encode();
		// Keeps the tree as well as its encoding; fValid becomes true only after encode()
		// returned, because an encoding failure throws out of this method first.
		snmpPacket.fASN = packet;
		/// Okay, strictly speaking this is a potentially valid OID if it's in the right format. But is it valid when it comes back on the wire?
		///  If it is a valid response, the response packet ctor decoding it should set it to valid.
		snmpPacket.fValid = true;
		return snmpPacket;
	}
	/** Create a SNMP response packet enclosing decoded data from an SNMP response */
	public static SNMPPacket decodeResponse(ByteBuffer packet) {

		// Can only decode 'get' responses
		SNMPPacket response = new SNMPPacket(packet);
		try {
			// The response already wraps the buffer, so a rejected or partly parsed message still
			// comes back with its raw bytes; ASN.decode returns null on truncated data, which
			// fails the instanceof check.
			ASN asn = ASN.decode(packet);
			if (asn instanceof ASNSequence) {	// Weak check
				final ASNSequence asnSeq = (ASNSequence) asn;
				// This looks like an ASN representation of an SNMP packet
				if (asnSeq.size() >= 3) {
					response.fSNMPVersion = asnSeq.get(0).asInt(); // It's an SNMP packet.
					if (response.fSNMPVersion != 3) { // Version 1 or 2c
						response.fCommunityString = asnSeq.get(1).asString();
						// Treat the third element as a request-response sequence
						ASNSequence rw = (ASNSequence) asnSeq.get(2);
						// Verify that we have a GetResponse packet
						if (rw.getType() != ASNSNMPType.GET_RESPONSE) {
							// Returning here skips the fValid = true at the end, so
							// non-GetResponse PDUs, short PDUs and bindings lacking an OID or
							// value all come back without being marked valid.
							return response;
						}
						// Now verify that we have at least four elements here
						if (rw.size() < 4) {
							// The size check guards the four reads below: request id, error
							// status, error index and the binding list.
							return response;
						}
						// Move onto the next level down and extract response values.
						response.fSequence = rw.get(0).asInt();
						response.fErrorStatus = rw.get(1).asInt();
						response.fErrorIndex = rw.get(2).asInt();
						// Unwrap to binding wrapper ...
						final ASNSequence tlw = (ASNSequence)rw.get(3);
						// .. and get next-level wrapper ..
						final ASNSequence nlw = (ASNSequence)tlw.get(0);
						// ... and yank what we want.
						if (nlw.size() < 2) {
							return response;
						}
						// Only the first variable binding is read; any further bindings are
						// ignored.
						response.fOID = nlw.get(0).asOID();
						response.fValue = nlw.get(1);
					} else { // Version 3
						ASNSequence globalData = (ASNSequence) asnSeq.get(1);
						// msgID is stored twice, as fMsgID and as fSequence, because
						// getNextRequest put the version 3 request id there.
						response.fMsgID = globalData.get(0).asInt();
						response.fSequence = globalData.get(0).asInt();
						response.fMsgMaxSize = globalData.get(1).asInt();
						// clipBer strips the header and slack that asByteArray adds, leaving the
						// flag bytes as received.
						response.fMsgFlags = clipBer(globalData.get(2).asByteArray());
						response.fMsgSecurityModel = globalData.get(3).asInt();
						// End of msgGlobalData, start of msgSecurityParameters
						ByteBuffer buf = ByteBuffer.wrap(asnSeq.get(2).asByteArray());
						// asByteArray re-encodes the octet string with its tag; skipping that tag
						// leaves the buffer at the octet string's length byte, and the inner
						// sequence becomes v3sec's first element.
						buf.get(); // Skip octet string header
						ASNSequence v3sec = ASNSequence.getOctetString();
						v3sec.decodeSequence(buf);
						ASNSequence authEngineID = (ASNSequence) v3sec.get(0);

						// Element order mirrors the request: engine id, boots, time, user name,
						// authentication and privacy parameters.
						response.fMsgAuthoritativeEngineID = clipBer(authEngineID.get(0).asByteArray());
						response.fMsgAuthoritativeEngineBoots = authEngineID.get(1).asInt();
						response.fMsgAuthoritativeEngineTime = authEngineID.get(2).asInt();
						response.fMsgUserName = authEngineID.get(3).asString();
						response.fMsgAuthenticationParameters = clipBer(authEngineID.get(4).asByteArray());
						response.fMsgPrivacyParameters = clipBer(authEngineID.get(5).asByteArray());
						
						ASNSequence msgData = (ASNSequence) asnSeq.get(3);
						response.fContextEngineID = clipBer(msgData.get(0).asByteArray());
						response.fContextName = msgData.get(1).asString();
						ASNSequence reportPdu = (ASNSequence) msgData.get(2);
						// Only a REPORT PDU is parsed further; any other PDU type returns before
						// fValid is set.
						if (reportPdu.getType() != ASNSNMPType.REPORT) {
							return response;
						}
						// Index 0, the PDU request id, is skipped because fSequence already holds
						// msgID.
						response.fErrorStatus = reportPdu.get(1).asInt();
						response.fErrorIndex = reportPdu.get(2).asInt();
						ASNSequence tlw = (ASNSequence)reportPdu.get(3);
						final ASNSequence nlw = (ASNSequence)tlw.get(0);
						response.fOID = nlw.get(0).asOID();
						response.fValue = nlw.get(1);
					}
					response.fValid = true;
				}
			}
		} catch (RuntimeException ex) {
			// Runtime failures such as a ClassCastException from a wrong element type are logged,
			// and the partly filled response is returned without fValid being set to true here.
			fLogger.error("Invalid value returned in PDU: " + ex.getMessage(), ex);
		}
		// C'est fini. Return what we've got.
		return response;
	}

	private static byte[] clipBer(byte[] arr) {
		// Relies on asByteArray's layout for content under 128 bytes: two header bytes in front
		// and three unused bytes behind. A one-byte flags value gives a 6-byte array (tag, 0x01,
		// flag, 0, 0, 0) and this returns just the flag; an empty string gives an empty array.
		return Arrays.copyOfRange(arr, 2, arr.length - 3);
	}
	/**
	 * Properties.
	 * @return    Returns the community string
	 */
	public String getCommunityString() {

		return fCommunityString;
	}
	/**
	 * Decoded error index or zero.
	 * @return int
	 */
	public int getErrorIndex() {

		return fErrorIndex;
	}
	/**
	 * Decoded error status or zero.
	 * @return int
	 */
	public int getErrorStatus() {

		return fErrorStatus;
	}
	/**
	 * Decoded OID
	 * @return    OID or null
	 */
	public OID getOID() {

		return fOID;
	}
	/**
	 * Return sequence number.
	 * @return  Sequence number
	 */
	public int getSequence() {

		return fSequence;
	}
	/**
	 * Return version ... 1 for v2
	 * @return    Version
	 */
	public int getSNMPVersion() {

		// The version integer as read from the message, or as passed to getNextRequest.
		return fSNMPVersion;
	}
	/**
	 * Returns the decoded value
	 * @return    Value
	 */
	public ASN getValue() {

		return fValue;
	}
	/** Returns the encoded packet buffer */
	@Override
	public ByteBuffer getByteBuffer() {

		// The stored buffer itself: for requests it was flipped by encode() and starts at position
		// 0; for responses it is the received buffer after parsing.
		return fEncoded;
	}

	public int getMsgAuthoritativeEngineBoots() {

		return fMsgAuthoritativeEngineBoots;
	}

	public int getMsgAuthoritativeEngineTime() {

		return fMsgAuthoritativeEngineTime;
	}

	public byte[] getMsgAuthoritativeEngineID() {

		// Returns the stored array itself, not a copy, so changes made by a caller are visible
		// through this packet.
		return fMsgAuthoritativeEngineID;
	}

	public byte[] getMsgFlags() {

		return fMsgFlags;
	}

	public int getMsgID() {

		return fMsgID;
	}

	public int getMsgMaxSize() {

		return fMsgMaxSize;
	}

	public byte[] getMsgAuthenticationParameters() {

		return fMsgAuthenticationParameters;
	}
	public byte[] getMsgPrivacyParameters() {

		return fMsgPrivacyParameters;
	}
	public int getMsgSecurityModel() {

		return fMsgSecurityModel;
	}
	public byte[] getContextEngineID() {

		return fContextEngineID;
	}
	public String getContextName() {

		return fContextName;
	}
	public String getMsgUserName() {

		return fMsgUserName;
	}
}
