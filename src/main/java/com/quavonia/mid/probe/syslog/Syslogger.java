/*
 * Formats syslog lines into a 1500-character buffer and sends each one as a single UDP datagram to
 * the address fixed at construction. The short log overload writes a BSD-style line: priority, BSD
 * timestamp, host, app name with a colon, then the message. The long overload writes the versioned
 * structured form: priority, version, timestamp, host, app, process ID, message ID, then the
 * message. Each gen method adds its own leading space, so call order decides the layout; the
 * buffer is then flipped, encoded to ASCII and sent on a new socket per message, and send failures
 * are logged, not rethrown.
 */
package com.quavonia.mid.probe.syslog;

import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <pre>
 * From a host and Port, return a Syslogger that can be used to send 
 * well-formed and structured RFC-5424 messages to an external syslog
 * collector over UDP.
 * </pre>
 */

public class Syslogger  {

	private static String ASCII = "US-ASCII";
	private static String SYSLOG_TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static String SYSLOG_BSD_TIMESTAMP_PATTERN = "MMM dd HH:mm:ss";
	/**
	 * Capacity of the character buffer for one message; the message text is truncated to the space
	 * that remains after the header fields.
	 */
	private static int BUFFER_SIZE = 1500;
	private static byte QUESTION_MARK = (byte) '?';

	private SocketAddress fAddress;
	/**
	 * Optional value for the host field; when it is nil, the local host name is looked up again
	 * for each message.
	 */
	private String fSendingHost;

	public Syslogger(String host, int port) {
		// InetSocketAddress resolves the host name here, once, so every later message goes to that
		// address.
		fAddress = new InetSocketAddress(host, port);
	}

	/**
	 * Main logging method - this is to generate BSD style messages.  For more
	 * complex and structured messages, use the full method call.
	 */
	public void log(Calendar timestamp, String appName, int facility, int priority, String message) {

		// Each call gets a fresh buffer, which the gen calls below fill in order before getASCII
		// flips it.
		CharBuffer buff = CharBuffer.allocate(BUFFER_SIZE);
		genPriority(buff, facility, priority);
		genBSDTimestamp(buff, timestamp);
		genHostname(buff);
		genBSDAppName(buff, appName);
		genMsg(buff, message);
		transmit(getASCII(buff));
	}

	/**
	 * Main logging method - full structured message for syslog. This is what
	 * you use if all the attributes are desired.  For simpler messages,
	 * use the more restricted call.
	 */
	public void log(Calendar timestamp, String appName, int facility, int priority, String procID, String msgID, String message) {

		CharBuffer buff = CharBuffer.allocate(BUFFER_SIZE);
		genPriority(buff, facility, priority);
		genVersion(buff);
		genTimestamp(buff, timestamp);
		genHostname(buff);
		genAppName(buff, appName);
		genProcID(buff, procID);
		genMsgID(buff, msgID);
		genMsg(buff, message);
		transmit(getASCII(buff));
	}

	/**
	 * The priority value is calculated by first multiplying the Facility
	 * number by 8 and then adding the numerical value of the Severity.
	 * 
	 * For example, a kernel message (Facility=0) with a Severity of
	 * Emergency (Severity=0) would have a Priority value of 0.
	 * 
	 * Also, a “local use 4” message (Facility=20) with a Severity of Notice
	 * (Severity=5) would have a Priority value of 165. In this example,
	 * the PRI will appear as “<165>” in the syslog packet.
	 */
	private void genPriority(CharBuffer buff, int facility, int priority) {
		buff.put('<');
		int encodedVal = facility * 8 + priority;
		buff.put(Integer.toString(encodedVal));
		buff.put('>');
	}

	private void genVersion(CharBuffer buff) {
		// The version digit follows the closing '>' with no space, giving for example <165>1.
		buff.put('1');
	}

	/**
	 * For now, the timestamp information only has hour and minute granularity
	 * on the timezone offset.
	 */
	private void genTimestamp(CharBuffer buff, Calendar timestamp) {
		// Each call builds a new formatter and sets it to the calendar's own time zone, so the
		// offset reflects that zone rather than the JVM default.
		SimpleDateFormat sdf = new SimpleDateFormat(SYSLOG_TIMESTAMP_PATTERN);
		sdf.setCalendar(timestamp);
		sdf.setTimeZone(timestamp.getTimeZone());
		String ts = sdf.format(timestamp.getTime());
		buff.put(' ');
		buff.put(ts = ts.substring(0, ts.length() - 2));
		buff.put(':');
		buff.put(ts.substring(ts.length() - 2));
	}

	/**
	 * Generate BSD Timestamp - used if client wishes to write BSD compliant
	 * RFC-3164 messages.
	 */
	private void genBSDTimestamp(CharBuffer buff, Calendar timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat(SYSLOG_BSD_TIMESTAMP_PATTERN);
		sdf.setCalendar(timestamp);
		sdf.setTimeZone(timestamp.getTimeZone());
		// With a three-letter month, the day's first digit sits at index 4, so "Mar 05 10:00:00"
		// becomes "Mar  5 10:00:00".
		String ts = sdf.format(timestamp.getTime());

		// Use two spaces rather than zero if date is single digit
		if (ts.charAt(4) == '0')
			ts = ts.substring(0, 4) + ' ' + ts.substring(5);

		buff.put(ts);
	}

	private void genHostname(CharBuffer buff) {
		buff.put(' ');
		try {
			// A set fSendingHost skips the local lookup. The name is cut to 255 characters, and if
			// the lookup fails the field becomes '-'.
			String name = StringUtil.nil(fSendingHost) ? InetAddress.getLocalHost().getHostName() : fSendingHost;
			buff.put(normalize(name, 255));
		} catch (UnknownHostException e) {
			buff.put('-');
		}
	}

	private void genAppName(CharBuffer buff, String name) {
		buff.put(' ');
		buff.put(normalize(name, 48));
	}

	private void genBSDAppName(CharBuffer buff, String name) {
		buff.put(' ');
		// The BSD app name is neither normalized nor cut, and a colon follows it, as in " myapp:".
		buff.put(name);
		buff.put(':');
	}

	private void genProcID(CharBuffer buff, String id) {
		buff.put(' ');
		buff.put(normalize(id, 128));
	}

	private void genMsgID(CharBuffer buff, String id) {
		buff.put(' ');
		buff.put(normalize(id, 32));
	}

	private void genMsg(CharBuffer buff, String msg) {
		buff.put(' ');
		String text = msg == null ? "" : msg;
		buff.put(text, 0, Math.min(text.length(), buff.remaining()));
	}

	/**
	 * Guard against null, and truncate to the specified length.
	 */
	private String normalize(String str, int size) {
		// Nil input becomes '-', and longer values are cut; for example, a 60-character app name
		// keeps its first 48 characters, and a message ID keeps at most 32.
		return StringUtil.nil(str) ? "-" : str.substring(0, Math.min(str.length(), size));
	}

	private void transmit(byte[] msg) {

		// A new socket is opened for each message and closed by try-with-resources after the
		// single send; the datagram carries exactly the encoded bytes.
		try (DatagramSocket socket = new DatagramSocket()) {
			DatagramPacket packet = new DatagramPacket(msg, msg.length, fAddress);
			socket.send(packet);
		} catch (IOException e) {
			Log.error("Problem transmitting UDP syslog message: ", e);
		}
	}

	/**
	 * Flip CharBuffer and return it as ASCII bytes.  Any character that
	 * can't be represented in ASCII is substituted with a question mark.
	 */
	private byte[] getASCII(CharBuffer msg) {

		// flip sets the limit to the written length and the position to 0, so encoding covers only
		// what the gen methods appended.
		msg.flip();
		CharsetEncoder encoder = Charset.forName(ASCII).newEncoder();
		// Characters outside ASCII are sent as '?', so 'é' becomes '?', and malformed input is
		// dropped.
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		encoder.onMalformedInput(CodingErrorAction.IGNORE);
		encoder.replaceWith(new byte[] { QUESTION_MARK });
		try {
			ByteBuffer buff = encoder.encode(msg);
			// Exactly limit() bytes are copied out, because the encoder's output buffer can have
			// spare capacity.
			byte[] result = new byte[buff.limit()];
			buff.get(result);
			return result;
		} catch (CharacterCodingException e) {
			// An encoding error yields an empty array, which transmit still sends as a zero-length
			// datagram.
			return new byte[0];
		}
	}

	public void setSendingHost(String sendingHost) {
		fSendingHost = sendingHost;
	}



}
