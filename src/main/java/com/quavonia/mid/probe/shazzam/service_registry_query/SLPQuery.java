/*
 * Carries a list of SLP service types to query for, built from the serviceType elements of an XML
 * query by the nested XmlParser or supplied directly. Callers holding a mixed list of
 * IServiceRegistryQuery objects use find to pick out this kind. The list given to the constructor
 * is kept as is, so later changes to it show through getServiceTypes.
 */
package com.quavonia.mid.probe.shazzam.service_registry_query;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.shazzam.IServiceRegistryQuery;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.slp.SlpServiceType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Service registry query for all the services of the provided SLP service types.
 *
 */
public final class SLPQuery implements IServiceRegistryQuery {

    private final static Logger fLogger = LoggerFactory.getLogger(SLPQuery.class);

    /**
     * Finds the (first) instance of this query type in the provided query list.
     */
    public static final SLPQuery find(List<IServiceRegistryQuery> queryList) {
        for (IServiceRegistryQuery query : queryList) {
            // Compares the runtime class rather than using instanceof; the first match wins, and
            // null means the list held none.
            if (SLPQuery.class == query.getClass()) {
                return (SLPQuery)query;
            }
        }
        return null;
    }
    

    /**
     * Decodes the information held in an XML structure into an SLPQuery.
     */
    public static final class XmlParser implements IXmlParser {
        
        // Elements in the <slpQuery> XML element.
        private static String XML_SERVICE_TYPE = "serviceType";
        
        public XmlParser() {
        }

        
        @Override
        public IServiceRegistryQuery decode(Element xml) {
            List<SlpServiceType> serviceTypes = new ArrayList<SlpServiceType>();
            // getElementsByTagName searches the whole subtree in document order, so nested
            // serviceType elements are collected too.
            NodeList xmlServiceTypes = xml.getElementsByTagName(XML_SERVICE_TYPE);
            int n = xmlServiceTypes.getLength();
            for (int i = 0; i<n ; i++) {
                String serviceType = xmlServiceTypes.item(i).getTextContent(); 
                // Blank entries are logged and dropped rather than failing the decode; if every
                // entry is dropped, the query has an empty list.
                if (StringUtil.nil(serviceType)) {
                    fLogger.warn("Empty <serviceType> provided in SLP Query for Port Probe specification.");
                } else {
                    serviceTypes.add(new SlpServiceType(serviceType));
                }
            }
            return new SLPQuery(serviceTypes);
        }
    }
    
    
    private final List <SlpServiceType> fServiceTypes;

    
    public SLPQuery(List <SlpServiceType> serviceTypes) {
        fServiceTypes = serviceTypes;
    }


    public List<SlpServiceType> getServiceTypes() {
        return fServiceTypes;
    }
}
