/*
 * What a pattern run produced: the main CI, the connections found, the host, the sections that
 * succeeded and, for horizontal discovery, the transformer holding all CIs and relations.
 */
package com.draritra.sw.dto;

import com.draritra.sw.discovery.HorizontalDiscoveryResultTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResultDTO extends AbstractResultDTO {

    private static final long serialVersionUID = 1L;

    private CiDTO ci;
    private ComputerSystemDTO host;
    private String hypervisorAddress;
    private ConnectionDTO sourceConnector;
    private List<ConnectionDTO> connectors = new ArrayList<ConnectionDTO>();
    private List<String> succeededConnectionSections = new ArrayList<String>();
    private List<String> succeededExtensionSections = new ArrayList<String>();
    private transient HorizontalDiscoveryResultTransformer hdResultTransformer;

    public CiDTO getCi() { return ci; }
    public void setCi(CiDTO ci) { this.ci = ci; }
    public ComputerSystemDTO getHost() { return host; }
    public void setHost(ComputerSystemDTO host) { this.host = host; }
    public String getHypervisorAddress() { return hypervisorAddress; }
    public void setHypervisorAddress(String hypervisorAddress) { this.hypervisorAddress = hypervisorAddress; }
    public ConnectionDTO getSourceConnector() { return sourceConnector; }
    public void setSourceConnector(ConnectionDTO sourceConnector) { this.sourceConnector = sourceConnector; }
    public List<ConnectionDTO> getConnectors() { return connectors; }
    public List<String> getSucceededConnectionSections() { return succeededConnectionSections; }
    public List<String> getSucceededExtensionSections() { return succeededExtensionSections; }
    public HorizontalDiscoveryResultTransformer getHdResultTransformer() { return hdResultTransformer; }
    public void setHdResultTransformer(HorizontalDiscoveryResultTransformer t) { this.hdResultTransformer = t; }
}
