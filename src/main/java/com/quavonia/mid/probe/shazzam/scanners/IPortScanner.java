/*
 * A phase-driven scanner of one service on one address, run by PortScannerEngine.
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.ScanResult;
import com.draritra.commons.networks.IPAddressV4;

import java.util.Map;

public interface IPortScanner {
    void init(Map params);

    boolean hasNextPhase();

    void nextPhase();

    /** When the current phase is over (epoch milliseconds). */
    long phaseCompleteTimeMs();

    ScanResult getResult();

    IPAddressV4 getIP();

    int getPort();

    /** Adds the scan's findings ("result", addresses, names...) to the map as strings. */
    void addInfo(Map info);
}
