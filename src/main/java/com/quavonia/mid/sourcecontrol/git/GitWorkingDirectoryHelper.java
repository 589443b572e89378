/*
 * Reads the application record stored in a local git working directory (the sys_app_<id>.xml
 * file at the top of the repository) so probes can check that a repository holds the expected
 * application.
 */
package com.quavonia.mid.sourcecontrol.git;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GitWorkingDirectoryHelper {

	/** Returned when the application file exists but cannot be read as an application record. */
	public static final String INVALID_SYS_APP_FILE = "invalidSysAppFile";

	private GitWorkingDirectoryHelper() {
	}

	/**
	 * The value of the given field of the sys_app record in the working directory of the
	 * repository kept under folderName; null when the repository has no application file,
	 * INVALID_SYS_APP_FILE when the file is unreadable or lacks the field.
	 */
	public static String getLocalRepoSysAppTagValue(String folderName, String tagName) {
		File[] files;
		try {
			files = GitRepository.getGitRepoDirectory(folderName)
					.listFiles((dir, name) -> name.startsWith("sys_app_") && name.endsWith(".xml"));
		} catch (IOException e) {
			return null;
		}
		if (files == null || files.length == 0)
			return null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(files[0]);
			NodeList apps = doc.getElementsByTagName("sys_app");
			for (int i = 0; i < apps.getLength(); i++) {
				NodeList values = ((org.w3c.dom.Element) apps.item(i)).getElementsByTagName(tagName);
				if (values.getLength() > 0)
					return values.item(0).getTextContent().trim();
			}
		} catch (Exception e) {
			// fall through: unreadable application file
		}
		return INVALID_SYS_APP_FILE;
	}
}
