package com.telletix.schemas._2007._08.informationservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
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
 *         &lt;element name="InvokeResult" type="{http://schemas.telletix.com/2007/08/informationservice}InvokeResponse.InvokeResult" minOccurs="0"/>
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
    "invokeResult"
})
@XmlRootElement(name = "InvokeResponse")
public class InvokeResponse {

    // A null field means the response had no InvokeResult element. To set one, use
    // ObjectFactory.createInvokeResponseInvokeResult, whose declaration is scoped to this class.
    @XmlElementRef(name = "InvokeResult", namespace = "http://schemas.telletix.com/2007/08/informationservice", type = JAXBElement.class)
    protected JAXBElement<InvokeResult> invokeResult;

    /**
     * Gets the value of the invokeResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link InvokeResult }{@code >}
     *     
     */
    public JAXBElement<InvokeResult> getInvokeResult() {
        return invokeResult;
    }

    /**
     * Sets the value of the invokeResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link InvokeResult }{@code >}
     *     
     */
    public void setInvokeResult(JAXBElement<InvokeResult> value) {
        this.invokeResult = value;
    }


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
     *         &lt;any processContents='lax'/>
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
        "any"
    })
    public static class InvokeResult {

        // Lax binding turns a child element known to the JAXB context into its bound class. Any
        // other child is kept as a DOM Element, so callers must check the runtime type. The field
        // is a single Object, so it holds one child.
        @XmlAnyElement(lax = true)
        protected Object any;

        /**
         * Gets the value of the any property.
         * 
         * @return
         *     possible object is
         *     {@link Object }
         *     
         */
        public Object getAny() {
            // Returns null when the InvokeResult element had no child element.
            return any;
        }

        /**
         * Sets the value of the any property.
         * 
         * @param value
         *     allowed object is
         *     {@link Object }
         *     
         */
        public void setAny(Object value) {
            this.any = value;
        }

    }

}
