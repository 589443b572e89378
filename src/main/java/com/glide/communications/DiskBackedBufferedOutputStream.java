/*
 * An output buffer that stays in memory up to a size limit and moves to a temporary file
 * (prefix/suffix names) once it grows past it. getAutoClosingInputStream reads back everything
 * written and closes itself at end of data; close deletes the temporary file.
 */
package com.glide.communications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.AutoCloseInputStream;

public class DiskBackedBufferedOutputStream extends OutputStream {
	private final long fMemoryLimit;
	private final String fPrefix;
	private final String fSuffix;
	private ByteArrayOutputStream fMemory = new ByteArrayOutputStream();
	private File fFile;
	private OutputStream fFileOut;

	public DiskBackedBufferedOutputStream(long memoryLimit, String prefix, String suffix) {
		fMemoryLimit = memoryLimit;
		fPrefix = prefix;
		fSuffix = suffix;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (fFileOut == null && fMemory.size() + len > fMemoryLimit) {
			fFile = File.createTempFile(fPrefix, fSuffix);
			fFile.deleteOnExit();
			fFileOut = new FileOutputStream(fFile);
			fMemory.writeTo(fFileOut);
			fMemory = null;
		}
		if (fFileOut != null)
			fFileOut.write(b, off, len);
		else
			fMemory.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (fFileOut != null)
			fFileOut.flush();
	}

	/** Everything written so far, as a stream that closes itself at its end. */
	public InputStream getAutoClosingInputStream() {
		try {
			if (fFileOut == null)
				return new AutoCloseInputStream(new ByteArrayInputStream(fMemory.toByteArray()));
			fFileOut.flush();
			return new AutoCloseInputStream(new FileInputStream(fFile));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read buffered data: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		try {
			if (fFileOut != null)
				fFileOut.close();
		} catch (IOException e) {
			// nothing more to write
		}
		if (fFile != null)
			fFile.delete();
	}
}
