/*
 * Models a distribution package whose identity lives entirely in its zip file name of the form
 * name.buildstamp.os.arch.zip. parseFilename splits such a name with one anchored regex into the
 * four fields, and getFilename rebuilds it in lower case, so parsing then rebuilding round-trips
 * apart from case and the text form of the two enum values. Instances sort and compare equal by
 * name, build stamp and architecture, with name and stamp compared without regard to case.
 */
package com.draritra.mid.dist.pack;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistPackage
implements Comparable<DistPackage> {
    private static final char DOT = '.';
    private static final String ZIP = ".zip";
    /**
     * Name, OS and arch allow only letters, digits and hyphens, while the greedy middle group
     * takes everything else, dots included; for "agent.1.2.3.linux.x86.zip" the groups are
     * "agent", "1.2.3", "linux" and "x86".
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("^([a-zA-Z0-9\\-]+)\\.(.*)\\.([a-zA-Z0-9\\-]+)\\.([a-zA-Z0-9\\-]+)\\.zip$");
    private static final int NAME_GROUP = 1;
    private static final int BUILDSTAMP_GROUP = 2;
    private static final int OS_GROUP = 3;
    private static final int ARCH_GROUP = 4;
    private String fName;
    private String fBuildStamp;
    private DistPackageOperatingSystem fSupportedOperatingSystem;
    private DistPackageArchitecture fSupportedArchitecture;

    public static boolean isValidFilename(String filename) {
        return FILENAME_PATTERN.matcher(filename).matches();
    }

    public static DistPackage parseFilename(String filename) {
        Matcher matcher = FILENAME_PATTERN.matcher(filename);
        // With the ^ and $ anchors, find accepts exactly the names isValidFilename accepts, so
        // anything rejected there throws here.
        if (!matcher.find()) {
            throw new IllegalArgumentException("Not a valid package filename `" + filename + "`.");
        }
        DistPackage dist = new DistPackage();
        dist.setName(matcher.group(NAME_GROUP));
        dist.setBuildStamp(matcher.group(BUILDSTAMP_GROUP));
        // The raw group text is handed to each enum type's parse, which decides how unknown values
        // are handled.
        dist.setOperatingSystem(DistPackageOperatingSystem.parse(matcher.group(OS_GROUP)));
        dist.setArchitecture(DistPackageArchitecture.parse(matcher.group(ARCH_GROUP)));
        return dist;
    }

    public final String getName() {
        return this.fName;
    }

    public final void setName(String name) {
        this.fName = name;
    }

    public final void setBuildStamp(String buildStamp) {
        this.fBuildStamp = buildStamp;
    }

    public final String getBuildStamp() {
        return this.fBuildStamp;
    }

    public final void setOperatingSystem(DistPackageOperatingSystem operatingSystem) {
        this.fSupportedOperatingSystem = operatingSystem;
    }

    public final DistPackageOperatingSystem getOperatingSystem() {
        return this.fSupportedOperatingSystem;
    }

    public final void setArchitecture(DistPackageArchitecture architecture) {
        this.fSupportedArchitecture = architecture;
    }

    public final DistPackageArchitecture getArchitecture() {
        return this.fSupportedArchitecture;
    }

    public final String getFilename() {
        // The whole name, build stamp included, is lower-cased, so a stamp parsed as "B1" comes
        // back as "b1".
        StringBuilder token = new StringBuilder(this.fName).append('.').append(this.fBuildStamp).append('.').append(this.fSupportedOperatingSystem).append('.').append(this.fSupportedArchitecture).append(ZIP);
        return token.toString().toLowerCase();
    }

    @Override
    public final String toString() {
        return this.getFilename();
    }

    public final File getFile(File directory) {
        // Joins the directory's absolute path and the file name with the platform separator; the
        // directory need not exist.
        StringBuilder path = new StringBuilder(directory.getAbsolutePath()).append(File.separator).append(this.getFilename());
        return new File(path.toString()).getAbsoluteFile();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo, so two packages whose names differ only in case count as
        // equal.
        return obj != null && obj instanceof DistPackage && this.compareTo((DistPackage)obj) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 31 * foldedHash(this.fName) + foldedHash(this.fBuildStamp);
        return 31 * hash + (this.fSupportedArchitecture == null ? 0 : this.fSupportedArchitecture.hashCode());
    }

    private static int foldedHash(String text) {
        // Folds each character the same way compareToIgnoreCase does.
        int hash = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
            }
        }
        return hash;
    }

    @Override
    public int compareTo(DistPackage rh) {
        // A null argument sorts before this object.
        if (rh == null) {
            return 1;
        }
        int compare = this.fName.compareToIgnoreCase(rh.fName);
        if (compare != 0) {
            return compare;
        }
        // Build stamps compare as text, so "10" sorts before "9".
        compare = this.fBuildStamp.compareToIgnoreCase(rh.fBuildStamp);
        if (compare != 0) {
            return compare;
        }
        // Ties on name and stamp fall to the architecture enum's declaration order.
        return this.fSupportedArchitecture.compareTo(rh.fSupportedArchitecture);
    }
}
