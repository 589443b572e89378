/*
 * Declares the SOAP contract that JAX-WS client proxies implement for the information service,
 * with three document-wrapped operations: Query, Invoke and QueryXml. For each call, JAX-WS packs
 * the parameters into a request wrapper element, sends it with the given SOAPAction, and unpacks
 * the single result from the matching response wrapper. Query and Invoke turn a service fault into
 * their own checked exception carrying the fault detail. Proxies are obtained from
 * InformationService_Service.
 */
package org.tempuri;

import com.telletix.schemas._2007._08.informationservice.queryoptions.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", name = "InformationService")
@XmlSeeAlso({ObjectFactory.class, org.datacontract.schemas._2004._07.system.ObjectFactory.class, com.microsoft.schemas._2003._10.serialization.ObjectFactory.class, com.telletix.schemas._2007._08.informationservice.ObjectFactory.class})
public interface InformationService {

    // Sends a query string with options whose required outputFormat is Xml or DataTable. The
    // QueryResult element is read as base64Binary and returned as raw bytes. A fault surfaces as
    // the Query-specific checked exception.
    @WebResult(name = "QueryResult", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
    @WebMethod(operationName = "Query", action = "http://schemas.telletix.com/2007/08/informationservice/InformationService/Query")
    @RequestWrapper(localName = "Query", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.Query")
    @ResponseWrapper(localName = "QueryResponse", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.QueryResponse")
    public byte[] query(
        @WebParam(name = "query", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        java.lang.String query,
        @WebParam(name = "queryOptions", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        com.telletix.schemas._2007._08.informationservice.queryoptions.QueryOptions queryOptions
    ) throws InformationServiceQueryInfoServiceFaultContractFaultFaultMessage;

    // Applies a named verb to a named entity. Each item in parameters wraps one element matched
    // laxly, so elements known to the JAXB context bind to their classes and the rest stay DOM
    // elements. The answer is the nested InvokeResult of the response wrapper.
    @WebResult(name = "InvokeResult", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
    @WebMethod(operationName = "Invoke", action = "http://schemas.telletix.com/2007/08/informationservice/InformationService/Invoke")
    @RequestWrapper(localName = "Invoke", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.Invoke")
    @ResponseWrapper(localName = "InvokeResponse", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.InvokeResponse")
    public com.telletix.schemas._2007._08.informationservice.InvokeResponse.InvokeResult invoke(
        @WebParam(name = "entity", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        java.lang.String entity,
        @WebParam(name = "verb", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        java.lang.String verb,
        @WebParam(name = "parameters", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        org.datacontract.schemas._2004._07.system.ArrayOfXmlElement parameters
    ) throws InformationServiceInvokeInfoServiceFaultContractFaultFaultMessage;

    // Has no throws clause, so a service fault reaches the caller as an unchecked JAX-WS exception
    // rather than a typed one.
    @WebResult(name = "QueryXmlResult", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
    @WebMethod(operationName = "QueryXml", action = "http://schemas.telletix.com/2007/08/informationservice/InformationService/QueryXml")
    @RequestWrapper(localName = "QueryXml", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.QueryXml")
    @ResponseWrapper(localName = "QueryXmlResponse", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice", className = "com.telletix.schemas._2007._08.informationservice.QueryXmlResponse")
    public com.telletix.schemas._2007._08.informationservice.QueryXmlResponse.QueryXmlResult queryXml(
        @WebParam(name = "query", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
        java.lang.String query
    );
}
