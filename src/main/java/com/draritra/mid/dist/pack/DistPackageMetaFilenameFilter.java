/*
 * Accepts package meta files, named <package>.meta.properties.
 */
package com.draritra.mid.dist.pack;

import java.io.File;
import java.io.FilenameFilter;

public class DistPackageMetaFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".meta.properties") && new File(dir, name).isFile();
    }
}
