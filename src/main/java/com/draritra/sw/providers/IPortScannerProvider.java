/*
 * Scans ports of the target host.
 */
package com.draritra.sw.providers;

import com.draritra.sw.dto.CommunicationPortDTO;

import java.util.Map;

public interface IPortScannerProvider {
    void setHost(String host);

    /** Scans a comma separated list / ranges ("22,80,8000-8010") of the given protocol. */
    Map<Integer, CommunicationPortDTO> scanPorts(String ports, ProtocolFamily protocol);
}
