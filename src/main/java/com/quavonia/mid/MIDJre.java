/*
 * Locates a Java launcher and checks its version. getCurrent uses the running JVM's java.home and
 * forJreDir any given directory; both resolve bin/java (java.exe on Windows) and fail when it is
 * missing. getVersion runs the launcher with -version and extracts the quoted version, and
 * meetsVersion compares it part by part against a minimum.
 */
package com.quavonia.mid;

import com.glide.util.CommandRunner;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;

public final class MIDJre {

    private static final String JAVA_HOME = "java.home";
    private static final String BIN_DIR = "bin";
    /**
     * Captures the first quoted text after the word version in the command output.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".* version \"(.*?)\"");
    private static final String VERSION_FLAG = " -version";
    /**
     * Version strings are split on dots and underscores.
     */
    private static final String VERSION_PARTS_REGEX = "\\.|_";

    private static final String JAVA = SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java";

    private final File fJavaCommand;


    public static MIDJre getCurrent() {

        String javaHome = System.getProperty(JAVA_HOME);
        File home = new File(javaHome);
        // A missing java.home is fatal; a missing launcher is wrapped in an unchecked exception
        // the same way.
        if (!home.exists()) {
            throw new RuntimeException("Java.home directory `" + javaHome + "` does not exist.");
        }

        File command;
        try {
            command = getJreCommand(home);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        return new MIDJre(command);
    }

    public static MIDJre forJreDir(File jreDir) throws FileNotFoundException {
        return new MIDJre(getJreCommand(jreDir));
    }

    private static File getJreCommand(File jreDir) throws FileNotFoundException {

        StringBuilder path = new StringBuilder(jreDir.getAbsolutePath())
                .append(File.separatorChar)
                .append(BIN_DIR)
                .append(File.separatorChar)
                .append(JAVA);

        File command = new File(path.toString());
        if (!command.exists()) {
            throw new FileNotFoundException("Java executable `" + command.getPath() + "` does not exist.");
        }

        return command;
    }


    public MIDJre(File javaCommand) {
        fJavaCommand = javaCommand;
    }

    public File getCommand() {
        return fJavaCommand;
    }

    /**
     * @return the version of this {@link #getCommand()}, or `null`, if running the command fails
     */
    public String getVersion() {

        // The path is quoted so a directory with spaces stays one argument; the command runs in
        // the MID home directory.
        CommandRunner runner = new CommandRunner(FileSystem.get().getHomeDir(), "\"" + fJavaCommand + "\"" + VERSION_FLAG);
        CommandRunner.Result result = runner.run();
        // A failed run gives null, while output without a version throws, and meetsVersion treats
        // both as not met.
        if (result.failed()) {
            return null;
        }

        Matcher matcher = VERSION_PATTERN.matcher(result.getOutput());
        if (!matcher.find() || matcher.group(1) == null) {
            throw new IllegalArgumentException("Unable to find version when calling `" + fJavaCommand
                    + VERSION_FLAG + "`. Received: " + result.getOutput());
        }

        return matcher.group(1);
    }

    public boolean meetsVersion(String jreMinimumVersion) {

        String version;
        try {
            version = getVersion();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (version == null) {
            return false;
        }

        // Numeric parts are compared from the left and the first difference decides. Example:
        // 1.8.0_231 against 1.8.0_250 splits into 1,8,0,231 and 1,8,0,250, and 231 is lower, so
        // the result is false; against 1.8 the first two parts tie and the extra parts make it
        // true.
        String[] versionParts = version.split(VERSION_PARTS_REGEX);
        String[] minParts = jreMinimumVersion.split(VERSION_PARTS_REGEX);

        for (int i = 0, n = versionParts.length; i < n; i++) {

            if (i >= minParts.length) {
                // We have still higher version parts, but requested minParts parts were equal
                return true;
            }

            try {
                int versionPartNum = Integer.parseInt(versionParts[i]);
                int minPartNum = Integer.parseInt(minParts[i]);

                if (minPartNum > versionPartNum) {
                    // If minPartNum == versionPartNum then we need to continue, otherwise the numbers are
                    // different and we can return whether or not this version is valid.
                    return false;
                }
                if (minPartNum < versionPartNum) {
                    return true;
                }

            } catch (NumberFormatException e) {
                // A non-numeric part in either string counts as not met.
                return false;
            }
        }

        // Reached when every version part ties with the minimum. A version shorter than the
        // minimum meets it only when the remaining minimum parts are zero, such as 1.8 against 1.8.0.
        for (int i = versionParts.length; i < minParts.length; i++) {
            try {
                if (Integer.parseInt(minParts[i]) > 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // A non-numeric part in either string counts as not met.
                return false;
            }
        }
        return true;
    }
}
