/*
 * The services of a port-probe specification (<portprobes><portprobe>...<service>...), in
 * document order.
 */
package com.quavonia.mid.probe.shazzam;

import com.quavonia.mid.probe.shazzam.scanners.IPortScanner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class Services {
    private final List<Service> fServices = new ArrayList<Service>();

    public Services(Document doc) {
        NodeList probes = doc.getElementsByTagName("portprobe");
        for (int i = 0; i < probes.getLength(); i++) {
            Element probe = (Element) probes.item(i);
            NodeList svcs = probe.getElementsByTagName("service");
            for (int j = 0; j < svcs.getLength(); j++)
                fServices.add(new Service(probe, (Element) svcs.item(j)));
        }
    }

    public List services() {
        return fServices;
    }

    public Service getServiceFromScanner(IPortScanner scanner) {
        for (Service s : fServices)
            if (s.matches(scanner))
                return s;
        return null;
    }
}
