/**
 * Binds this package's types to the query-options namespace and makes their elements
 * namespace-qualified in XML.
 */
@XmlSchema(namespace = "http://schemas.telletix.com/2007/08/informationservice/queryoptions", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telletix.schemas._2007._08.informationservice.queryoptions;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
