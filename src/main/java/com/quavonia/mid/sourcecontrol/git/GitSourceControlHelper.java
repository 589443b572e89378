/*
 * File helpers for the source-control probes' git working directories.
 */
package com.quavonia.mid.sourcecontrol.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class GitSourceControlHelper {

	private GitSourceControlHelper() {
	}

	/** Writes content as UTF-8 to file, replacing it and creating missing parent directories. */
	public static void writeToFile(File file, String content) throws IOException {
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}
}
