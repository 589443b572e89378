/*
 * The processor architecture a distribution package is built for, written in package file names
 * as "x86" or "x86-64".
 */
package com.draritra.mid.dist.pack;

public enum DistPackageArchitecture {
    X86("x86"), X86_64("x86-64");

    private final String fText;

    DistPackageArchitecture(String text) {
        fText = text;
    }

    /** The value for its file name text, in any case; other text throws IllegalArgumentException. */
    public static DistPackageArchitecture parse(String text) {
        for (DistPackageArchitecture arch : values()) {
            if (arch.fText.equalsIgnoreCase(text)) {
                return arch;
            }
        }
        throw new IllegalArgumentException("Unknown package architecture `" + text + "`.");
    }

    @Override
    public String toString() {
        return fText;
    }
}
