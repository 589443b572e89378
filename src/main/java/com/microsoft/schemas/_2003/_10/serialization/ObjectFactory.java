package com.microsoft.schemas._2003._10.serialization;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.microsoft.schemas._2003._10.serialization
 * package: the serialization schema's global elements for primitive values.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static String NS = "http://schemas.microsoft.com/2003/10/Serialization/";
	private final static QName _AnyType_QNAME = new QName(NS, "anyType");
	private final static QName _String_QNAME = new QName(NS, "string");
	private final static QName _Int_QNAME = new QName(NS, "int");
	private final static QName _Boolean_QNAME = new QName(NS, "boolean");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.microsoft.schemas._2003._10.serialization
	 * 
	 */
	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = NS, name = "anyType")
	public JAXBElement<Object> createAnyType(Object value) {
		return new JAXBElement<Object>(_AnyType_QNAME, Object.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "string")
	public JAXBElement<String> createString(String value) {
		return new JAXBElement<String>(_String_QNAME, String.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "int")
	public JAXBElement<Integer> createInt(Integer value) {
		return new JAXBElement<Integer>(_Int_QNAME, Integer.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "boolean")
	public JAXBElement<Boolean> createBoolean(Boolean value) {
		return new JAXBElement<Boolean>(_Boolean_QNAME, Boolean.class, null, value);
	}

}
