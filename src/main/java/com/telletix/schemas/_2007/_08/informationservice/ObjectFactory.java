package com.telletix.schemas._2007._08.informationservice;

import com.telletix.schemas._2007._08.informationservice.queryoptions.QueryOptions;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import org.datacontract.schemas._2004._07.system.ArrayOfXmlElement;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.telletix.schemas._2007._08.informationservice package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _InformationServiceFaultContract_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "InformationServiceFaultContract");
    private final static QName _QueryResponseQueryResult_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "QueryResult");
    private final static QName _InvokeResponseInvokeResult_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "InvokeResult");
    private final static QName _QueryXmlResponseQueryXmlResult_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "QueryXmlResult");
    /**
     * Shared by QueryXml and Query, which both have a child named query. The scope argument of
     * each declaration keeps the two apart.
     */
    private final static QName _QueryXmlQuery_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "query");
    private final static QName _QueryQueryOptions_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "queryOptions");
    private final static QName _InvokeVerb_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "verb");
    private final static QName _InvokeEntity_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "entity");
    private final static QName _InvokeParameters_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice", "parameters");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.telletix.schemas._2007._08.informationservice
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link QueryXmlResponse.QueryXmlResult }
     * 
     */
    public QueryXmlResponse.QueryXmlResult createQueryXmlResponseQueryXmlResult() {
        return new QueryXmlResponse.QueryXmlResult();
    }

    /**
     * Create an instance of {@link QueryResponse }
     * 
     */
    public QueryResponse createQueryResponse() {
        return new QueryResponse();
    }

    /**
     * Create an instance of {@link InformationServiceFaultContract }
     * 
     */
    public InformationServiceFaultContract createInformationServiceFaultContract() {
        // Returns a bare object. The class has no @XmlRootElement, so to marshal a fault as a
        // document of its own, wrap it with the overload that takes a value.
        return new InformationServiceFaultContract();
    }

    /**
     * Create an instance of {@link InvokeResponse }
     * 
     */
    public InvokeResponse createInvokeResponse() {
        return new InvokeResponse();
    }

    /**
     * Create an instance of {@link InvokeResponse.InvokeResult }
     * 
     */
    public InvokeResponse.InvokeResult createInvokeResponseInvokeResult() {
        return new InvokeResponse.InvokeResult();
    }

    /**
     * Create an instance of {@link QueryXmlResponse }
     * 
     */
    public QueryXmlResponse createQueryXmlResponse() {
        return new QueryXmlResponse();
    }

    /**
     * Create an instance of {@link QueryXml }
     * 
     */
    public QueryXml createQueryXml() {
        return new QueryXml();
    }

    /**
     * Create an instance of {@link Query }
     * 
     */
    public Query createQuery() {
        return new Query();
    }

    /**
     * Create an instance of {@link Invoke }
     * 
     */
    public Invoke createInvoke() {
        return new Invoke();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InformationServiceFaultContract }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "InformationServiceFaultContract")
    public JAXBElement<InformationServiceFaultContract> createInformationServiceFaultContract(InformationServiceFaultContract value) {
        // A null scope makes this a global declaration, so the element can appear as a document
        // root rather than only inside a parent.
        return new JAXBElement<InformationServiceFaultContract>(_InformationServiceFaultContract_QNAME, InformationServiceFaultContract.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "QueryResult", scope = QueryResponse.class)
    public JAXBElement<byte[]> createQueryResponseQueryResult(byte[] value) {
        // The bytes are written as base64 text and decoded back on unmarshalling. The scope limits
        // this declaration to QueryResponse content.
        return new JAXBElement<byte[]>(_QueryResponseQueryResult_QNAME, byte[].class, QueryResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InvokeResponse.InvokeResult }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "InvokeResult", scope = InvokeResponse.class)
    public JAXBElement<InvokeResponse.InvokeResult> createInvokeResponseInvokeResult(InvokeResponse.InvokeResult value) {
        // The scope is InvokeResponse.class, so the InvokeResult name is bound to this type only
        // inside InvokeResponse.
        return new JAXBElement<InvokeResponse.InvokeResult>(_InvokeResponseInvokeResult_QNAME, InvokeResponse.InvokeResult.class, InvokeResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryXmlResponse.QueryXmlResult }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "QueryXmlResult", scope = QueryXmlResponse.class)
    public JAXBElement<QueryXmlResponse.QueryXmlResult> createQueryXmlResponseQueryXmlResult(QueryXmlResponse.QueryXmlResult value) {
        // The scope is QueryXmlResponse.class. The QueryXmlResult element resolves to this type
        // only within that parent.
        return new JAXBElement<QueryXmlResponse.QueryXmlResult>(_QueryXmlResponseQueryXmlResult_QNAME, QueryXmlResponse.QueryXmlResult.class, QueryXmlResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "query", scope = QueryXml.class)
    public JAXBElement<String> createQueryXmlQuery(String value) {
        // This declaration covers query inside QueryXml only. The same QName in Query is handled
        // by createQueryQuery.
        return new JAXBElement<String>(_QueryXmlQuery_QNAME, String.class, QueryXml.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryOptions }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "queryOptions", scope = Query.class)
    public JAXBElement<QueryOptions> createQueryQueryOptions(QueryOptions value) {
        // The QName lives in this service namespace even though QueryOptions is a type from the
        // queryoptions package.
        return new JAXBElement<QueryOptions>(_QueryQueryOptions_QNAME, QueryOptions.class, Query.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "query", scope = Query.class)
    public JAXBElement<String> createQueryQuery(String value) {
        // This reuses the QueryXml query QName. Both declarations can coexist because their scopes
        // differ.
        return new JAXBElement<String>(_QueryXmlQuery_QNAME, String.class, Query.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "verb", scope = Invoke.class)
    public JAXBElement<String> createInvokeVerb(String value) {
        // Passing a null value yields a wrapper that marshals as a nil verb element, not an absent
        // one. Leave the Invoke field null to omit it.
        return new JAXBElement<String>(_InvokeVerb_QNAME, String.class, Invoke.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "entity", scope = Invoke.class)
    public JAXBElement<String> createInvokeEntity(String value) {
        return new JAXBElement<String>(_InvokeEntity_QNAME, String.class, Invoke.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayOfXmlElement }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice", name = "parameters", scope = Invoke.class)
    public JAXBElement<ArrayOfXmlElement> createInvokeParameters(ArrayOfXmlElement value) {
        // The scope is Invoke.class. The parameters name resolves to ArrayOfXmlElement only inside
        // Invoke.
        return new JAXBElement<ArrayOfXmlElement>(_InvokeParameters_QNAME, ArrayOfXmlElement.class, Invoke.class, value);
    }

}
