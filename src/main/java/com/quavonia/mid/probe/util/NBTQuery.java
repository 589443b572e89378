/*
 * Sends one NetBIOS query over UDP to an IPv4 address and parses the reply for a host name and a
 * domain name. query() passes the address text to nb_resolve, which sends the datagram from
 * nb_buildDatagram and hands the socket to nb_getResponse; nb_getName then scans the received
 * bytes and fills the two fields the getters return. Send, receive and timeout failures are
 * swallowed, so callers see them only as null names.
 */
package com.quavonia.mid.probe.util;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/*
 * WARNING: This class, without modification, cannot support IPv6, as NetBios requires IPv4,
 *
 * Enough adaption to make this class conform to IPV4 has been made to assume that the incoming
 * IP string is a properly formatted IPv4
 *
 */

public class NBTQuery implements IDiscoveryConstants {

	private static final Logger	fLogger			= LoggerFactory.getLogger(NBTQuery.class);

	/**
	 * Bits of the 16-bit flag word after each name entry; for flags 0x8400 both group and active
	 * are set.
	 */
	private static final int	GROUP_MASK				= 0x8000;
	private static final int	ACTIVE_MASK				= 0x0400;

    //Header must match
	private static final byte[] RESPONSE_HEADER = {
		0x41, 0x00, 0x00, 0x21,
		0x00, 0x01,
		0x00, 0x00,
		0x00, 0x00
	};

	/**
	 * Type codes that let an active, non-group name become the host name.
	 */
	private static final int WORKSTATION_NAME_TYPES[] = {
		0x00,
		0x20,
	};

	/**
	 * Type codes that let an active group name become the domain name.
	 */
	private static final int DOMAIN_NAME_TYPES[] = {
		0x00,
		0x1B,
		0x1C
	};

	private static boolean DEBUG = false;

	/**
	 * Set by the first matching entry and never cleared, so a later query() on the same instance
	 * only fills a field that is still null.
	 */
	private String fHostName;
	private String fDomainName;

	public NBTQuery() {
	}

	public void query(IPAddressV4 ip) {
		if (ip == null)
			throw new IllegalArgumentException("Parameter ip may not be null!");

		nb_resolve(ip.getAddressAsString());
	}

	private void nb_resolve(String ipAddr) {
		debug("NBTQuery: ipAddress: " + ipAddr);
		// ask for response on same socket that query is made
		try (DatagramSocket socket = new DatagramSocket()) {
			// send query datagram message
			InetAddress address        = InetAddress.getByName(ipAddr);
			String queryString         = nb_buildDatagram();
			int msglen                 = queryString.length();
			byte[] message             = new byte[msglen];
			message                    = queryString.getBytes(StandardCharsets.ISO_8859_1);
			// Sent to UDP port 137 from an ephemeral local port; the reply is read back on this
			// same socket.
			DatagramPacket packet      = new DatagramPacket(message, msglen, address, 137);
			// supress waiting forever for a response
			socket.setSoTimeout(1500);
			socket.send(packet);
			nb_getResponse(socket);

		} catch (IOException e) { }
	}// end resolve

	private void nb_getResponse(DatagramSocket socket) {
        // Reply bytes beyond 1024 are dropped by the receive, so name entries past that point are
        // never parsed.
        byte[] buffer = new byte[1024];
		try {
			// receive server's response
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// Blocks at most the 1500 ms set in nb_resolve; a timeout raises
			// SocketTimeoutException, an IOException, which is swallowed so no parsing happens.
			socket.receive(packet);
			nb_getName(packet.getData(), packet.getLength());
		} catch (IOException e) { }
	}// end getResponse

    /**
     * Assembles the request as a String: six two-char header fields, the encoded name ending in a
     * zero byte, then the query type and class.
     */
    private String nb_buildDatagram() {
		// 16bits of transaction id field
		char TransID[] = {0x1 , 0xf8};
		//Flags
		char Flags[] = {0x0 , 0x1};

		char Questions[] = {0x0 , 0x1};
		char AnswerRR[] = {0x0 , 0x0};
		char AuthRR[] = {0x0 , 0x0};
		char AddRR[] = {0x0 , 0x0};

		char Name[] = {
				0x20 ,			//Length
				0x43 , 0x4b ,	//First half of '*'

				0x41 , 0x41 , 0x41 , 0x41 , //Padding
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 , 0x41 , 0x41 ,
				0x41 , 0x41 ,
				0x0 };  //End of name


		char Type[] = {0x0 , 0x21};
		char Class[] = {0x0 , 0x01};

		return new String(TransID) +
	 	   new String(Flags) +
		   new String(Questions) +
		   new String(AnswerRR) +
		   new String(AuthRR) +
		   new String(AddRR) +
		   new String(Name) +
		   new String(Type) +
		   new String(Class);
		}

	private void nb_getName(byte data[], int dlen) {
		String	name;
		int		pos = 0;
		int		names;
		int		flags;
		int		type;
		boolean	group;
		boolean	active;

		if (data == null || dlen <= 0)
			return;

        //Seek the full response header
		while (pos < dlen - RESPONSE_HEADER.length)
		{
            byte[] window = new byte[RESPONSE_HEADER.length];
            System.arraycopy(data, pos, window, 0, RESPONSE_HEADER.length);

            if (Arrays.equals(RESPONSE_HEADER, window))
			{
                break;
			}

			pos++;
		}
		pos += 12;  //Move past header
		// Start message parsing
		
		// Number of names
		names = getByte(data, pos++);
		
		debug("NBTQuery: numNames: " + names);

		// For each name, if we've not yet retrieved a hostname or domain name, try get it
		for (int n = 0; n < names; n++)
		{
			// Each entry is 18 bytes: a 15-byte name, one type byte and two flag bytes, so an
			// entry at p has its type at p+15, flags at p+16 and p+17, and the next entry at p+18.
			name = safeName(data, pos);		
			// Advance to code
			pos += 15;
			// Code
			type   = getByte(data, pos++);
			
			flags = getByte(data, pos++) << 8;
			flags |= getByte(data, pos++);

			group  = ((flags & GROUP_MASK) != 0);
			active = ((flags &ACTIVE_MASK) != 0);
			
			debug("NBTQuery: name: " + name + ", flags: " + Integer.toHexString(flags) + ", code: " + type + ", active: " + active + ", group: " + group);
			
			// If host name not set yet, the code matches a desired workstation type, and is active, store this is the host name
			if (fHostName == null && active && !group && isOneOf(type, WORKSTATION_NAME_TYPES))
			{
				fHostName = name;
			}
			
			// If domain name not set yet, the code matches a desired domain type, and is active, store this is the domain name
			if (fDomainName == null && active && group && isOneOf(type, DOMAIN_NAME_TYPES))
			{
				fDomainName = name;
			}
			
			// If both the host name and domain name are retrieved, no more work to do
			if (fHostName != null && fDomainName != null)
				break;
		}

		return;
	}// end getName

	/**
	 * Returns true if test is one of the possibles, false otherwise
	 */
	private boolean isOneOf(int test, int[] possibles)
	{
		for (int i = 0; i < possibles.length; i++)
		{
			if (test == possibles[i])
				return true;
		}
		
		return false;
	}
	
	/**
	 * Return the byte at the provided offset of the data byte array
	 */
	private int getByte(byte[] data, int offset)
	{
		// Java bytes are signed, so the mask maps 0x84, read as -124, to 132.
		return data[offset] & 0xFF;
	}
	
	/**
	 * Return the next NetBIOS name
	 */
	private String safeName(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		// Reads exactly 15 bytes, drops characters below 0x20 and trims the space padding, so the
		// name may come back shorter or empty.
		for (int i=0; i<15; i++) {
			char c = (char) getByte(data, offset + i);
			if (c >= 0x20) {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	public String getDomainName() {
		return fDomainName;
	}

	public String getHostName() {
		return fHostName;
	}
	
	private void debug(String msg)
	{
		if (!DEBUG)
			return;
		
		fLogger.debug(msg);		
	}
}// class NBTQuery
