package com.telletix.schemas._2007._08.informationservice;

import com.telletix.schemas._2007._08.informationservice.queryoptions.QueryOptions;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="query" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="queryOptions" type="{http://schemas.telletix.com/2007/08/informationservice/queryoptions}QueryOptions" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "query",
    "queryOptions"
})
@XmlRootElement(name = "Query")
public class Query {

    // A null field omits query. A wrapper holding null writes it as xsi:nil. Create it with
    // ObjectFactory.createQueryQuery, whose scope is Query, not with createQueryXmlQuery.
    @XmlElementRef(name = "query", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<String> query;
    // propOrder writes query before queryOptions. The QueryOptions value is wrapped in a QName
    // from this service namespace, not the queryoptions one.
    @XmlElementRef(name = "queryOptions", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<QueryOptions> queryOptions;

    /**
     * Gets the value of the query property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getQuery() {
        return query;
    }

    /**
     * Sets the value of the query property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setQuery(JAXBElement<String> value) {
        // JAXB sets the field directly, so this setter does not run on unmarshalling.
        this.query = value;
    }

    /**
     * Gets the value of the queryOptions property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link QueryOptions }{@code >}
     *     
     */
    public JAXBElement<QueryOptions> getQueryOptions() {
        return queryOptions;
    }

    /**
     * Sets the value of the queryOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link QueryOptions }{@code >}
     *     
     */
    public void setQueryOptions(JAXBElement<QueryOptions> value) {
        // A null value leaves queryOptions out of the request.
        this.queryOptions = value;
    }

}
