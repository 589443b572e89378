package com.telletix.schemas._2007._08.informationservice.queryoptions;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QueryOutputFormat.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="QueryOutputFormat">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Xml"/>
 *     &lt;enumeration value="DataTable"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "QueryOutputFormat")
@XmlEnum
public enum QueryOutputFormat {

	/**
	 * Each constant maps to its exact schema text, so DATA_TABLE is written and read as
	 * "DataTable".
	 */
	@XmlEnumValue("Xml")
	XML("Xml"), @XmlEnumValue("DataTable")
	DATA_TABLE("DataTable");
	private final String value;

	QueryOutputFormat(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive. "xml", an unknown string or null all throw
	 * IllegalArgumentException instead of returning null.
	 */
	public static QueryOutputFormat fromValue(String v) {
		for (QueryOutputFormat c : QueryOutputFormat.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
