/*
 * Computes the value kept for a probe's results so that a later run with identical results can be
 * recognised: the SHA-256 hex digest of the result document's XML text.
 */
package com.draritra.discovery;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ProbeResultsCacheHelper {
	private static final Logger fLogger = LoggerFactory.getLogger(ProbeResultsCacheHelper.class);

	/** @return the digest, or null when the document cannot be serialized */
	public String createValue(Document document) {
		try {
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(xml.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			fLogger.warn("Cannot compute the probe results hash: %s", e.getMessage());
			return null;
		}
	}
}
