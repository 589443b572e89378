/*
 * Accepts files whose names are valid package file names (see DistPackage.isValidFilename).
 */
package com.draritra.mid.dist.pack;

import java.io.File;
import java.io.FilenameFilter;

public class DistPackageFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return DistPackage.isValidFilename(name) && new File(dir, name).isFile();
    }
}
