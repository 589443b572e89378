/*
 * Supplies a pipeline source's data by opening a file inside the import directory under the
 * process working directory. getDataStream passes the configured path through validatePath, then
 * opens the resolved file. A path that resolves outside the directory is rejected with
 * InvalidComponentParameterException, and a missing file with ComponentFileNotFoundException. The
 * caller owns the returned stream and must close it.
 */
package com.quavonia.mid.pipeline.streaming;

import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.ComponentFileNotFoundException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.core_automation_common.pipeline.streaming.FileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileSourceImpl extends FileSource {

    /**
     * Resolved once, from user.dir, when the class loads.
     */
    public static final File IMPORT_DIR = new File(System.getProperty("user.dir"), "import");

    @Override
    public InputStream getDataStream() throws AutomationIOException, AutomationComponentException {
        File resolvedPath = validatePath(getFilePath());
        try {
            return new FileInputStream(resolvedPath);
        } catch (FileNotFoundException e) {
            throw new ComponentFileNotFoundException("File not found: " + resolvedPath, e);
        }
    }

    /**
     * Resolves filepath against the import folder and rejects paths that end up outside of it.
     */
    private File validatePath(String filepath) throws ComponentFileNotFoundException, InvalidComponentParameterException {
        try {
            // getCanonicalFile collapses ".." segments and resolves links. For example,
            // "a/../../x" resolves beside the import directory and fails the check below.
            // Path.startsWith compares whole name elements, so a sibling directory named "import2"
            // does not count as inside "import".
            File resolvedPath = new File(IMPORT_DIR, filepath).getCanonicalFile();
            if (!resolvedPath.toPath().startsWith(IMPORT_DIR.getCanonicalFile().toPath())) {
                throw new InvalidComponentParameterException("Filepath must resolve to location within the agent/import folder.");
            }
            return resolvedPath;
        } catch (IOException e) {
            // Thrown when canonicalising either path fails with an IOException.
            throw new ComponentFileNotFoundException("Could not resolve given filepath.", e);
        }
    }

}
