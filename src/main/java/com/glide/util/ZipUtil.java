/*
 * Extracts a zip archive into a directory. A start path rewrites the leading part of entry names
 * (e.g. the archive's own folder prefix into its platform form), and listeners decide for each
 * target file whether it is written. unzip returns the number of files written.
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	public static final String ACTION_UNZIP = "unzip";

	private static final Logger fLogger = LoggerFactory.getLogger(ZipUtil.class);

	private final List<IZipListener> fListeners = new ArrayList<IZipListener>();
	private String fStartPath;
	private String fChangeTo;

	/** Entry names starting with startPath get that part replaced by changeTo. */
	public void setStartPath(String startPath, String changeTo) {
		fStartPath = startPath;
		fChangeTo = changeTo;
	}

	public void addListener(IZipListener listener) {
		fListeners.add(listener);
	}

	private boolean accepted(File f) {
		for (IZipListener l : fListeners)
			if (!l.zipAction(ACTION_UNZIP, f))
				return false;
		return true;
	}

	/** Extracts the archive; errors are logged and end the extraction. */
	public int unzip(String zipFile, File toDir) {
		int count = 0;
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			String root = toDir.getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				String name = entry.getName();
				if (fStartPath != null && name.startsWith(fStartPath))
					name = fChangeTo + name.substring(fStartPath.length());
				File target = new File(toDir, name.replace('/', File.separatorChar));
				if (!target.getCanonicalPath().startsWith(root) && !target.getCanonicalPath().equals(toDir.getCanonicalPath())) {
					fLogger.warn("Skipping zip entry outside the target directory: %s", entry.getName());
					continue;
				}
				if (!accepted(target))
					continue;
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				} finally {
					out.close();
					in.close();
				}
				if (entry.getTime() > 0)
					target.setLastModified(entry.getTime());
				count++;
			}
		} catch (IOException e) {
			fLogger.error("Unable to unzip " + zipFile, e);
		} finally {
			if (zip != null)
				try {
					zip.close();
				} catch (IOException e) {
					// nothing to do
				}
		}
		return count;
	}
}
