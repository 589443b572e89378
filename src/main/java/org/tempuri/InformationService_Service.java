/*
 * Builds JAX-WS client proxies for the information service. A static block resolves the default
 * WSDL address once, when the class loads. The no-argument constructor uses that address with the
 * fixed service name, while the other constructor takes both from the caller. Each getter then
 * asks the Service base class for a proxy of the basic HTTP binding port, typed as
 * InformationService and optionally configured with features.
 */
package org.tempuri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "InformationService", 
                  wsdlLocation = "https://localhost:17778/TelleTix/InformationService?wsdl",
                  targetNamespace = "http://tempuri.org/") 
public class InformationService_Service extends Service {

    /**
     * Stays null when the address cannot be formed as a URL; the no-argument constructor passes it
     * on unchanged.
     */
    private final static URL INFORMATIONSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(InformationService_Service.class.getName());

    static {
        URL url = null;
        try {
            // resolved against this class's location; the absolute WSDL address wins
            URL baseUrl = InformationService_Service.class.getResource(".");
            url = new URL(baseUrl, "https://localhost:17778/TelleTix/InformationService?wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged, not thrown, so class loading still succeeds and the
            // field is left null.
            logger.warning("Failed to create URL for the wsdl Location: 'https://localhost:17778/TelleTix/InformationService?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        INFORMATIONSERVICE_WSDL_LOCATION = url;
    }

    /**
     * Lets a caller point at another WSDL copy or service name instead of the built-in defaults.
     */
    public InformationService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public InformationService_Service() {
        super(INFORMATIONSERVICE_WSDL_LOCATION, new QName("http://tempuri.org/", "InformationService"));
    }
    

    /**
     *
     * @return
     *     returns InformationService
     */
    @WebEndpoint(name = "BasicHttpBinding_InformationService")
    public InformationService getBasicHttpBindingInformationService() {
        // The port QName must match a port in the loaded WSDL, otherwise getPort fails with a web
        // service exception.
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_InformationService"), InformationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns InformationService
     */
    @WebEndpoint(name = "BasicHttpBinding_InformationService")
    public InformationService getBasicHttpBindingInformationService(WebServiceFeature... features) {
        // Features given here, such as MTOM or addressing, apply only to the proxy returned by
        // this call.
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_InformationService"), InformationService.class, features);
    }

}
