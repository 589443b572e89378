/*
 * Downloads one synced file into a local directory: the writer fills a temporary file next to the
 * target, which (after an optional checksum check) replaces the target, so a failed download never
 * leaves a half-written file in place.
 */
package com.quavonia.mid.filesync;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class FileDownloader {

	private static final Logger fLogger = LoggerFactory.getLogger(FileDownloader.class);

	private final File fLocalDir;
	private final String fSource;
	private final IDownloadedFileWriter fWriter;

	public FileDownloader(File localDir, String source, IDownloadedFileWriter writer) {
		fLocalDir = localDir;
		fSource = source;
		fWriter = writer;
	}

	public boolean downloadFile(String name) {
		return download(name, null);
	}

	/** As downloadFile, but the content must match the given checksum (MD5, SHA-1 or SHA-256, hex or base64). */
	public boolean downloadFileWithCheckSumValidation(String name, String checksum) {
		return download(name, checksum);
	}

	private boolean download(String name, String checksum) {
		File target = new File(fLocalDir, name);
		File tmp = null;
		try {
			File parent = target.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				fLogger.error("Could not create directory " + parent.getAbsolutePath());
				return false;
			}
			tmp = File.createTempFile(target.getName(), ".download", parent);
			fLogger.info("Downloading " + target.getAbsolutePath() + " from " + fSource);
			if (!fWriter.write(tmp)) {
				fLogger.warn("Download of " + target.getAbsolutePath() + " failed");
				return false;
			}
			if (checksum != null && !checksumMatches(tmp, checksum.trim())) {
				fLogger.warn("Checksum mismatch for " + target.getAbsolutePath() + ", file discarded");
				return false;
			}
			long lastModified = tmp.lastModified();
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			target.setLastModified(lastModified);
			tmp = null;
			return true;
		} catch (IOException e) {
			fLogger.error("Problem downloading " + target.getAbsolutePath(), e);
			return false;
		} finally {
			if (tmp != null)
				tmp.delete();
		}
	}

	private static boolean checksumMatches(File file, String expected) throws IOException {
		String algorithm;
		switch (expected.length()) {
		case 32: case 24: algorithm = "MD5"; break;
		case 40: case 28: algorithm = "SHA-1"; break;
		default: algorithm = "SHA-256";
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream is = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;)
				md.update(buf, 0, n);
		}
		byte[] digest = md.digest();
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return expected.equalsIgnoreCase(hex.toString()) || expected.equals(Base64.getEncoder().encodeToString(digest));
	}
}
