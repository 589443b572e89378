package com.telletix.schemas._2007._08.informationservice.queryoptions;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.telletix.schemas._2007._08.informationservice.queryoptions package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _QueryOutputFormat_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice/queryoptions", "QueryOutputFormat");
	private final static QName _QueryOptions_QNAME = new QName("http://schemas.telletix.com/2007/08/informationservice/queryoptions", "QueryOptions");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.telletix.schemas._2007._08.informationservice.queryoptions
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link QueryOptions }
	 * 
	 */
	public QueryOptions createQueryOptions() {
		// The new object's outputFormat is null until set, even though the schema requires it.
		return new QueryOptions();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link QueryOutputFormat }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice/queryoptions", name = "QueryOutputFormat")
	public JAXBElement<QueryOutputFormat> createQueryOutputFormat(QueryOutputFormat value) {
		// A null scope makes this a global element declaration rather than one local to an
		// enclosing type.
		return new JAXBElement<QueryOutputFormat>(_QueryOutputFormat_QNAME, QueryOutputFormat.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link QueryOptions }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://schemas.telletix.com/2007/08/informationservice/queryoptions", name = "QueryOptions")
	public JAXBElement<QueryOptions> createQueryOptions(QueryOptions value) {
		// QueryOptions has no @XmlRootElement, so it can only be sent as a root element when
		// wrapped here.
		return new JAXBElement<QueryOptions>(_QueryOptions_QNAME, QueryOptions.class, null, value);
	}

}
