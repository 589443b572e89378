/*
 * Finds the Jetty directory and the web server keystore file on disk, each either from a system
 * property resolved against the home directory or from a default location. getPath requires the
 * probe resource directory to be named lib when no property is set, and it returns the sibling
 * jetty directory, or null when that directory does not exist. getKeystorePath and getURLForFile
 * throw when their file is missing.
 */
package com.quavonia.mid.webserver.jetty;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;

public class Util {
    private static final String JETTY_DIR = "jetty";
    private static final String JETTY_JAR_PATH_PROPERTY = "mid.extension.metric.jetty";
    private static final String LIB_DIR = "lib";
    private static final String KEYSTORE_PATH_PROPERTY = "mid.extension.metric.keystore";
    private static final String KEYSTORE_FILE_PATH = "/keystore/webserver_keystore.jceks";

    public static File getPath() throws MalformedURLException {
        String dir = System.getProperty(JETTY_JAR_PATH_PROPERTY);

        if(StringUtil.nil(dir)) {
            File resourceDir = FileSystem.get().getProbeResourceDir();
            Path path = Paths.get(resourceDir.getPath());
            // The check ignores case, so LIB or Lib also passes; any other name throws below.
            if(path.getFileName().toString().equalsIgnoreCase(LIB_DIR)) {
                Path jettyPath = path.getParent().resolve(JETTY_DIR);
                File jarFile = jettyPath.toFile();
                if(jarFile.exists())
                    return jarFile;
                else
                    return null;
            } else {
                throw new MalformedURLException("Did not find lib directory");
            }
        } else {
            // The property value is taken as relative to the home directory.
            File proto = new File(FileSystem.get().getHomeDir(), dir);
            return new File(FileSystem.get().getPath(proto));
        }
    }

    public static URL getURLForFile(File path, String fileName) throws MalformedURLException {
        File filePath = new File(path, fileName);
        // Fails unless the file already exists, so callers get a URL only for files that are
        // present.
        if (filePath.exists())
            return filePath.toURI().toURL();
        else
            throw new MalformedURLException();
    }

    public static String getKeystorePath() {
        String dir = System.getProperty(KEYSTORE_PATH_PROPERTY);
        File keyStoreFile;
        if(StringUtil.nil(dir))
            keyStoreFile = FileSystem.get().getHomeFile(KEYSTORE_FILE_PATH);
        else {
            // The property names a directory under home, and the fixed relative keystore path is
            // appended to it by string concatenation.
            keyStoreFile = new File(FileSystem.get().getHomeDir(), dir + KEYSTORE_FILE_PATH);
            keyStoreFile = new File(FileSystem.get().getPath(keyStoreFile));
        }

        if(keyStoreFile.exists()) {
            return keyStoreFile.getAbsolutePath();
        } else {
            throw new InvalidParameterException("Did not find Keystore file.");
        }
    }
}
