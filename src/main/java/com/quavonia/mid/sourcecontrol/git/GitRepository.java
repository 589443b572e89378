/*
 * Adapts the shared git repository base class to run on a MID Server. Each repository gets a
 * folder in the work area's "git" directory, with the working tree in its "repo" subfolder and an
 * incoming bundle file beside it. Outgoing bundles go to the import directory under the folder
 * name. Tracker messages from the base class are sent to TrackerUtil under the tracker id given at
 * construction. Transport commands authenticate with the stored credential, by SSH or by username
 * and password depending on the URL.
 */
package com.quavonia.mid.sourcecontrol.git;

import com.glide.sourcecontrol.AGitRepository;
import com.glide.sourcecontrol.ISourceControlConstants;
import com.glide.sourcecontrol.SourceControlException;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.quavonia.mid.pipeline.streaming.FileSourceImpl;
import com.quavonia.mid.probe.sourcecontrol.ExportNewApplicationProbe;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.sourcecontrol.TrackerUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitRepository extends AGitRepository {
    private static final Logger fLogger = LoggerFactory.getLogger(ExportNewApplicationProbe.class);
    private static final String INCOMING_BUNDLE_FILENAME = "incoming.bundle";
    private static final String REPO_DIR = "repo";
    private String fTrackerId ;
    private Credential fCredential;

    public GitRepository(String url,String folderName,Credential credential, String trackerId) {
        super(url, folderName, null, null);
        fCredential = credential;
        fTrackerId = trackerId;
    }
    @Override
    protected File getOrCreateRepoRootFolder() throws IOException {
        // The root resolves to <work>/git/<folderName>/repo, so the incoming bundle one level up
        // stays outside the working tree.
        return getGitRepoDirectory(fFolderName);
    }

    @Override
    public boolean usesMidServer() {
        return true;
    }

    /**
     * Creates or returns the folder where the git repository with the given name should be held
     * @param folderName the name of the folder, usually the name of the repository.
     * @return the repository folder
     * @throws IOException if errors during the creation.
     */
    public static File getGitDirectory(String folderName) throws IOException {
        FileSystem fs = FileSystem.get();
        Path gitRepoPath = Paths.get(fs.getWorkFile("git").getPath(),folderName);
        // Creating the dir
        return fs.ensureDirExists(gitRepoPath.toAbsolutePath().toString());
    }
    /**
     * Creates or returns the folder where the git repository files are held
     * @param folderName the name of the folder, usually the name of the repository.
     * @return the repository folder
     * @throws IOException if errors during the creation.
     */
    public static File getGitRepoDirectory(String folderName) throws IOException {
        FileSystem fs = FileSystem.get();
        // For folder name "app" this yields <work>/git/app/repo, one level below the path
        // getGitDirectory returns for the same name.
        Path gitRepoPath = Paths.get(fs.getWorkFile("git").getPath(), folderName, REPO_DIR);
        return fs.ensureDirExists(gitRepoPath.toAbsolutePath().toString());
    }
    /**
     * Return the file to use as the incoming bundle
     * @return the bundle file
     * @throws IOException
     */
    public File getBundleFileForInit() throws IOException {
        FileSystem.get();
        Path bundlePath = Paths.get(getGitDirectory(fFolderName).getPath(), INCOMING_BUNDLE_FILENAME);
        File bundle = bundlePath.toFile();
        // A file already at the path is returned untouched, so a bundle written earlier is kept; a
        // missing one is created empty.
        if( !bundle.exists()  && !bundle.isDirectory()) {
            fLogger.info("Creating bundle file");
            bundle.createNewFile();
        }
            return bundle;
    }

    /**
     * Return the file in the import directory to use as the outgoing bundle
     * @return the bundle file
     * @throws IOException
     */
    public File getBundleFileForBundle() throws IOException, SourceControlException {
        // The outgoing bundle is a file named after the repository folder, placed directly in the
        // import directory, e.g. <import>/app. It is not created here.
        Path gitRepoPath = Paths.get(getImportDirPath().toString(),fFolderName);
        return gitRepoPath.toFile();
    }

    @Override
    protected String format(String key, String... arguments) {
        return null;
    }

    @Override
    protected void getTrackerByName(String trackerName) {

    }

    @Override
    protected void updateResult(String trackerName, HashMap<String, String> result) {
        // The result map is only logged; it is not sent to the tracker.
        Log.info("MID Server result:" + result.toString());
    }

    @Override
    protected void success(String trackerName, String trackerMessage) {
       // The tracker name argument is ignored. Success and detail messages both go to the single
       // tracker id fixed at construction.
       TrackerUtil.updateTracker(getTrackerId(),trackerMessage);
    }

    @Override
    protected void updateDetailMessage(String trackerName, String trackerDetail) {
        TrackerUtil.updateTracker(getTrackerId(),trackerDetail);
    }

    @Override
    protected void setMaxProgressValue(String trackerName, int i) {

    }

    @Override
    protected void updateProgressValue(String trackerName, int i) {

    }

    public String getTrackerId(){
        return fTrackerId;
    }
    public String getOutgoingBundleFileName(){
        return fFolderName;
    }
    protected void setAuthentication(TransportCommand tc, String url) {
        // SSH-style URLs get a transport callback built from the credential. All other URLs use a
        // username/password provider from the same credential.
        if (useSsh(url)) {
            TransportConfigCallback transportConfigCallback = new GitSSHTransportConfigCallback(fCredential);
            tc.setTransportConfigCallback(transportConfigCallback);
        } else {
            tc.setCredentialsProvider(getUsernamePasswordCredentialsProvider());
        }
    }
    
    // Non-HTTP(S) URLs containing a user part (user@host) are treated as SSH
    private boolean useSsh(String url) {
        if (StringUtil.nil(url)) {
            return false;
        }

        String lowerUrl = url.trim().toLowerCase();
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return false;
        }

        if (url.contains("@")) {
            return true;
        }

        return false;
    }

    protected UsernamePasswordCredentialsProvider getUsernamePasswordCredentialsProvider() {
      // A new provider is built on every call, from the credential's current username and
      // password.
      return   new UsernamePasswordCredentialsProvider(fCredential.getUsername(), fCredential.getPassword());

    }

    protected Git cloneGitFromBundle(File gitDir) throws IOException, SourceControlException, GitAPIException {
        // getBundleFileForInit creates an empty bundle file when none exists yet.
        File bundle = getBundleFileForInit();
        if (bundle == null) {
            throw new SourceControlException("Unable to find a valid Bundle on the repo config");
        }
        fLogger.info("Fetching refs from bundle");
        // The refs are read from the incoming bundle into gitDir through the base class's
        // fetchFromBundle.
        return fetchFromBundle(gitDir,bundle);
    }
    public void cleanUp() {
        try {
            // On Windows, JGit's window cache is reconfigured globally to avoid memory-mapping
            // pack files, because Windows will not delete files that are still mapped.
            if(SystemUtil.isWindows()){
                fLogger.info("Installing windows config parameters");
                WindowCacheConfig config = new WindowCacheConfig();
                config.setPackedGitMMAP(false);
                config.install();
            }
            // This removes the whole per-repository folder, including the working tree and the
            // incoming bundle. If it throws, the outgoing bundle below is not deleted, and the
            // exception is only logged.
            FileUtils.forceDelete(getGitDirectory(fFolderName));
            FileUtils.deleteQuietly(getBundleFileForBundle());
        } catch (Exception e) {
            fLogger.error(e.getMessage(),e);
        }
    }

    /**
     * Creates the import directory if it does not exist and returns its path
     **/
    public static Path getImportDirPath() throws SourceControlException {
        try {
            // The import directory is resolved to an absolute path, so the later existence check
            // does not depend on the working directory.
            String fileName =  FileSourceImpl.IMPORT_DIR.getAbsolutePath();
            Path importPath = Paths.get(fileName);
            if (!Files.exists(importPath)) {
                fLogger.info("Creating import directory");
                // createDirectory creates only the last path element, so the parent of the import
                // directory must already exist.
                Files.createDirectory(importPath);
            }

            return importPath;
        } catch (Exception e) {
            // Any failure while resolving or creating the directory is reported with the
            // IMPORT_FOLDER_CREATION_FAILED code instead of the underlying exception.
            throw new SourceControlException(ISourceControlConstants.ErrorCode.IMPORT_FOLDER_CREATION_FAILED);
        }
    }

    public boolean branchExistsOnRemote(String branchName) throws SourceControlException {
        try {
            // Only remote-tracking branches are listed. Each ref is compared by its short name, so
            // the caller passes a plain name such as "main".
            List<Ref> refs = branchList(null, ListBranchCommand.ListMode.REMOTE.toString());
            return refs.stream().anyMatch(ref -> getShortBranchName(ref).equals(branchName));
        } catch (Exception e) {
            // Any failure while listing the branches is wrapped, with the original exception's
            // message embedded in the new one.
            throw new SourceControlException(String.format("Unable to pull remote branch list due to:%s", e.getMessage()));
        }
    }

}
