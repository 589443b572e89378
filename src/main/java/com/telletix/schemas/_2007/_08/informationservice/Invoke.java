package com.telletix.schemas._2007._08.informationservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.system.ArrayOfXmlElement;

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
 *         &lt;element name="entity" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="verb" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parameters" type="{http://schemas.datacontract.org/2004/07/System}ArrayOfXmlElement" minOccurs="0"/>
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
    "entity",
    "verb",
    "parameters"
})
@XmlRootElement(name = "Invoke")
public class Invoke {

    // Wrapped in JAXBElement to keep three states apart. A null field leaves the element out. A
    // wrapper holding null is written as xsi:nil. Otherwise the value is written. The name and
    // namespace must match the entity declaration in ObjectFactory scoped to Invoke.
    @XmlElementRef(name = "entity", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<String> entity;
    // The propOrder above fixes the wire order as entity, verb, parameters. Renaming a field
    // without updating propOrder breaks the JAXB context.
    @XmlElementRef(name = "verb", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<String> verb;
    // A null field omits the parameters element entirely, which the schema allows through
    // minOccurs 0.
    @XmlElementRef(name = "parameters", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<ArrayOfXmlElement> parameters;

    /**
     * Gets the value of the entity property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getEntity() {
        return entity;
    }

    /**
     * Sets the value of the entity property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setEntity(JAXBElement<String> value) {
        // Build the wrapper with ObjectFactory.createInvokeEntity so its QName matches. JAXB
        // writes a wrapper under whatever QName it carries.
        this.entity = value;
    }

    /**
     * Gets the value of the verb property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getVerb() {
        return verb;
    }

    /**
     * Sets the value of the verb property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setVerb(JAXBElement<String> value) {
        this.verb = value;
    }

    /**
     * Gets the value of the parameters property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfXmlElement }{@code >}
     *     
     */
    public JAXBElement<ArrayOfXmlElement> getParameters() {
        return parameters;
    }

    /**
     * Sets the value of the parameters property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfXmlElement }{@code >}
     *     
     */
    public void setParameters(JAXBElement<ArrayOfXmlElement> value) {
        this.parameters = value;
    }

}
