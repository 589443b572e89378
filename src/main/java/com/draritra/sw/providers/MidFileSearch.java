/*
 * Finds files with a given name under a directory tree on the MID host.
 */
package com.draritra.sw.providers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MidFileSearch {

    private final List<String> result = new ArrayList<String>();

    public void searchDirectory(File dir, String fileName) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                searchDirectory(f, fileName);
            else if (f.getName().equalsIgnoreCase(fileName))
                result.add(f.getAbsolutePath());
        }
    }

    public List<String> getResult() {
        return result;
    }
}
