/*
 * Port scanner provider: TCP ports are probed with a connect attempt; UDP ports with an empty
 * datagram, where an ICMP "port unreachable" reply marks the port closed and silence leaves it
 * "open|filtered" (reported as not open).
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.dto.CommunicationPortDTO;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortScannerProvider implements IPortScannerProvider, MIDServerDiscoveryProvider {

    private static final int TIMEOUT_MS = 2000;

    private String host;
    private final LinkedHashSet<String> permissionProblems = new LinkedHashSet<String>();

    @Override public void setHost(String host) { this.host = host; }

    @Override
    public Map<Integer, CommunicationPortDTO> scanPorts(String ports, ProtocolFamily protocol) {
        Map<Integer, CommunicationPortDTO> result = new LinkedHashMap<Integer, CommunicationPortDTO>();
        if (host == null || ports == null)
            return result;
        for (Integer port : parsePorts(ports)) {
            String state = protocol == ProtocolFamily.UDP ? scanUdp(port) : scanTcp(port);
            result.put(port, new CommunicationPortDTO(port, null, host, String.valueOf(port), protocol.name().toLowerCase(), state, null));
        }
        return result;
    }

    static Set<Integer> parsePorts(String ports) {
        Set<Integer> result = new LinkedHashSet<Integer>();
        for (String part : ports.split(",")) {
            String p = part.trim();
            if (p.isEmpty())
                continue;
            int dash = p.indexOf('-');
            if (dash > 0) {
                int from = Integer.parseInt(p.substring(0, dash).trim());
                int to = Integer.parseInt(p.substring(dash + 1).trim());
                for (int i = from; i <= to; i++)
                    result.add(i);
            } else {
                result.add(Integer.parseInt(p));
            }
        }
        return result;
    }

    private String scanTcp(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return "open";
        } catch (SocketTimeoutException e) {
            return "filtered";
        } catch (IOException e) {
            return "closed";
        }
    }

    private String scanUdp(int port) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(TIMEOUT_MS);
            s.connect(InetAddress.getByName(host), port);
            s.send(new DatagramPacket(new byte[0], 0));
            s.receive(new DatagramPacket(new byte[512], 512));
            return "open";
        } catch (PortUnreachableException e) {
            return "closed";
        } catch (SocketTimeoutException e) {
            return "open|filtered";
        } catch (IOException e) {
            return "closed";
        }
    }

    @Override public void setCredentials(List<Credential> credentials) { }
    @Override public void setCredAffinity(String credId) { }
    @Override public void setPortAffinity(String portAffinity) { }
    @Override public Credential getSuccessCred() { return null; }
    @Override public void changeUser(Credential credential) { }
    @Override public void unchangeUser() { }
    @Override public void addPermissionProblem(String problem) { permissionProblems.add(problem); }
    @Override public LinkedHashSet<String> getPermissionProblems() { return permissionProblems; }
    @Override public void terminate() { }
}
