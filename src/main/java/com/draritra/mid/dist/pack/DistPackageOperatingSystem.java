/*
 * The operating system a distribution package is built for, written in lower case in package
 * file names ("linux", "windows").
 */
package com.draritra.mid.dist.pack;

public enum DistPackageOperatingSystem {
    LINUX, WINDOWS;

    /** The value for its file name text, in any case; other text throws IllegalArgumentException. */
    public static DistPackageOperatingSystem parse(String text) {
        for (DistPackageOperatingSystem os : values()) {
            if (os.toString().equalsIgnoreCase(text)) {
                return os;
            }
        }
        throw new IllegalArgumentException("Unknown package operating system `" + text + "`.");
    }

    /** The system this process runs on: Windows, or Linux for any other. */
    public static DistPackageOperatingSystem current() {
        String name = System.getProperty("os.name", "");
        return name.toLowerCase().startsWith("windows") ? WINDOWS : LINUX;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
