/*
 * Writes a downloaded HTTP body to a file, creating missing parent directories; a partly written
 * file is deleted when the copy fails.
 */
package com.glide.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class HTTPFileWriter {
	private final File fFile;

	public HTTPFileWriter(String path) {
		fFile = new File(path);
	}

	public void write(InputStream in) throws IOException {
		File parent = fFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create directory " + parent);
		try (OutputStream out = new FileOutputStream(fFile)) {
			if (in != null)
				IOUtils.copy(in, out);
		} catch (IOException e) {
			fFile.delete();
			throw e;
		}
	}
}
