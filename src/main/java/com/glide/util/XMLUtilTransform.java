/*
 * Writes a DOM document as UTF-8 XML to a stream.
 */
package com.glide.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLUtilTransform {
	private final Document fDocument;

	public XMLUtilTransform(Document document) {
		fDocument = document;
	}

	public void write(OutputStream os) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(fDocument), new StreamResult(os));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
