/*
 * One port-probe service of a specification: its name, port, transport, the scanner class that
 * probes it (a simple name in the scanners package) and any service-registry queries (an
 * <slpQuery> element is decoded by SLPQuery.XmlParser).
 */
package com.quavonia.mid.probe.shazzam;

import com.quavonia.mid.probe.shazzam.scanners.IPortScanner;
import com.quavonia.mid.probe.shazzam.service_registry_query.SLPQuery;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class Service {
    private static final String SCANNER_PACKAGE = "com.quavonia.mid.probe.shazzam.scanners.";

    private final String fProbeName;
    private final String fName;
    private final String fScanner;
    private final Integer fPort;
    private final TransportProtocol fProtocol;
    private final List<IServiceRegistryQuery> fQueries = new ArrayList<IServiceRegistryQuery>();

    /** Builds the service from a <portprobe> element and its <service> child. */
    Service(Element portProbe, Element service) {
        fProbeName = text(portProbe, "name");
        fScanner = text(portProbe, "scanner");
        fName = text(service, "name");
        String port = text(service, "port");
        fPort = port == null ? null : Integer.valueOf(port.trim());
        fProtocol = TransportProtocol.parse(text(service, "type"));
        NodeList slp = portProbe.getElementsByTagName("slpQuery");
        for (int i = 0; i < slp.getLength(); i++)
            fQueries.add(new SLPQuery.XmlParser().decode((Element) slp.item(i)));
    }

    private static String text(Element e, String tag) {
        NodeList nl = e.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
    }

    public String getProbeName() { return fProbeName; }
    public String getName() { return fName; }
    public String getScannerName() { return fScanner; }
    public Integer getPort() { return fPort; }
    public TransportProtocol getProtocol() { return fProtocol; }

    public List<IServiceRegistryQuery> getServiceRegistryQueries() {
        return fQueries;
    }

    /** A new, uninitialized scanner of this service's scanner class. */
    public IPortScanner getPortScannerInstance() {
        try {
            return (IPortScanner) Class.forName(SCANNER_PACKAGE + fScanner).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create port scanner " + fScanner, e);
        }
    }

    /** True if the scanner is of this service's scanner class and scans its port. */
    boolean matches(IPortScanner scanner) {
        return scanner.getClass().getSimpleName().equals(fScanner)
                && (fPort == null || fPort.intValue() == scanner.getPort());
    }
}
