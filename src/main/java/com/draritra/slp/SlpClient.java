/*
 * Sends SLP requests to one agent (directory or service agent) over TCP or UDP and returns the
 * parsed replies. TCP messages are framed by the 24-bit length in the SLP header; a UDP reply is
 * one datagram of at most the configured MTU.
 */
package com.draritra.slp;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpRequest;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class SlpClient {
    private static final Logger fLogger = LoggerFactory.getLogger(SlpClient.class);
    private static final AtomicInteger XID = new AtomicInteger((int) (System.nanoTime() & 0x7fff));

    private final SlpProperties fProperties;
    private final InetAddress fAddress;
    private final int fPort;
    private final TransportProtocol fProtocol;
    private Socket fSocket;

    public SlpClient(SlpProperties properties, InetAddress address, int port, TransportProtocol protocol) {
        fProperties = properties;
        fAddress = address;
        fPort = port;
        fProtocol = protocol;
    }

    public SlpServiceReply request(SlpServiceRequest request) throws SlpException {
        return new SlpServiceReply(exchange(request));
    }

    public SlpAttributeReply request(SlpAttributeRequest request) throws SlpException {
        return new SlpAttributeReply(exchange(request));
    }

    private byte[] exchange(SlpRequest request) throws SlpException {
        int xid = XID.incrementAndGet() & 0xffff;
        byte[] message = request.toBytes(xid);
        if (fProperties.isDebug())
            fLogger.debug("SLP " + fProtocol + " " + fAddress.getHostAddress() + ":" + fPort + " <- " + request + " (xid " + xid + ")");
        try {
            byte[] reply = fProtocol == TransportProtocol.TCP ? exchangeTcp(message) : exchangeUdp(message);
            if (fProperties.isDebug())
                fLogger.debug("SLP reply of " + reply.length + " bytes for xid " + xid);
            return reply;
        } catch (IOException e) {
            throw new SlpException("SLP request to " + fAddress.getHostAddress() + ":" + fPort + " failed: " + e.getMessage(), e);
        }
    }

    /** Sends over the client's TCP connection, opened on first use and kept until close. */
    private synchronized byte[] exchangeTcp(byte[] message) throws IOException {
        try {
            if (fSocket == null) {
                fSocket = new Socket();
                fSocket.connect(new InetSocketAddress(fAddress, fPort), fProperties.getTimeoutMS());
                fSocket.setSoTimeout(fProperties.getTimeoutMS());
            }
            OutputStream out = fSocket.getOutputStream();
            out.write(message);
            out.flush();
            DataInputStream in = new DataInputStream(fSocket.getInputStream());
            byte[] head = new byte[5];
            in.readFully(head);
            int length = ((head[2] & 0xff) << 16) | ((head[3] & 0xff) << 8) | (head[4] & 0xff);
            if (length < 5)
                throw new IOException("invalid reply length " + length);
            byte[] reply = Arrays.copyOf(head, length);
            in.readFully(reply, 5, length - 5);
            return reply;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** Closes the TCP connection, if one is open. */
    public synchronized void close() {
        if (fSocket != null) {
            try {
                fSocket.close();
            } catch (IOException e) {
                fLogger.debug("SLP: close failed: " + e.getMessage());
            }
            fSocket = null;
        }
    }

    private byte[] exchangeUdp(byte[] message) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(fProperties.getTimeoutMS());
            socket.send(new DatagramPacket(message, message.length, fAddress, fPort));
            DatagramPacket reply = new DatagramPacket(new byte[fProperties.getMTU()], fProperties.getMTU());
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }
}
