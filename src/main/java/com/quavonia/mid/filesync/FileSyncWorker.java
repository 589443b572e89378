/*
 * Runs one synchronization pass on a daemon thread, mirroring a directory tree described by the
 * instance into a local directory under the MID Server home. run asks MIDFileSyncSnapshot.do for a
 * snapshot and parses its nested dir and file elements into FSDir and FSFile objects. It then
 * walks the snapshot and the local tree together. At each level it downloads new or changed files,
 * deletes leftover local files, recurses into subdirectories and then deletes leftover
 * subdirectories. Deletions happen only in RECONCILING mode. fFilesChanged builds up over the
 * whole walk and is handed to the syncer when the pass ends.
 */
package com.quavonia.mid.filesync;

import com.glide.util.FileUtil;
import com.glide.util.InstanceSOAPClient;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A worker object for downloading from a {@link AFileSyncer}
 * 
 * 
 * The {@link AFileSyncer} describes what needs to be synced, this object
 * actually does the syncing.
 * 
 * First it downloads a snapshot of a directory on the instance, then it
 * downloads all of the files. At that point the {@link AFileSyncer} is told
 * how many files changed so it can take action.
 * 
 * 
 */
public class FileSyncWorker extends Thread {

    /**
     * Snapshot endpoint requested from the primary instance; its reply is the nested dir/file XML
     * that processDir turns into FSDir and FSFile objects.
     */
    private static final String URI = "MIDFileSyncSnapshot.do";
    /**
     * Command prefix run through cmd.exe to start bin\filesyncdelete.bat in a separate window;
     * deleteWindowsFileExternally appends the quoted service name and then the quoted file paths.
     */
    private static final String FILESYNCDELETE_PREFIX = "cmd.exe /c start cmd.exe /c bin\\filesyncdelete.bat ";
    /**
     * Wraps the service name and each path so that values containing spaces stay single arguments
     * on the command line.
     */
    private static final char DBL_QUOTE = '"';
    private AFileSyncer fSyncer;
    /**
     * Running total of files downloaded or flagged as changed across every directory of this pass;
     * reported through synchronizeComplete at the end of run.
     */
    private int fFilesChanged;
    /**
     * When true, every file is fetched as an attachment and the snapshot request asks for
     * attachments; when false, a file uses an attachment only if its own useAttachment attribute
     * says so.
     */
    private boolean fDownloadAttachments;

    private static final Logger fLogger = LoggerFactory.getLogger(FileSyncWorker.class);

    /**
     * 
     * @param syncer
     *            the object that describes what to sync
     * @param downloadAttachments
     *            whether snapshot should include attachments. This should be
     *            true when dealing with attachments, and false when we are
     *            dealing with table-based files.
     */
    public FileSyncWorker(AFileSyncer syncer, boolean downloadAttachments) {
        fSyncer = syncer;
        // A daemon thread does not keep the JVM alive, so a pass still in progress does not hold
        // up process exit.
        setDaemon(true);
        setName("File sync worker: " + fSyncer.getInstanceName());
        fDownloadAttachments = downloadAttachments;
    }

    /**
     * Get a snapshot of the file table, and download it . If the snapshot
     * indicates that a file exists that is not on the disk we should download
     * it. If the file exists but has a changed last mod date then we should
     * download it
     */
    @Override
    public void run() {
        fLogger.info("Starting file synchronization: " + fSyncer.getInstanceName());
        boolean success = false;
        // Any exception from the snapshot or the walk ends the pass with success false;
        // fFilesChanged keeps whatever count was reached before the failure.
        try {
            FSDir files = getSnapshot();
            // A null snapshot means the request or its result code failed, so nothing local is
            // touched and the pass reports failure.
            success = files != null && sync(files);
        } catch (Exception e) {
            fLogger.warn("Could not complete file synchronization: " + e.getMessage());
        }

        // report completion unless the MID Server is shutting down
        if (!Config.isShutDown()) {
            // The syncer receives the success flag and the accumulated count and decides what to
            // do with the changed files.
            fLogger.info("Finishing file synchronization: " + fSyncer.getInstanceName());
            fSyncer.synchronizeComplete(success, fFilesChanged);
        }
    }

    /**
     * Match the local directory against the instance snapshot, downloading
     * new or changed files
     * 
     * @param instRootDir
     *            the root directory of the instance snapshot to match
     */
    private boolean sync(FSDir instRootDir) {
        // The syncer's local directory is resolved against the MID Server home; the unnamed
        // snapshot root maps onto it.
        File localRootDir = FileSystem.get().getHomeFile(fSyncer.getLocalDirectory());
        return syncRecursive(localRootDir, instRootDir);
    }

    /**
     * Match up the instance snapshot with the current local directory. Ensure
     * the directory exists, then download any files that have a different
     * instance timestamp, then recurse into all sub directories.<p/>
     * 
     * Uses {@link #ensureDir(File)}, {@link #syncFilesInDir(File, FSDir)} and
     * {@link #syncSubDirsInDir(File, FSDir)}
     * 
     * @param localDir
     *            the local directory to match to the instance directory
     * @param instDir
     *            the instance directory to match to the local directory
     */
    private boolean syncRecursive(File localDir, FSDir instDir) {
        // check that the local directory exists, or create it
        if (!ensureDir(localDir)) {
            // Nothing below this directory can be written, so the whole pass stops instead of
            // moving on to sibling directories.
            fLogger.error("Could not ensure local directory " + localDir.getAbsolutePath());
            return false;
        }
        // do all of the files in this local directory
        if (!syncFilesInDir(localDir, instDir)) {
            // A failed file step, such as a missing instance URL or a queued external delete,
            // stops the walk before any subdirectory is visited.
            return false;
        }
        // recurse into the subdirectories
        return syncSubDirsInDir(localDir, instDir);
    }

    /**
     * Get all of the files in the instance file system then go through each one
     * and ensure it has been downloaded if necessary. Afterwards, delete any
     * obsolete files
     * 
     * @param localDir
     *            local directory to match the files for
     * @param instDir
     *            instance directory containing the instance files
     */
    private boolean syncFilesInDir(File localDir, FSDir instDir) {
        // convert files to maps so we can easily recognize when files don't
        // match or are new
        Map<String, FSFile> instFiles = getFSFileMap(new ArrayList<FSFile>(instDir.fFiles));
        // Only regular files are listed here; subdirectories go through syncSubDirsInDir. Keys are
        // bare names, so matching is by name within one directory.
        Map<String, File> localFiles = getFileMap(localDir.listFiles(new FileFilter()));

        // Downloads must run first because they remove matched names from localFiles; whatever is
        // left afterwards is treated as obsolete.
        if (!downloadNewOrChangedFiles(localDir, instFiles, localFiles)) {
            return false;
        }
        return deleteObsoleteFiles(localFiles);
    }

    /**
     * For each instance file check that the file exists and that the date
     * matches. If both, then assume it is the same. If not, download the
     * instance file. Each instance file is removed from the local files map
     * (remaining local files are obsolete).
     * 
     * @param localDir
     *            local directory to match files for
     * @param instFiles
     *            the instance files
     * @param localFiles
     *            the corresponding local files
     */
    private boolean downloadNewOrChangedFiles(File localDir, Map<String, FSFile> instFiles, Map<String, File> localFiles) {
        // ensure directory exists
        localDir.mkdirs();

        for (FSFile instFile : instFiles.values()) {

            // Removing the match marks the local file as still wanted. A name the instance lists
            // but the disk lacks comes back null and is treated as new.
            File localFile = localFiles.remove(instFile.fName);

            // check file mod times to see if they are different
            boolean fileNew;
            boolean fileDifferent;
            if (localFile == null) {
                fileNew = true;
                fileDifferent = false;
            } else {
                fileNew = false;
                // Both times are compared in milliseconds with a 4000 ms tolerance. For example,
                // local 10,000 against instance 13,500 differs by 3,500 and counts as unchanged,
                // while 15,000 differs by 5,000 and is downloaded again.
                fileDifferent = Math.abs(localFile.lastModified() - instFile.fTime) > 4000L;
            }

            // special case, on windows changed jar files are not downloaded;
            // they are left in the local map and counted as changed
            if (fileDifferent && (fSyncer instanceof JarSyncer) && SystemUtils.IS_OS_WINDOWS) {
                // The jar goes back into localFiles, so deleteObsoleteFiles treats it as a
                // leftover; in RECONCILING mode a failed delete of it leads to the external delete
                // and restart. The count still rises so the syncer sees a change.
                localFiles.put(instFile.fName, localFile);
                fFilesChanged++;
                continue;
            }

            // if it is different or new then download it
            if (fileNew || fileDifferent) {
                // The URL is read again for each download, so a value cleared during shutdown is
                // noticed partway through the walk.
                String instanceUrl = Config.get().getProperty(MIDConfigParameter.URL);
                if (instanceUrl == null) {
                    if (Config.isShutDown()) {
                        fLogger.info("MID Server is shutting down, file sync canceled");
                    } else {
                        fLogger.error("Instance URL cannot be null");
                    }
                    // Returning false abandons the rest of this directory and, through
                    // syncRecursive, the whole pass.
                    return false; // Exit the loop and return
                }
                // The snapshot can mark single files as attachments even when the worker is in
                // table mode.
                boolean useAttachment = fDownloadAttachments || instFile.fUseAttachment;
                // sourceString is only a description passed to FileDownloader: either an
                // attachment URL or a table/record/field summary appended to the instance URL.
                String sourceString = instanceUrl + (useAttachment ? "sys_attachment.do?sys_id=" + instFile.fID
                        : ", table: " + fSyncer.getInstanceName() + ", record: " + instFile.fID + ", field: " + fSyncer.getFieldName());

                // A blank name, a name resolving outside localDir, or a failed download skips the
                // file without failing the pass. Such files are not counted, and because they were
                // already removed from localFiles they are not deleted as obsolete.
                if (StringUtil.nil(instFile.fName) || !isInsideDir(localDir, instFile.fName)
                        || !fileDownloaded(sourceString, localDir, instFile, useAttachment)) {
                   continue;
                }
                // Counted only after the write succeeds.
                fFilesChanged++;
            }
        }

        return true;
    }

    /**
     * Checksum validation applies only to attachment downloads whose snapshot entry carries a
     * non-empty checksum; all other files use plain downloadFile.
     */
    private boolean fileDownloaded(String sourceString, File localDir, FSFile instFile, boolean useAttachment) {
        IDownloadedFileWriter idfw = getFileDownloader(fSyncer.getInstanceName(), instFile.fID, useAttachment, fSyncer.getFieldName());
        boolean isChecksumValidationRequired = useAttachment && StringUtil.notNil(instFile.fChecksum);
        FileDownloader downloader = new FileDownloader(localDir, sourceString, idfw);
        return isChecksumValidationRequired ? downloader.downloadFileWithCheckSumValidation(instFile.fName, instFile.fChecksum) : downloader.downloadFile(instFile.fName);
    }

    private IDownloadedFileWriter getFileDownloader(String table, String id, boolean useAttachment, String field) {
        // Attachments are read in chunks through MIDServerFileProvider.do; table-based files are
        // written from a single record field value.
        return useAttachment ? new InstanceFileDownloader(table, id) : new InstanceFormFieldToFileDownloader(table, id, field);
    }

    /**
     * Go through the remaining local files and delete them if the syncer is in
     * reconciling mode
     * 
     * @param localFiles
     *            remaining local files to delete
     */
    private boolean deleteObsoleteFiles(Map<String, File> localFiles) {
        // In other modes leftover local files are kept and this step always succeeds.
        if (fSyncer.getMode() == ESyncerMode.RECONCILING) {
            List<String> externalDeleteFiles = new ArrayList<String>();
            for (File localFile : localFiles.values()) {
                fLogger.info("Deleting " + localFile.getAbsolutePath());
                // On a non-Windows host a failed delete is only logged and the pass continues.
                if (!localFile.delete()) {
                    fLogger.warn("Could not delete file '" + localFile.getAbsolutePath() + "' while synchronizing.");
                    if (SystemUtils.IS_OS_WINDOWS) {
                        // queue the file to be deleted by an external process
                        externalDeleteFiles.add(DBL_QUOTE + localFile.getAbsolutePath() + DBL_QUOTE);
                    }
                }
            }
            // One or more undeletable files pass deletion to the batch file and stop the MID
            // Server; returning false makes every caller up the recursion stop at once.
            if (externalDeleteFiles.size() > 0) {
                fLogger.warn("Deleting " + externalDeleteFiles.size() + " files externally. Restarting.");
                deleteWindowsFileExternally(externalDeleteFiles);
                // stop the MID Server
                MIDServiceWrapper.stop();
                // do not continue
                return false;
            }
        }
        return true;
    }

    /**
     * Append list of files to FILESYNCDELETE_PREFIX and run it
     * 
     * @param filePaths
     */
    private void deleteWindowsFileExternally(List<String> filePaths) {
        // need the mid server service name too
        Properties wrapperProps = WrapperManager.getProperties();
        // The wrapper's service name, or snc_mid if none is set, is passed as the first argument
        // ahead of the file paths.
        String serviceName = DBL_QUOTE + wrapperProps.getProperty("wrapper.name", "snc_mid") + DBL_QUOTE;
        // For example, two files give the prefix followed by "snc_mid" "C:\a.jar" "C:\b.jar".
        String command = FILESYNCDELETE_PREFIX + serviceName + " " + StringUtils.join(filePaths, " ");
        try {
            // run the command using bat file filesyncdelete.bat
            fLogger.info("Running `" + command + "`");
            // The process is started and not waited for; a launch failure is only logged, and the
            // caller still stops the service.
            Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
            fLogger.error(ex);
        }
    }

    /**
     * Compare the subdirectories and match what is on the local disk and what
     * is on the instance
     * 
     * @param localDir
     *            the directory containing the sub directories to match
     * @param instDir
     *            the instance directory
     */
    private boolean syncSubDirsInDir(File localDir, FSDir instDir) {
        // Mirrors syncFilesInDir for directories: recursion removes matched names from
        // localSubDirs, so the leftovers can be deleted afterwards.
        Map<String, FSDir> instSubDirs = getFSDirMap(new ArrayList<FSDir>(instDir.fSubDirs));
        Map<String, File> localSubDirs = getFileMap(localDir.listFiles(new DirFilter()));
        if (!syncSubDirs(localDir, instSubDirs, localSubDirs)) {
            return false;
        }
        return deleteObsoleteSubDirs(localSubDirs);
    }

    /**
     * Recursively synchronize each instance subdirectory. Matching local
     * subdirectories are removed from the local map, so the ones left over
     * afterwards are obsolete.
     * 
     * @param localDir
     *            the local directory to match the subdirectories of
     * @param instSubDirs
     *            the instance directories
     * @param localSubDirs
     *            the local directories
     */
    private boolean syncSubDirs(File localDir, Map<String, FSDir> instSubDirs, Map<String, File> localSubDirs) {
        // go through each instance sub directory and download a copy if needed
        // first, recursively
        for (FSDir instSubDir : instSubDirs.values()) {
            // A name that resolves outside localDir, or to localDir itself, is skipped and never
            // created.
            if (!isInsideDir(localDir, instSubDir.fName)) {
                fLogger.warn("Skipping directory '" + instSubDir.fName + "' that is not within " + localDir.getAbsolutePath());
                continue;
            }
            File localSubDir = localSubDirs.remove(instSubDir.fName);
            if (localSubDir == null) {
                // A directory missing locally gets a File object here; syncRecursive creates it
                // through ensureDir.
                localSubDir = new File(localDir, instSubDir.fName);
            }
            // The walk is depth-first: each subtree finishes before the next sibling starts, and
            // the first failure stops the loop.
            if (!syncRecursive(localSubDir, instSubDir)) {
                return false;
            }
        }
        return true;
    }

    /**
     * delete obsolete subdirs if the sync mode is RECONCILING.
     * 
     * @param localSubDirs
     */
    private boolean deleteObsoleteSubDirs(Map<String, File> localSubDirs) {
        // if reconciling, delete obsolete directories and files
        if (fSyncer.getMode() == ESyncerMode.RECONCILING) {
            // Each leftover directory is removed with all of its contents; the first failure
            // returns false and leaves later leftovers in place.
            for (File localSubDir : localSubDirs.values()) {
                fLogger.info("Deleting directory " + localSubDir.getAbsolutePath() + " and all directories and files it contains");
                if (!FileUtil.deleteDir(localSubDir)) {
                    fLogger.warn("Could not delete subdirectory '" + localSubDir.getAbsolutePath() + "' while synchronizing");
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Check that the given name, resolved against the directory, stays within
     * that directory
     */
    private boolean isInsideDir(File dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            // Both paths are made absolute and normalized before comparing, so dot segments cannot
            // hide an escape. With base /home/lib, a/b gives /home/lib/a/b and passes, ../x gives
            // /home/x and fails, and . gives the base itself and fails.
            Path base = dir.toPath().toAbsolutePath().normalize();
            Path child = base.resolve(name).normalize();
            return child.startsWith(base) && !child.equals(base);
        } catch (InvalidPathException e) {
            // Names the platform cannot turn into a path, for example ones containing a NUL
            // character, are rejected instead of aborting the pass.
            fLogger.warn("Invalid name '" + name + "' in file sync snapshot");
            return false;
        }
    }

    /**
     * If the file exists and is a directory then return true, otherwise try to
     * make the directory
     */
    private boolean ensureDir(File dir) {
        // A plain file at this path fails the check; mkdirs then returns false, which aborts the
        // pass.
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }
        fLogger.info("Making local directory " + dir.getAbsolutePath());
        return dir.mkdirs();
    }

    /**
     * Convert the list of local files into a map that maps from file name to
     * file
     */
    private Map<String, File> getFileMap(File[] files) {
        Map<String, File> result = new HashMap<>();
        for (File file : files) {
            // Names returned by one listFiles call are distinct, so nothing is overwritten here.
            result.put(file.getName(), file);
        }
        return result;
    }

    /**
     * Convert the list of instance directories into a map that maps from dir
     * name to instance dir
     */
    private Map<String, FSDir> getFSDirMap(List<FSDir> dirs) {
        Map<String, FSDir> result = new HashMap<>();
        for (FSDir dir : dirs) {
            // If the snapshot lists the same directory name twice, the later entry replaces the
            // earlier one.
            result.put(dir.fName, dir);
        }
        return result;
    }

    /**
     * Convert the list of instance files into a map that maps from file name to
     * instance file
     */
    private Map<String, FSFile> getFSFileMap(List<FSFile> files) {
        Map<String, FSFile> result = new HashMap<>();
        for (FSFile file : files) {
            // If the snapshot lists the same file name twice, only the later entry is
            // synchronized.
            result.put(file.fName, file);
        }
        return result;
    }

    /**
     * Contact the instance and request a snapshot of the filesystem.
     * 
     * @return a object representing the snapshot
     */
    private FSDir getSnapshot() {
        // Always targets the primary instance; the type parameter tells the endpoint which
        // syncer's files to describe.
        InstanceSOAPClient client = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), URI);
        Map params = new HashMap();
        params.put("type", fSyncer.getInstanceName());
        params.put("attachments", new Boolean(fDownloadAttachments));
        Document snapDoc = client.request(params);
        if (client.isError()) {
            fLogger.warn("Could not get file sync snapshot because: " + client.getErrorMsg());
            return null;
        }

        Element root = snapDoc.getDocumentElement();
        Element result = (Element) XMLUtil.selectSingleNode(root, "//result");
        // A reply without a result element yields an empty root instead of a failure, so the walk
        // proceeds as if the instance lists no files or directories.
        if (result == null) {
            return new FSDir("");
        }
        String code = result.getAttribute("code");
        if (!"OK".equals(code)) {
            fLogger.warn("Could not get file sync snapshot because: " + code);
            return null;
        }
        // The XPath is absolute, so it finds the first result/dir in the whole document, not only
        // under this result element.
        Element rootDir = (Element) XMLUtil.selectSingleNode(result, "//result/dir");
        if (rootDir == null) {
            fLogger.warn("File sync snapshot does not contain a //result/dir element");
            return null;
        }
        // The root gets an empty name; only subdirectory names are used to build local paths.
        FSDir dirs = new FSDir("");
        processDir(rootDir, dirs);
        return dirs;
    }

    /**
     * Recursively generate a representation of the directory structure
     * 
     * @param srcDir
     *            the XML element containing the structure
     * @param dstDir
     *            the object hierarchy representing the structure
     */
    private void processDir(Element srcDir, FSDir dstDir) {
        // Only direct child elements are read here; the recursive call below handles nested
        // directories and builds the same shape as the XML.
        List<?> files = XMLUtil.getChildrenByTagName(srcDir, "file");
        for (int i = 0; i < files.size(); i++) {
            Element file = (Element) files.get(i);
            // A missing attribute comes back from getAttribute as an empty string, which FSFile
            // turns into time 0 and useAttachment false.
            dstDir.fFiles.add(new FSFile(file.getAttribute("name"), file.getAttribute("id"), file.getAttribute("time"), file.getAttribute("useAttachment"), file.getAttribute("checksum")));
        }
        List<?> dirs = XMLUtil.getChildrenByTagName(srcDir, "dir");
        for (int i = 0; i < dirs.size(); i++) {
            Element dir = (Element) dirs.get(i);
            FSDir sd = new FSDir(dir.getAttribute("name"));
            dstDir.fSubDirs.add(sd);
            processDir(dir, sd);
        }
    }

    /**
     * Represents the directory structure snapshot download from the server
     */
    private static class FSDir {
        /**
         * Name relative to the parent directory; the root's is empty.
         */
        private String fName;
        private List<FSFile> fFiles;
        private List<FSDir> fSubDirs;

        private FSDir(String name) {
            fName = name;
            fFiles = new ArrayList<>();
            fSubDirs = new ArrayList<>();
        }
    }

    /**
     * Represents a file download from the server
     */
    private static class FSFile {
        private String fName;
        private String fID;
        private long fTime;
        private boolean fUseAttachment;
        private String fChecksum;

        private FSFile(String name, String id, String time, String useAttachment, String checksum) {
            fName = name;
            fID = id;
            // Boolean.parseBoolean is true only for "true" in any letter case; anything else means
            // false.
            fUseAttachment = Boolean.parseBoolean(useAttachment);
            fChecksum = checksum;
            try {
                fTime = Long.parseLong(time);
            } catch (NumberFormatException e) {
                // An unparseable time becomes 0, which makes an existing local file compare as
                // changed unless its own time is within 4000 ms of zero.
                fTime = 0;
            }
        }
    }

    /**
     * Use with File#listFiles to return all files
     */
    private static class FileFilter implements java.io.FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Excludes directories so that syncFilesInDir sees only regular files.
            return pathname.isFile();
        }
    }

    /**
     * Use with File#listFiles to return all directories
     */
    private static class DirFilter implements java.io.FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Excludes regular files so that syncSubDirsInDir sees only directories.
            return pathname.isDirectory();
        }
    }
}
