/*
 * Models one ASN.1 BER element as used in SNMP messages: a tag built from class, constructed flag
 * and type code, plus a value held as a Long, String, OID or null. Factory methods build primitive
 * values, and encode() serialises them on demand into fEncoded as tag, length and content bytes.
 * decode() reads a tag from a buffer and either builds a primitive here or hands constructed
 * elements to ASNSequence. Encoders cache their output in fEncoded, so length() and
 * ensureEncoded() reuse the first encoding. Decoding advances the caller's buffer position past
 * every byte it consumes.
 */
package com.quavonia.mid.probe.shazzam.packets;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encode and decode ASN.1 for SNMP.
 */
public class ASN {

	/** Useful */
	protected static final int                          BYTE_MASK = 0xff;

	/** Encoded tag byte: class, constructed flag and type code */
	protected int                                       fTypeID;
	/** Class of this ASN */
	protected ASNClass									fClass;
	/** True if this is a sequence / constructor ASN */
	protected boolean									fSequence;
	/** Type of this ASN */
	protected ASNType									fType;
	/** If at all ... */
	protected Object                                    fValue;
	/** Encoded ASN */
	protected ByteBuffer                                fEncoded;

	/** Creates a primitive ASN of the given class and type */
	protected ASN(ASNClass asnClass, ASNType decodedType) {
		this(asnClass, false, decodedType);
	}
	/** Creates an ASN of the given class and type */
	protected ASN(ASNClass asnClass, boolean sequence, ASNType decodedType) {

		fClass = asnClass;
		fSequence = sequence;
		fType = decodedType;
		// The tag byte is the OR of the class code, 0x20 for a constructed element, and the type
		// code; decode() reads the same 0x20 bit back to choose between ASN and ASNSequence.
		fTypeID = fClass.getCode() |
		  (fSequence ? 0x20 : 0) |
		    fType.getCode();
	}

	/**
	 * Builds an 'Integer' ASN
	 * @param value  The value of the integer
	 * @return  An ASN for the value passed
	 */
	public static ASN getInteger(long value) {

		ASN result = new ASN(ASNClass.UNIVERSAL, false, ASNUniversalType.INTEGER);
		// Stored as a boxed Long because asInt() and encodeInteger() both cast fValue back to
		// Long.
		result.fValue = Long.valueOf(value);
		return result;
	}
	/**
	 * Generate an ASCII string ASN.
	 * @param password   The to-be-converted password
	 * @return  An octet string ASN holding the value
	 */
	public static ASN getASCIIString(String password) {

		if (null == password) throw new IllegalArgumentException("Parameter 'password' may not be null!");
		ASN result = new ASN(ASNClass.UNIVERSAL, false, ASNUniversalType.OCTET_STRING);
		// Held as a String; encodeASCIIString later writes the low eight bits of each char, one
		// byte per char.
		result.fValue = password;
		return result;
	}
	/**
	 * Builds a OID ASN.
	 * @param oid    Parsed OID object to be converted
	 * @return    Returns a new ASN object (does no conversion)
	 */
	public static ASN getOID(OID oid) {

		if (null == oid) throw new IllegalArgumentException("Parameter oid may not be null!");
		// Conversion is deferred to encodeOID, which reads oid.raw() when the element is encoded.
		ASN result = new ASN(ASNClass.UNIVERSAL, false, ASNUniversalType.OID);
		result.fValue = oid;
		return result;
	}
	/**
	 * Build null ASN.
	 * @return  A null ASN.
	 */
	public static ASN getNull() {

		// A NULL carries no value; encodeNull writes only the tag and a zero length.
		ASN result = new ASN(ASNClass.UNIVERSAL, false, ASNUniversalType.NULL);
		result.fValue = null;
		return result;
	}

	/**
	 * Properties.
	 */
	public int asInt() {

		// Casts to Long, so string, OID or sequence values throw ClassCastException; values
		// outside int range keep only their low 32 bits.
		return ((Long) fValue).intValue();
	}
	public String asString() {

		return (fValue instanceof String) ? (String) fValue : fValue.toString();
	}
	public byte[] asByteArray() {

		// Re-encodes the value as an octet string and returns the whole backing array, not just
		// the bytes up to the limit. For a 3-char string that is a tag byte, a length byte, 3
		// content bytes and 3 trailing zero bytes left over from the length+5 allocation, which is
		// the layout SNMPPacket.clipBer strips. This call also replaces fEncoded.
		return encodeASCIIString().array();
	}
	public OID asOID() {
		
		return (OID) fValue;
	}

	/**
	 * Does the work of encoding the ASN.
	 * @return   A buffer holding the encoded ASN
	 */
	public ByteBuffer encode() {


		// Constructed elements are rejected here; the class checks then pick the per-class
		// encoder, and a BufferOverflowException from an undersized buffer is rethrown as
		// ASNEncodingException carrying this element's description.
		if (fSequence) throw new IllegalStateException("ASN.encode() invoked for sequence");
		try {
			if (fClass == ASNClass.UNIVERSAL) return encodeUniversal();
			if (fClass == ASNClass.CONTEXT_SPECIFIC) return encodeContextSpecific();
			if (fClass == ASNClass.APPLICATION) return encodeApplication();
			if (fClass == ASNClass.PRIVATE) return encodePrivate();
			throw new IllegalStateException("Unknown ASN class");
		}
		catch (BufferOverflowException ex) {
			throw new ASNEncodingException("Problem encdoing ASN: " + toString(), ex);
		}
	}

	/**
	 * Does the heavy lifting for the primitive decoder.
	 * 
	 * @return  An ASN representing the next element of the packet or null
	 *          if some problem was encountered
	 */
	public static ASN decode(ByteBuffer buf) {

		ASN result = null;
		// Masks the signed byte to 0..255 before the class bits are decoded and bit 0x20 is tested
		// for a constructed element.
		int tag = BYTE_MASK & buf.get();
		ASNClass cl = ASNClass.decode(tag);
		boolean constructor = (tag & 0x20) != 0;
		try {
			// Only universal and context-specific constructed elements and universal and
			// application primitives are decoded; the other combinations throw
			// IllegalStateException, which is not caught here, unlike buffer underflow.
			if (constructor) {
				if (cl == ASNClass.UNIVERSAL) {
					result = new ASNSequence(cl, ASNUniversalType.decode(tag));
					((ASNSequence)result).decodeSequence(buf);
				} else if (cl == ASNClass.CONTEXT_SPECIFIC) {
					result = new ASNSequence(cl, ASNSNMPType.decode(tag));
					((ASNSequence)result).decodeSequence(buf);
				} else if (cl == ASNClass.APPLICATION) {
					throw new IllegalStateException("Cannot decode application class ASNs");
				} else if (cl == ASNClass.PRIVATE) {
					throw new IllegalStateException("Cannot decode private class  ASNs");
				}
			} else {
				if (cl == ASNClass.UNIVERSAL) {
					result = new ASN(cl, constructor, ASNUniversalType.decode(tag));
					result.decodeUniversal(buf);
				} else if (cl == ASNClass.APPLICATION) {
					result = new ASN(cl, constructor, ASNApplicationType.decode(tag));
					result.decodeApplication(buf);
				} else if (cl == ASNClass.CONTEXT_SPECIFIC) {
					throw new IllegalStateException("Cannot decode context-specific class primitive ASNs");
				} else if (cl == ASNClass.PRIVATE) {
					throw new IllegalStateException("Cannot decode private class primitive ASNs");
				}
			}
		} catch (BufferUnderflowException ex) {
			// Ran out of data: give up and let the caller handle the null result.
			result = null;
		}
		// Null only when the buffer ran out mid-element or the class matched no branch; the buffer
		// position is then left wherever reading stopped.
		return result;
	}

	/**
	 * Call encode and find out how long this ASN is in bytes.
	 * @return   Length of the encoded ASN
	 */
	public int length() {

		// Encodes at most once per instance; each encoder flips its buffer, so the limit is the
		// byte count, e.g. 3 for the integer 5: tag, length 1 and one content byte.
		ensureEncoded();
		return fEncoded.limit();
	}
	/**
	 * Returns the decoded value.
	 * @return   Decoded object / primitive or null.
	 */
	public Object getValue() {

		return fValue;
	}
	/**
	 * Returns this ASN's type.
	 * @return   This ASN's type
	 */
	public ASNType getType() {

		return fType;
	}

	@Override
	public String toString() {


		StringBuilder result = new StringBuilder();
		// Prints class, Sequence or Primitive, type, then the value or "(no value)"; encode() uses
		// this text in its ASNEncodingException message.
		result.append(fClass.toString());
		result.append(" ");
		result.append(fSequence ? "Sequence" : "Primitive");
		result.append(" ");
		result.append(fType.toString());
		result.append(": ");
		if (fValue != null) result.append(fValue.toString());
		else result.append("(no value)");
		return result.toString();
	}

	/**
	 * Extension points.
	 */
	/** Encode universal types */
	protected ByteBuffer encodeUniversal() {

		// Only these four universal types have encoders; any other universal type ends in
		// IllegalStateException.
		if (fType == ASNUniversalType.INTEGER) return encodeInteger();
		if (fType == ASNUniversalType.OCTET_STRING) return encodeASCIIString();
		if (fType == ASNUniversalType.OID) return encodeOID();
		if (fType == ASNUniversalType.NULL) return encodeNull();
		throw new IllegalStateException("Unknown ASN type");
	}
	/** Encode context specific types */
	protected ByteBuffer encodeContextSpecific() {

		// Primitive context-specific, application and private elements cannot be encoded here, so
		// encode() fails for every class except universal.
		throw new IllegalStateException("Cannot encode context-specific class primitive ASNs");
	}
	/** Encode application types */
	protected ByteBuffer encodeApplication() {

		throw new IllegalStateException("Cannot encode application class primitive ASNs");
	}
	/** Encode private types */
	protected ByteBuffer encodePrivate() {

		throw new IllegalStateException("Cannot encode private class primitive ASNs");
	}
	/** Decode universal types */
	protected void decodeUniversal(ByteBuffer buf) {

		// Each decoder starts at the length byte, because decode() has already consumed the tag.
		if (fType == ASNUniversalType.INTEGER)	decodeInteger(buf);
		else if (fType == ASNUniversalType.OCTET_STRING) decodeASCIIString(buf);
		else if (fType == ASNUniversalType.OID) decodeOID(buf);
		else if (fType == ASNUniversalType.NULL) decodeNull(buf);
		else {
			throw new IllegalStateException("Unknown universal primitive type: " + fType);
		}
	}
	/** Decode application types */
	protected void decodeApplication(ByteBuffer buf) {

		// COUNTER32 shares decodeInteger, so its value is stored as a Long and read back with
		// asInt().
		if (fType == ASNApplicationType.COUNTER32) decodeInteger(buf);
		else {
			throw new IllegalStateException("Unknown application primitive type");
		}
	}

	/**
	 * Decoding and encoding below.
	 */
	/** Ensure this ASN has been encoded / created an encoded buffer */
	protected void ensureEncoded() {

		// encode() stores its result in fEncoded, so later calls reuse that buffer instead of
		// encoding again.
		if (fEncoded == null) encode();
	}
	/** Decodes the ASN.1 length */
	protected int decodeLen(ByteBuffer buf) {

		int b = buf.get();
		// The byte is signed, but the 0x80 and 0x7f masks still work: short form returns the low
		// seven bits, e.g. 0x05 gives 5; long form treats those bits as a count of big-endian
		// length bytes, e.g. 0x82 0x01 0x00 gives 256.
		if ((b & 0x80) == 0) return b & 0x7f;
		else {
			int len = b & 0x7f;
			int result = 0;
			while (len-- > 0) {
				result <<= 8;
				result += BYTE_MASK & (buf.get());
			}
			return result;
		}
	}
	/** Encode the ASN length */
	protected void encodeLen(ByteBuffer buf, int len) {

		if (len < 0x80) buf.put((byte) len);
		else {
			int ln = len;
			int numBytes;
			// Lengths below 128 used the short form above; here the loop drops leading bytes while
			// the top nine bits of ln are zero. Len 200 stops with numBytes 2 and writes 0x82 0x00
			// 0xC8, while len 0x1234 writes 0x82 0x12 0x34.
			for (numBytes = Integer.BYTES; numBytes > 0; numBytes--) {
				boolean zeroes = (ln & 0xff800000) == 0; // Skip leading zero bytes.
				if (!zeroes) break;
				ln <<= 8;
			}
			buf.put((byte)(0x80 | numBytes ));
			while (numBytes-- > 0) {
				// Emits the top byte of ln each round; the skip loop has already shifted the first
				// kept byte into bits 24..31.
				buf.put((byte) (ln >> 24));
				ln <<= 8;
			}
		}
	}

	/** Encodes integral values */
	protected ByteBuffer encodeInteger() {

		long val = (Long) fValue;
		/* Determine number of bytes represented. If the MSB is a one, we represent negative numbers and leading ones we
		 * don't care about. A native long has 8 bytes. */
		int numBytes = Long.BYTES;
		// Drops a leading byte while its top nine bits are all zero (positive) or all one
		// (negative), i.e. while the next byte alone still carries the sign, stopping at one byte.
		// For 200, after six shifts the top bits read 0x00C8..., so two bytes 0x00 0xC8 are
		// written; 5 shrinks to 0x05 and -1 to 0xFF.
		do {
			// If the sign bit is set, we have a negative number and want the MSB set. Otherwise a positive number and
			// want nothing in the MSB.
			boolean neg = (val & 0x8000000000000000L) != 0;
			// Sign bit is 1, is the leading byte just sign extension (all ones)?
			boolean ones = (val & 0xff80000000000000L) == 0xff80000000000000L;
			boolean zeroes = (val & 0xff80000000000000L) == 0;
			if (((!neg) & (!zeroes))
					| (neg & (!ones))) { // This byte contains meaningful information.
				break;
			}
			val <<= Byte.SIZE;
		}
		while (--numBytes > 1);	// Always write at least one byte

		// Tag, a one-byte length (numBytes is at most 8, so under 128) and numBytes content bytes.
		fEncoded = ByteBuffer.allocate(numBytes + 2);
		fEncoded.put((byte)fTypeID);
		encodeLen(fEncoded, numBytes);
		while (numBytes-- > 0) {
			// val has been shifted so the first kept byte sits in bits 56..63.
			fEncoded.put((byte) (val >> 56));
			val <<= Byte.SIZE;
		}
		fEncoded.flip();	// Set position to zero, record number of bytes written
		return fEncoded;
	}
	protected void decodeNull(ByteBuffer buf) {

		decodeLen(buf);
		// Stores 0L rather than null, so asInt() on a decoded NULL returns 0.
		fValue = Long.valueOf(0);
	}
	/** Decodes an integral value */
	protected void decodeInteger(ByteBuffer buf) {

		long result = 0;
		int count = decodeLen(buf);
		boolean firstByte = true;
		while (count-- > 0) {
			result <<= Byte.SIZE;
			result += BYTE_MASK & (buf.get());
			// First byte decoded, do we have a negative number?
			if (firstByte) {
				// Set the signed bit, leading ones are ok.
				if ((result & 0x80) != 0) result |= 0xffffffffffffff00L;
				firstByte = false;
			}
		}
		fValue = Long.valueOf(result);
	}
	/** Encode an ASCII string */
	protected ByteBuffer encodeASCIIString() {

		String val = (String) fValue;
		// One tag byte, the length bytes and one byte per char; for strings under 128 chars only
		// two header bytes are used, leaving three unused bytes at the end of the array.
		fEncoded = ByteBuffer.allocate(val.length() + 5);
		fEncoded.put((byte) fTypeID);
		encodeLen(fEncoded, val.length());
		for (int i = 0; i < val.length(); i++) {
			fEncoded.put((byte) val.charAt(i));
		}
		fEncoded.flip();
		return fEncoded;
	}
	protected void decodeASCIIString(ByteBuffer buf) {

		int len = decodeLen(buf);
		StringBuilder result = new StringBuilder();
		while (len-- > 0) {
			// Each byte becomes a char 0..255, so encodeASCIIString's byte cast restores the same
			// bytes when asByteArray re-encodes the value.
			result.append(((char)(BYTE_MASK & buf.get())));
		}
		fValue = result.toString();
	}
	/** Encode an object identifier */
	protected ByteBuffer encodeOID() {

		OID oid = (OID) fValue;
		// Allow eight bytes per OID element
		long[] raw = oid.raw();
		// Scratch space of eight bytes per element; the first two arcs share one byte, e.g. 1.3
		// becomes 43.
		ByteBuffer oidBuf = ByteBuffer.allocate(Long.BYTES * oid.length());
		// Encode the first two parts of the OID.
		oidBuf.put((byte) ((raw[0] * 40) + raw[1]));
		// Encode the rest of the OID elements.
		for (int i = 2; i < raw.length; i++) {
			long el = raw[i];
			long tp = 0;
			// Emits the highest seven-bit group first and sets 0x80 on every byte except the last one
			// emitted; an arc below 128, e.g. 6, is the single byte 0x06.
			int shift = 0;
			while ((el >> (shift + 7)) > 0) shift += 7;
			do {
				tp = (el >> shift) & 0x7f;
				if (shift > 0) {
					tp |= 0x80;
				}
				oidBuf.put((byte)tp);
				shift -= 7;
			}
			while (shift >= 0);
		}
		// Now write this out for real.
		oidBuf.flip();
		// Ten spare bytes cover the tag and the length bytes; put(oidBuf) copies from position 0
		// up to the limit set by the flip above.
		fEncoded = ByteBuffer.allocate(10 + oidBuf.limit());
		fEncoded.put((byte)fTypeID);
		// And then we need to write how long the OID is.
		encodeLen(fEncoded, oidBuf.limit());
		fEncoded.put(oidBuf);
		fEncoded.flip();
		return fEncoded;
	}
	protected void decodeOID(ByteBuffer buf) {

		int len = decodeLen(buf);
		// doneAt marks the end of this element's content so the loop stops before the next
		// element; the first content byte splits back into two arcs, 43 giving 1 and 3.
		int doneAt = buf.position() + len;
		List<Long> parts = new ArrayList<Long>();
		int fd = BYTE_MASK & buf.get();
		parts.add(Long.valueOf(fd / 40));
		parts.add(Long.valueOf(fd % 40));
		while (buf.position() < doneAt) {
			long part = 0;
			byte thisByte = 0;
			do {
				// Each arc gathers seven bits per byte, most significant group first, until a byte
				// without 0x80 ends it.
				thisByte = buf.get();
				part <<= 7;
				part |= thisByte & 0x7f;
			}
			while ((thisByte & 0x80) != 0);
			parts.add(Long.valueOf(part));
		}
		fValue = new OID(parts);
	}
	/** Encode a null value */
	protected ByteBuffer encodeNull() {
		// Always exactly two bytes: the tag and a zero length.
		fEncoded = ByteBuffer.allocate(2);
		fEncoded.put((byte) fTypeID);
		fEncoded.put((byte) 0);
		fEncoded.flip();
		return fEncoded;
	}

}
