package com.telletix.schemas._2007._08.informationservice.queryoptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QueryOptions complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryOptions", propOrder = { "outputFormat" })
public class QueryOptions {

	// The schema requires this element, but nothing here sets a default, so the caller must call
	// setOutputFormat before sending.
	@XmlElement(required = true)
	protected QueryOutputFormat outputFormat;

	/**
	 * Gets the value of the outputFormat property.
	 * 
	 * @return possible object is {@link QueryOutputFormat }
	 * 
	 */
	public QueryOutputFormat getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Sets the value of the outputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link QueryOutputFormat }
	 * 
	 */
	public void setOutputFormat(QueryOutputFormat value) {
		// FIELD access means JAXB reads the field directly and does not go through this setter.
		this.outputFormat = value;
	}

}
