/*
 * File helpers: whole-file reads and writes (UTF-8 text), copying, recursive delete, the temp
 * directory, and a directory's files sorted by name or by modification time.
 */
package com.glide.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileUtil {
	public FileUtil() {
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static String readCharacterFile(String path) throws IOException {
		return readCharacterFile(new File(path));
	}

	public static String readCharacterFile(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static String readFile(File f) throws IOException {
		return readCharacterFile(f);
	}

	public static void writeCharacterFile(String path, String content) throws IOException {
		Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static void copyFile(File from, File to) throws IOException {
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("Cannot create directory " + parent);
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the directory and everything under it; true when it is gone. */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File c : children)
				if (c.isDirectory() ? !deleteDir(c) : !c.delete())
					return false;
		return dir.delete() || !dir.exists();
	}

	/** The plain files of the directory, oldest first. */
	public static List<File> getFilesSortedByDateAsc(File dir) throws FileNotFoundException {
		List<File> files = listFiles(dir);
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		return files;
	}

	/** The plain files of the directory, by name. */
	public static List<File> getFilesSortedByFilenameAsc(File dir) throws FileNotFoundException {
		List<File> files = listFiles(dir);
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return files;
	}

	private static List<File> listFiles(File dir) throws FileNotFoundException {
		File[] all = dir.listFiles();
		if (all == null)
			throw new FileNotFoundException("Not a readable directory: " + dir);
		List<File> files = new ArrayList<File>(Arrays.asList(all));
		for (int i = files.size() - 1; i >= 0; i--)
			if (!files.get(i).isFile())
				files.remove(i);
		return files;
	}
}
