/*
 * Reads a flat XML file (such as a spooled ECC record) with SAX into a map of element name to
 * text, taking the elements at the given depth (the root is depth 0). An element nested below that
 * depth makes it fail, so callers can fall back to a DOM parse that keeps the markup.
 */
package com.quavonia.monitor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleSaxParser {

	public static Map<String, String> parseAsMap(File file, final int depth)
			throws IOException, SAXException, ParserConfigurationException {
		final Map<String, String> result = new HashMap<String, String>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.newSAXParser().parse(file, new DefaultHandler() {
			private int fLevel = -1;
			private String fName;
			private StringBuilder fText = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				fLevel++;
				if (fLevel == depth) {
					fName = qName;
					fText.setLength(0);
				} else if (fLevel > depth)
					throw new SAXException("Element " + qName + " is nested below depth " + depth);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (fLevel == depth)
					fText.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (fLevel == depth)
					result.put(fName, fText.toString());
				fLevel--;
			}
		});
		return result;
	}
}
