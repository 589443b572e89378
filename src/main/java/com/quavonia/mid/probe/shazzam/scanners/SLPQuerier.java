/*
 * Queries one SLP directory agent over TCP and reports, for each address in a given collection,
 * the SLP URL and attributes of each matching service. getRegisteredInfo first gathers the service
 * types from each service's SLP query settings and queries each type once. It keeps only URLs
 * whose host resolves to an address in the collection, fetches each URL's attributes, and matches
 * the URL's port back to a Service. Any SlpException or runtime failure marks the querier invalid
 * for good, after which getRegisteredInfo returns null without contacting the agent.
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.Service;
import com.quavonia.mid.probe.shazzam.Services;
import com.quavonia.mid.probe.shazzam.service_registry_query.SLPQuery;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPCollection;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.slp.SlpClient;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.TransportProtocol;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * I am responsible for the querying of a single SLP DA in order to obtain
 * service and service attribute information for a list of services.
 */
public final class SLPQuerier implements IServiceRegistryQuerier
{
    private final static Logger fLogger =  LoggerFactory.getLogger(SLPQuerier.class);
    
    /** the SLP service URL information for a service Map<String,String> **/
    public static final String RESULT_AGENT_SERVICE_URL = "agentServiceUrl";                          
    /** The service URL Map<String,String> **/            
    public static final String RESULT_SERVICE_URL = "serviceUrls";                          
    /** The SLP service URL Map<String,String> **/            
    public static final String RESULT_SLP_SERVICE_URL = "slpServiceUrl";                          
    /** The SLP agent service URL Map<String,String> **/            
    public static final String RESULT_SLP_AGENT_SERVICE_URL = "slpAgentServiceUrl";                          
    
    private final InetAddress fAddress;                           // dst address of query
    private final int fPort;                                      // dst port of query
    private final SlpServiceUrl fServiceUrl;                      // the MID info
    private final SlpProperties fSlpProperties;                   // configuration properties
    private final SlpClient fClient;                              // the SLP client manager
    /**
     * Starts true and is cleared only by a failed query. No code sets it back.
     */
    private boolean fValid = true;
    
    public SLPQuerier(InetAddress address, int port, SlpServiceUrl url, 
                     SlpProperties slpProperties)
    {
        fAddress = address;
        fPort = port;
        fServiceUrl = url;
        fSlpProperties = slpProperties;
        // Turns debug on in the supplied properties object itself, before the client is built from
        // it.
        fSlpProperties.setDebug(true);
        // The client is bound to this agent's address and port, and to TCP, for the querier's
        // whole lifetime.
        fClient = new SlpClient(fSlpProperties, fAddress, fPort, TransportProtocol.TCP);
    }
    
    @Override
    public Map<IPAddressV4,Map<Service,Map<String,String>>> getRegisteredInfo(IPCollection ipCollection,
                                                                              Services services)
    {
        Map<IPAddressV4, Map<Service,Map<String,String>>> infoMap = new HashMap<IPAddressV4,Map<Service, Map<String,String>>>();
        try {
            // Returns null rather than an empty map, so callers can tell a disabled querier from
            // one that found nothing.
            if (!valid()) {
                return null;
            }
            // build a list of SLP service types based on the services
            // that were passed in.
            Set<SlpServiceType> serviceTypes = new HashSet<SlpServiceType>();
            // The HashSet collapses a service type shared by several services, so each type is
            // requested only once.
            for (Service service : (List<Service>) services.services()) {
                SLPQuery queryConfig = SLPQuery.find(service.getServiceRegistryQueries());
                if (queryConfig != null  && !queryConfig.getServiceTypes().isEmpty()) {
                    serviceTypes.addAll(queryConfig.getServiceTypes());
                }
            }
            // build a map of our service ports so we can find the
            // matching service record for SLP services found.
            Map<Integer,Service> portServiceMap = new HashMap<Integer,Service>();
            for (Service service : (List<Service>) services.services()) {
                // Keyed by port only. If two services share a port, the later one in the list wins
                // and receives every SLP URL on that port.
                portServiceMap.put(Integer.valueOf(service.getPort()),service);
            }
            // for each service type, query the DA to see if any of
            // them are registered.  If yes, create the IP/SLPinfo/service map.
            for (SlpServiceType serviceType : serviceTypes) {
                // Makes one request per service type. The returned map holds at most one URL per
                // address.
                Map<IPAddressV4,SlpServiceUrl> map = queryServices(serviceType,ipCollection);
                if (map.size() > 0) {
                    for (IPAddressV4 address : map.keySet()) {
                        Map<Service, Map<String,String>> serviceTypeMap = infoMap.get(address);
                        if (serviceTypeMap == null) {
                            serviceTypeMap = new HashMap<Service,Map<String,String>>();
                            infoMap.put(address,serviceTypeMap);
                        }
                        SlpServiceUrl url = map.get(address);
                        Map<String,String> attributeMap = new HashMap<String,String>();                            
                        // Records both the found service's URL and this querier's own fServiceUrl.
                        // Attributes copied in afterwards would overwrite these two keys if the
                        // agent used the same names.
                        attributeMap.put(RESULT_SLP_SERVICE_URL, url.toString());
                        attributeMap.put(RESULT_SLP_AGENT_SERVICE_URL, fServiceUrl.toString());
                        // Makes one extra attribute request per matched address, so round trips
                        // grow with the number of matches.
                        Map<String,String> attributes = queryAttributes(url);
                        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                            attributeMap.put(attribute.getKey(), attribute.getValue());
                        }
                        // URLs whose port matches no requested service are dropped. The address
                        // still keeps the possibly empty map added above.
                        Service service = portServiceMap.get(Integer.valueOf(url.getPort()));
                        if (service != null) {
                            serviceTypeMap.put(service, attributeMap);
                        }
                    }
                }
            }
            return infoMap;
        }
        catch(SlpException e) {
            // A failure on any request aborts the whole call, discards results gathered so far,
            // and disables the querier.
            fValid = false;
            fLogger.warn(e.getMessage()); // no stack trace
            return null;
        }
        catch(RuntimeException e) {
            fValid = false;
            fLogger.warn(e);
            return null;
        }
    }
    
    private Map<IPAddressV4,SlpServiceUrl> queryServices(SlpServiceType serviceType, IPCollection ipCollection) throws SlpException {
        Map<IPAddressV4,SlpServiceUrl> map = new HashMap<IPAddressV4,SlpServiceUrl>();
        SlpServiceRequest request = new SlpServiceRequest(fSlpProperties, serviceType);
        SlpServiceReply reply = fClient.request(request);
        filterUrlsByAddress(map, reply.getServiceUrls(), ipCollection);
        return map;
    }
    
    private void filterUrlsByAddress(Map<IPAddressV4, SlpServiceUrl> map, List<SlpServiceUrl> urlList, IPCollection ipCollection) {
    	for(SlpServiceUrl url : urlList) {
    		IPAddressV4 address = getIPAddress(url);
    		if(address != null && ipCollection.contains(address)){
    			// If several URLs of one type resolve to the same address, the last one replaces
    			// the earlier ones.
    			map.put(address, url);
    		}
    	}
    }
    
    private Map<String,String> queryAttributes(SlpServiceUrl url) throws SlpException {
        SlpAttributeRequest request = new SlpAttributeRequest(fSlpProperties, url);
        SlpAttributeReply reply = fClient.request(request);
        return reply.getAttributes();
    }
    
    private IPAddressV4 getIPAddress(SlpServiceUrl url) {
        try {
            // A hostname may trigger a DNS lookup. Unresolvable hosts and addresses rejected by
            // IPAddressV4 yield null and are skipped by the caller.
            InetAddress urlInetAddress = InetAddress.getByName(url.getHost());
            return new IPAddressV4(urlInetAddress.getHostAddress());
        }
        catch(IllegalArgumentException e) {
            return null;
        }
        catch(UnknownHostException e) {
            return null;
        }
    }
    
    @Override
    public boolean valid() 
    {
        return fValid;
    }

    @Override
    public void close() 
    {
        // Does not clear fValid, so valid() can still report true after the client is closed.
        fClient.close();
    }
}
