/*
 * Resolves one name, the source parameter, to addresses by running a single ResolveDNS scanner and
 * reporting what it found. Unlike the chunked probes, probe builds the scanner and runs the engine
 * itself, inside a lock on ShazzamBase.class. It then writes a result holding the name, the
 * scanner's result and one ip_address element per returned address.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.shazzam.IShazzamConstants;
import com.quavonia.mid.probe.shazzam.PortScannerEngine;
import com.quavonia.mid.probe.shazzam.Service;
import com.quavonia.mid.probe.shazzam.Services;
import com.quavonia.mid.probe.shazzam.scanners.IPortScanner;
import com.draritra.commons.networks.IPCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class DNSNameResolver extends ShazzamBase implements IShazzamConstants {
  
  /**
   * A single service, so one scanner runs and results normally holds one entry.
   */
  private static final String DNS_PORT_PROBE_SPEC =
    "<portprobes>" +
      "<portprobe>" +
        "<name>resolve_dns</name>" +
        "<scanner>ResolveDNS</scanner>" +
        "<description>DNS Name Resolver</description>" +
        "<conditional>true</conditional>" +
        "<service>" +
          "<name>dns</name>" +
          "<port>53</port>" +
          "<type>TCP/UDP</type>" +
        "</service>" +
      "</portprobe>" +
    "</portprobes>";

  public DNSNameResolver(Map<String,String> parameters) {
    super(parameters);
  }

  @Override
  public void probe() {
    super.probe();
  
    debug("probe()");

    String name = getParameter("source");

    Document doc = XMLUtil.parse(DNS_PORT_PROBE_SPEC);
    Services services = new Services(doc);
    Map params = new HashMap(fParameters);
    params.put("regulator", fRegulator);

    List results;

    // Locking the ShazzamBase class object means no two blocks synchronized on it run at the same
    // time, across all instances.
    synchronized(ShazzamBase.class) {

      PortScannerEngine engine = new PortScannerEngine();
      addScanners(services, params, engine, name);
      engine.run(services);
      results = engine.getCompleted();
    }

    buildResultXML(results, services, name);

  }

  @Override
  protected void processChunk(Services services, Map params, List results, IPCollection thisChunk) {
  }

  private void addScanners(Services services, Map params, PortScannerEngine engine, String name) {
    List servicesList = services.services();
    for (int ps = 0; ps < servicesList.size(); ps++) {
      Service service = (Service)servicesList.get(ps);
      IPortScanner scanner = service.getPortScannerInstance();

      // name_to_resolve is set before init so the scanner is initialized with it; a port is added
      // only when the service defines one.
      params.put("name_to_resolve", name);
      Integer portNum = service.getPort();
      if (portNum != null) {
        params.put("port", portNum);
      }

      scanner.init(params);
      engine.add(scanner);
    }
  }

  private void buildResultXML(List results, Services services, String hostname) {
    setCurrent(newResult());
    setAttribute("name_to_resolve", hostname);
    // Anything other than exactly one completed scanner leaves a result holding only the name.
    if (results.size() != 1) {
      return;
    }

    IPortScanner scanner = (IPortScanner)results.get(0);
    Service service = services.getServiceFromScanner(scanner);
    if (service == null) {
      return;
    }
    Map info = new HashMap();
    scanner.addInfo(info);

		String result = (String)info.get("result");
		setAttribute("result", result);
    // The scanner's ip_addresses string is split into entries, and each one is written as its own
    // element.
    List ips = StringUtil.split((String)info.get("ip_addresses"));
    for (int i = 0; i < ips.size(); i++) {
      createElement("ip_address", (String)ips.get(i));
    }
    pop();
  }

}
