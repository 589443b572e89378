/*
 * Small text file and Windows path helpers.
 */
package com.draritra.sw.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /** Forward slashes become backslashes and repeated backslashes collapse (a UNC prefix stays). */
    public static String normalizeWindowsFilePath(String path) {
        if (path == null)
            return null;
        String p = path.trim().replace('/', '\\');
        String prefix = p.startsWith("\\\\") ? "\\\\" : "";
        return prefix + p.substring(prefix.length()).replaceAll("\\\\+", "\\\\");
    }

    public static Iterable<String> readTextFileLines(String file) throws IOException {
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
    }

    public static void writeTextFile(String file, String content) throws IOException {
        Files.write(Paths.get(file), content.getBytes(StandardCharsets.UTF_8));
    }
}
