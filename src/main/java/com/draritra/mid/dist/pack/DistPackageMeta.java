/*
 * The meta file of an installed package (package/meta/<name>.meta.properties): a properties file
 * naming the package with the keys name, buildstamp, os and arch.
 */
package com.draritra.mid.dist.pack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DistPackageMeta {
    private final DistPackage fDistPackage;

    private DistPackageMeta(DistPackage distPackage) {
        fDistPackage = distPackage;
    }

    /** Reads a meta file; a missing key or unknown value is reported as IOException. */
    public static DistPackageMeta parse(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        DistPackage pack = new DistPackage();
        try {
            pack.setName(required(props, "name", file));
            pack.setBuildStamp(required(props, "buildstamp", file));
            pack.setOperatingSystem(DistPackageOperatingSystem.parse(required(props, "os", file)));
            pack.setArchitecture(DistPackageArchitecture.parse(required(props, "arch", file)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid package meta file " + file + ": " + e.getMessage(), e);
        }
        return new DistPackageMeta(pack);
    }

    private static String required(Properties props, String key, File file) throws IOException {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IOException("Package meta file " + file + " has no " + key);
        }
        return value.trim();
    }

    public DistPackage getDistPackage() {
        return fDistPackage;
    }
}
