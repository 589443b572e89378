/*
 * Prepares and launches an upgrade of the running MID server, and runs an optional set of
 * pre-upgrade checks beforehand. The checks test free disk space, download a small check zip from
 * the same mirrors as the upgrade package, extract it, verify a known text line, copy it under the
 * package directory, and on Windows run a PowerShell check against the service. The upgrade
 * extracts every downloaded package into a temporary directory, picks a Java command, hands off to
 * DistUpgradeRunner and then stops the service. The two flows share fExtractDirectory, so an
 * upgrade run after the checks reuses the check's extraction directory. Each extraction directory
 * used by an upgrade attempt is appended to a marker file under the home directory.
 */
package com.quavonia.mid.dist.upgrade;

import com.glide.communications.HTTPDownloader;
import com.glide.communications.HTTPResponse;
import com.glide.dist.upgrade.runner.DistUpgradeRunner;
import com.glide.util.HostUtil;
import com.glide.util.IZipListener;
import com.glide.util.ZipUtil;
import com.google.common.io.Files;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDJre;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.probe.util.PowershellStatus;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Packages;
import com.quavonia.mid.util.HttpUtils;
import com.quavonia.mid.win.powershell.api.LocalPowerShellSession;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.mid.dist.pack.DistPackage;
import com.draritra.sw.providers.wmi.WmiCollectorServiceStarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Upgrades the MID server to newer versions from distribution packages.
 *
 */
public final class MIDUpgrader implements IMIDConstants
{

    /** Log statement for beginning the distribution extraction. */
    private static final String LOG_EXTRACT = "Extracting package ";
    /** Log statement for the actual upgrade process. */
    private static final String LOG_START_DISTUPGRADE = "Stopping MID server. Bootstrapping upgrade.";
    /** Log statement for the beginning of the upgrade process. */
    private static final String LOG_UPGRADING = "Upgrading MID server.";
    /** Package destination string for log message. */
    private static final String TO = " to ";
    /** Base name for the JRE. */
    private static final String JRE_DIR = "jre";
    /** The directory under a JRE within which the JVM executable should be found. */
    private static final String BIN_DIR = "bin";
    /** Base name for the Java JVM executable. */
    private static final String JAVA = SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java";

    /** The location of the upgrade marker file relative to the <code>home</code> directory */
    private static final String MARKER_FILEPATH = "work/upgrade.info";

    /**
     * Name of the directory, beside the extracted MID tree, that receives a copy of the extracted
     * JRE for running the upgrade wrapper.
     */
    private static final String UPGRADE_WRAPPER_JRE = "upgrade-wrapper-jre";

    /** Java system property that contains the temp directory */
    private static final String PROPERTY_TEMP_DIR = "java.io.tmpdir";

    private static final String LOG_PRE_UPGRADE_SKIPPED = "Pre-upgrade validation tests disabled.  Skipping.";
    private static final String LOG_PRE_UPGRADE_CHECK = "Performing pre-upgrade validation tests.";
    private static final String LOG_PRE_UPGRADE_CHECK_PASSED = "Pre-upgrade validation tests successful.  Continuing with upgrade process.";

    /** The name of the test file. **/
    private static final String UPGRADE_CHECK_FILE_NAME = "test.txt";

    /** The expected contents of the test file.  Used to verify the file was copied successfully **/
    private static final String UPGRADE_CHECK_FILE_CONTENTS = "Download and extraction of the test package was successful.";

    /**
     * The name of the pre-upgrade check zip file.  It differs from the zip file which contains the agent packages.
     */
    private static final String UPGRADE_CHECK_ZIP = "preUpgradeCheck.zip";
    /**
     * Name of the PowerShell module folder inside the check zip; it is also the module name passed
     * to import-module.
     */
    private static final String UPGRADE_CHECK_PS_PACKAGE = "UpgradeCheckAPI";
    /**
     * PowerShell function called with the service name; its first output line is read as the
     * pass/fail result.
     */
    private static final String UPGRADE_CHECK_PS_FUNCTION = "runUpgradeCheck";
    /**
     * Folder created under the package directory to hold the copied check file and module during
     * the checks.
     */
    private static final String UPGRADE_CHECK_FOLDER_NAME = "upgradeCheck";

    /** The minimum amount of free space, in bytes, required to perform an uprade */
    private static final long MIN_REQUIRED_FREE_SPACE = 1024 * 1024 * 1024; // 1 GB



    /**
     * Shared by the static marker-file helpers and the instance methods.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(MIDUpgrader.class);

    /** The location of the pre-upgrade check zip file */
    private final String fPreUpgradeCheckZipFile;

    /** The name of the test file **/
    private String fTestFilename;

    /** The folder under the package directory to which the check files are copied **/
    private String fTargetFolderName;

    /**
     * The file path in the upgrade package of the agent directory
     */
    private final String fZipPrefix;

    /**
     * The prefix within the zip file for the packge contents.
     */
    private final String fZipPrefixPath;
    /**
     * Same prefix with the platform separator, paired with fZipPrefixPath when configuring
     * ZipUtil.
     */
    private final String fZipChangeTo;

    /**
     * The directory of the current downloaded packages
     */
    private final File fPackageDirectory;

    /**
     * MID home directory, passed to the upgrade runner as the install target.
     */
    private final File fTargetDirectory;

    /**
     * The directory to which to extract the distribution package contents.
     */
    private File fExtractDirectory;

    /**
     * <code>fExtractDirectory</code> + MID prefix
     */
    private File fExtractedMidDirectory;

    /**
     * Returns the absolute path to the file which stores the previous upgrade attempt paths.
     *
     * @return The absolute path of the upgrade marker file.
     */
    public static File getUpgradeMarkerFile()
    {
        // Resolved against the home directory on every call, so it always follows the current
        // FileSystem home.
        return FileSystem.get().getHomeFile(MARKER_FILEPATH).getAbsoluteFile();
    }

    /**
     * Appends the string as a new line to the upgrade marker file, creating it if necessary.
     *
     * @param line The text to add.
     */
    public static void addUpgradeMarkerLine(String line)
    {
        final File file = getUpgradeMarkerFile();
        List<String> lines;
        try
        {
            // A missing or unreadable marker file is treated as empty, so the first marker creates
            // the file.
            lines = FileUtils.readLines(file);
        }
        catch (IOException e)
        {
            lines = new ArrayList<>();
        }

        // Lines are appended with no duplicate check, so the same path can be recorded more than
        // once.
        lines.add(line);
        try
        {
            // The whole file is rewritten with the old lines plus the new one; a write failure is
            // only logged and never stops the caller.
            FileUtils.writeLines(file, lines);
            fLogger.info("Added marker `" + line + "` to upgrade marker file.");
        }
        catch (IOException e)
        {
            fLogger.warn("Unable to write upgrade marker file `" + file.getAbsolutePath() + "`. Marker `" + line
                    + "` must be deleted manually. " + e.getMessage(), e);
        }
    }

    /**
     * Adds the path to the upgrade marker paths.
     *
     * @param path The upgrade path.
     */
    public static void addUpgradeMarkerPath(File path)
    {
        addUpgradeMarkerLine(path.getAbsolutePath());
    }

    /**
     * Listener for ZipUtil which limits which file paths from the upgrade package are written to the extract directory.
     */
    public static final class ZipListener implements IZipListener
    {

        /** Parent path with no trailing separator */
        private final String fParentPath;

        /** Parent path with trailing separator */
        private final String fParentPrefix;

        /**
         * Creates the listener with a path to the filter against.
         *
         * @param extractDirectory The path to filter against.
         */
        public ZipListener(File extractDirectory)
        {
            this(extractDirectory, true);
        }

        /**
         * Creates the listener with a path to filter against.
         *
         * @param extractDirectory
         *            The path to filter against.
         * @param append
         *            Whether to append the zip prefix path. <code>true===</code> the string
         *            {@link Packages#getZipPrefix()} is appended to the <code>extractDirectory</code>.
         */
        public ZipListener(File extractDirectory, boolean append)
        {
            // Example: extract directory /tmp/x with append true and prefix P gives fParentPath
            // /tmp/x/P and fParentPrefix /tmp/x/P/.
            StringBuilder path = new StringBuilder(extractDirectory.getAbsolutePath());
            if (append)
            {
                path = path.append(File.separatorChar).append(Packages.getZipPrefix());
            }
            fParentPath = path.toString();
            // Keeping a separator-terminated copy lets zipAction accept children of the parent
            // without also accepting a sibling such as /tmp/x/Pother.
            path.append(File.separatorChar);
            fParentPrefix = path.toString();
        }

        /**
         * Determines whether to write any files under the agent directory to the extraction directory.
         *
         * @see com.glide.util.IZipListener#zipAction(java.lang.String, java.io.File)
         */
        @Override
        public boolean zipAction(String action, File file)
        {
            String path = file.getPath();
            // Accepts the parent directory itself or any path beneath it; everything else in the
            // archive is skipped.
            return path.startsWith(fParentPrefix) || path.equals(fParentPath);
        }
    }

    ///////////////////////////////////////////////////////
    // Non Static
    ///////////////////////////////////////////////////////

    public MIDUpgrader()
    {
        // All paths are captured once at construction, so a changed home or package directory is
        // not seen by an existing instance.
        fTargetDirectory = FileSystem.get().getHomeDir();
        fPackageDirectory = FileSystem.get().getIncomingPackageDir();
        fZipPrefix = Packages.getZipPrefix();
        // Zip entry names always use forward slashes, so the slash form matches entries inside the
        // archive while the platform form matches paths on disk.
        fZipPrefixPath = fZipPrefix + "/";
        fZipChangeTo = fZipPrefix + File.separator;

        // The check zip is always downloaded to this fixed name in the incoming package directory,
        // overwriting any earlier copy.
        fPreUpgradeCheckZipFile = new StringBuilder(fPackageDirectory.getAbsolutePath()).append(File.separatorChar).append(UPGRADE_CHECK_ZIP).toString();
    }

    /**
     * Order matters: packages are extracted first, the Java command is chosen from the extracted
     * tree if present, the runner is started, the marker is recorded, and only then is the service
     * stopped.
     */
    public void upgrade() throws UpgradeException
    {

        // The readiness check is outside the try block, so this failure neither writes a marker
        // nor logs "Upgrade failed.".
        Packages packages = Packages.get();
        if (!packages.upgradeReady())
        {
            throw new UpgradeException("Upgrade is not ready.");
        }

        try
        {
            fLogger.info(LOG_UPGRADING);

            // If runPreUpgradeCheck ran on this instance, extractCheckFile already created the
            // directory and it is reused here.
            if (fExtractDirectory == null)
            {
                fExtractDirectory = initializeExtractionDirectory();
            }

            // Points at the MID tree inside the extraction directory; getExtractedJavaCommand and
            // initializeUpgradeJre both depend on it being set here.
            fExtractedMidDirectory = new File(fExtractDirectory, fZipPrefix).getAbsoluteFile();

            // Every downloaded package is extracted into the same directory, so later packages
            // overwrite same-named files from earlier ones.
            List<DistPackage> packageList = packages.getDownloadedPackages();
            for (DistPackage pack : packageList)
            {
                extract(pack);
            }

            // Stop the WMI collector service before starting the upgrade runner.
            (new WmiCollectorServiceStarter()).stopService(true);

            // Chosen after extraction because a JRE inside the extracted tree is preferred over
            // the running one.
            File upgradeJavaCommand = initializeUpgradeJre();

            // A false result from the runner becomes an UpgradeException, so the service is not
            // stopped when bootstrapping fails.
            startUpgradeRunner(upgradeJavaCommand);
            // The extraction directory is recorded on success as well as on both failure paths
            // below.
            addUpgradeMarkerPath(fExtractDirectory);

            // stop the MID server
            MIDServiceWrapper.stop();
        }
        catch (UpgradeException e)
        {
            // UpgradeExceptions are rethrown unchanged; any other exception is wrapped at the
            // second catch.
            addUpgradeMarkerPath(fExtractDirectory);
            fLogger.error("Upgrade failed.", e);
            throw e;
        }
        catch (Exception e)
        {
            if (fExtractDirectory != null)
            {
                addUpgradeMarkerPath(fExtractDirectory);
            }
            fLogger.error("Upgrade failed.", e);
            // Wrapping keeps the method's throws clause to UpgradeException only.
            throw new UpgradeException(e);
        }
    }

    /**
     * Extracts the upgrade package.
     *
     * @param pack The package to extract.
     *
     * @throws UpgradeException
     */
    private void extract(DistPackage pack) throws UpgradeException
    {
        // The package file is resolved in the incoming package directory captured at construction.
        File packageFile = pack.getFile(fPackageDirectory);

        StringBuilder log = new StringBuilder(LOG_EXTRACT).append(packageFile.getAbsolutePath()).append(TO).append(fExtractDirectory.getAbsolutePath());
        fLogger.info(log.toString());

        // Checked before unzipping so a vanished package gives a clear message instead of a zip
        // error.
        if (!packageFile.exists())
        {
            throw new UpgradeException("Package file `" + packageFile.getAbsolutePath() + "` no longer exists!");
        }

        ZipUtil zipUtil = new ZipUtil();
        // Configures ZipUtil with the prefix in zip-entry form and in platform form.
        zipUtil.setStartPath(fZipPrefixPath, fZipChangeTo);

        // Filters for files in the mid directory only.
        // All paths are relative to the extraction directory.
        zipUtil.addListener(new ZipListener(fExtractDirectory));

        // Only entries accepted by the listener, those under extract directory plus zip prefix,
        // are written.
        zipUtil.unzip(packageFile.getAbsolutePath(), fExtractDirectory);

    }

    /**
     * Creates a directory in the standard temporary directory location
     * to use for the extracted contents of an upgrade package.
     *
     * @return The temporary directory in which to extract an upgrade.
     * @throws IOException
     */
    private File initializeExtractionDirectory() throws IOException
    {
        // The system temp directory is created if absent so that the temp directory creation below
        // has somewhere to go.
        File tmpDir = new File(System.getProperty(PROPERTY_TEMP_DIR)).getAbsoluteFile();

        // create temp directory
        if (!tmpDir.exists())
        {
            fLogger.warn("Temporary directory `" + tmpDir.getPath() + "` doesn't exist. Creating.");
            if (!tmpDir.mkdirs())
            {
                throw new IOException("Failed to create extraction directory for temp directory `" + tmpDir.getPath() + "`.");
            }
        }

        try
        {
            // Guava creates a new uniquely named directory under java.io.tmpdir and signals
            // failure with IllegalStateException, which is converted to IOException here.
            return Files.createTempDir();
        }
        catch (IllegalStateException e)
        {
            throw new IOException("Failed to create extraction directory for temp directory `" + tmpDir.getPath() + "`, caused by: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a DistUpgradeRunner for the assigned upgrade package and starts it with the chosen
     * Java command; a false result from runDistUpgrade is reported as a bootstrap failure.
     */
    private void startUpgradeRunner(File javaCommand) throws UpgradeException
    {
        fLogger.info(LOG_START_DISTUPGRADE);

        fLogger.info("MIDUpgrader.startUpgradeRunner(), OperationalState=" + MIDServer.get().getOperationalState());
        // The runner receives the assigned upgrade package file, not the list of downloaded
        // packages extracted earlier.
        DistPackage midUpgradePackage = Packages.get().getAssignedUpgradePackage();
        File distFile = midUpgradePackage.getFile(fPackageDirectory);

        // The configured MID name is handed to the runner along with the extraction, package and
        // home locations.
        String name = Config.get().getProperty(MIDConfigParameter.MID_NAME);

        DistUpgradeRunner.Builder builder = DistUpgradeRunner.Builder.forAgent(fExtractDirectory, distFile, fTargetDirectory, name, javaCommand);
        DistUpgradeRunner runner = builder.build();
        if (!runner.runDistUpgrade())
        {
            throw new UpgradeException("Failed to bootstrap.");
        }
    }

    /**
     * Identifies the JRE to use in running the upgrade wrapper, either from the unpackaged upgrade package or the current
     * MID install, (if it's packaged).
     *
     * @return The {@link File} to the JRE/bin/java[.exe] to use to execute the upgrade wrapper.
     * @throws UpgradeException
     *             If no packaged JRE can be found.
     */
    private File initializeUpgradeJre() throws UpgradeException
    {
        // Falls through to the running JRE when the extracted tree has no java executable or it
        // lies outside the extracted MID directory.
        File command = getExtractedJavaCommand();
        if (command != null && hasParentDir(command, fExtractedMidDirectory))
        {
            try
            {
                // The executable bit is set if missing so the extracted java binary can be
                // launched.
                if (!command.canExecute())
                {
                    //noinspection ResultOfMethodCallIgnored
                    command.setExecutable(true);
                }

                File extractedJreDir = new File(fExtractedMidDirectory, JRE_DIR).getAbsoluteFile();
                File upgradeJreDir = new File(fExtractDirectory, UPGRADE_WRAPPER_JRE).getAbsoluteFile();
                // The JRE is copied out of the extracted MID tree into a separate sibling
                // directory, and the command is taken from that copy.
                FileUtils.copyDirectory(extractedJreDir, upgradeJreDir);

                // The copied java file can lack the executable bit as well, so it is checked
                // again.
                command = MIDJre.forJreDir(upgradeJreDir).getCommand();
                if (!command.canExecute())
                {
                    //noinspection ResultOfMethodCallIgnored
                    command.setExecutable(true);
                }

                return command;
            }
            catch (FileNotFoundException e)
            {
                // Both I/O failures are logged and fall through to the running JRE instead of
                // aborting.
                fLogger.warn("Unable to find Java executable for extracted JRE.", e);
            }
            catch (IOException e)
            {
                fLogger.warn("Unable to prepare extracted JRE for upgrade.", e);
            }
        }

        try
        {
            // A RuntimeException here means neither the extracted nor the current JRE is usable,
            // which is the only case that fails this method.
            command = MIDJre.getCurrent().getCommand();
        }
        catch (RuntimeException e)
        {
            throw new UpgradeException("Cannot determine a current or packaged JRE to upgrade with, caused by: " + e.getMessage(), e);
        }

        return command;
    }

    /**
     * Returns the path of the java command found in the extracted upgraded package.
     *
     * @return The path of the java command found in the extracted upgraded package, or <code>null</code> if it doesn't exist.
     */
    private File getExtractedJavaCommand()
    {
        // Builds extract directory / zip prefix / jre / bin / java, with java.exe on Windows.
        StringBuilder path = new StringBuilder(fExtractedMidDirectory.getAbsolutePath()).append(File.separatorChar).append(JRE_DIR).append(File.separatorChar)
                .append(BIN_DIR).append(File.separatorChar).append(JAVA);
        File command = new File(path.toString()).getAbsoluteFile();
        return command.exists() ? command : null;
    }

    /**
     * Determines whether the specified <code>path</code> has <code>directory</code> as one of its parent directories.
     *
     * @param path The file to check.
     * @param directory The parent directory for which to check.
     * @return <code>true===</code> <code>directory</code> is a parent of <code>path</code>. <code>false===</code> it isn't.
     */
    private boolean hasParentDir(File path, File directory)
    {
        // Only checked when assertions are enabled; callers pass absolute files built from
        // getAbsoluteFile.
        assert path != null && path.isAbsolute() && directory != null && directory.isAbsolute();
        // Compares absolute path strings, so a path under the directory starts with its string.
        return path.getAbsolutePath().startsWith(directory.getAbsolutePath());
    }

    /**
     * The check is on unless MID_UPGRADE_RUN_PRECHECK is set to false. Any failing Java check
     * throws before cleanUp, so the check folder is removed only when all checks pass.
     */
    public void runPreUpgradeCheck() throws PreUpgradeCheckException
    {
        boolean checkEnabled = Config.get().getBooleanProperty(MIDConfigParameter.MID_UPGRADE_RUN_PRECHECK, true);
        if (!checkEnabled)
        {
            fLogger.info(LOG_PRE_UPGRADE_SKIPPED);
            return;
        }

        fLogger.info(LOG_PRE_UPGRADE_CHECK);

        // Java based tests
        runJavaTests();

        // Powershell based tests
        if (SystemUtils.IS_OS_WINDOWS)
        {
            runPowerShellTests();
        }

        cleanUp();
        fLogger.info(LOG_PRE_UPGRADE_CHECK_PASSED);
    }

    /**
     * The order is required: extraction needs the downloaded zip, verifyExtractedCheckFileContents
     * sets fTestFilename, and verifyMoveToTargetAgentDir copies that file and sets
     * fTargetFolderName.
     */
    private void runJavaTests() throws PreUpgradeCheckException
    {
        checkFreeDiskSpace();

        downloadCheckFileFromUpgradeServer();

        extractCheckFile();

        verifyExtractedCheckFileContents();

        verifyMoveToTargetAgentDir();
    }

    private void checkFreeDiskSpace() throws PreUpgradeCheckException
    {
        // Free space is compared against 1 GB in bytes before anything is downloaded.
        long freeSpace = FileSystem.get().getFreeSpace();
        if (freeSpace < MIN_REQUIRED_FREE_SPACE)
        {
            // Shifting by 30 divides by 1024 cubed, so 1073741824 bytes gives 1 for the message.
            long minRequiredGB = MIN_REQUIRED_FREE_SPACE >> 30; // powers of 2
            throw new PreUpgradeCheckException(String.format(
                    "Not enough free disk space.  The system reports there is less than %d GB free",
                    minRequiredGB));
        }
    }

    private void downloadCheckFileFromUpgradeServer() throws PreUpgradeCheckException
    {
        Packages packages = Packages.get();
        DistPackage upgradePackage = packages.getAssignedUpgradePackage();
        String packageOS = upgradePackage.getOperatingSystem().toString();
        String packageArch = upgradePackage.getArchitecture().toString();
        // Built as operating system, dot, architecture, ".zip", matching the file name at the end
        // of the assigned package URLs.
        String packageStamp = String.format("%s.%s.zip", packageOS, packageArch);

        // Every mirror of the assigned upgrade package is a candidate source for the check zip.
        String[] mirrors = packages.getAssignedPackageUrl(upgradePackage);

        HTTPResponse downloadResponse = null;
        // download attempts go in the order mirrors are returned
        for (String URL : mirrors)
        {
            // The package file name in the mirror URL is swapped for preUpgradeCheck.zip; if the
            // stamp is absent the URL is used unchanged.
            String preUpgradeURL = URL.replace(packageStamp, UPGRADE_CHECK_ZIP);
            fLogger.info("Downloading from " + preUpgradeURL);

            // retry the download while the server answers with a 409
            boolean retry = false;
            int conflicts = 0;
            // One downloader per mirror, reused on each retry, always writing to
            // fPreUpgradeCheckZipFile.
            HTTPDownloader downloader = HttpUtils.getDownloader(preUpgradeURL, fPreUpgradeCheckZipFile, "MID server auto upgrade");
            do
            {
                downloadResponse = downloader.downloadUrl();

                // A non-null response is the only success signal; a null one is examined for the
                // error code below.
                if (downloadResponse != null)
                {
                    // it succeeded
                    break;
                }

                // there was a problem downloading it
                try
                {
                    // Only HTTP 409 is retried, after a 20 second pause, up to
                    // AUTOUPGRADE_MAX_CONFLICT_RETRIES times; any other error moves on to the next
                    // mirror.
                    if (downloader.haveError() && downloader.getError() == 409 && conflicts++ < AUTOUPGRADE_MAX_CONFLICT_RETRIES)
                    {
                        // wait for a bit then retry
                        TimeUnit.SECONDS.sleep(20L);
                        retry = true;
                    }
                    else
                    {
                        // it was a different type of error
                        retry = false;
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait ends the whole download step instead of trying remaining
                    // mirrors.
                    throw new PreUpgradeCheckException("Unable to download updates from install server, caused by" + e.getMessage());
                }
            }
            while (retry);

            // Stops at the first mirror that succeeds; otherwise its last error is logged and the
            // next mirror is tried.
            if (downloadResponse != null)
            {
                // it succeeded so stop downloading attempts
                break;
            }
            fLogger.error(downloader.getLastError());
        }

        // Also reached when the mirror list is empty, since the response stays null.
        if (downloadResponse == null)
        {
            // all of the download attempts failed
            throw new PreUpgradeCheckException("Unable to download updates from install server");
        }
    }

    private void extractCheckFile() throws PreUpgradeCheckException
    {
        try
        {
            // A new temporary directory is created on every call and replaces fExtractDirectory,
            // which upgrade later reuses.
            fExtractDirectory = initializeExtractionDirectory();
        }
        catch (IOException e)
        {
            throw new PreUpgradeCheckException(e);
        }
        ZipUtil zipUtil = new ZipUtil();

        // do not write out the prefix when placing the extracted contents.
        // they aren't used from the extracted folder (they get copied to a different location)
        zipUtil.addListener(new ZipListener(fExtractDirectory, false));

        // A result of zero from unzip is treated as an empty or unreadable archive.
        int size = zipUtil.unzip(fPreUpgradeCheckZipFile, fExtractDirectory);
        if (size == 0)
        {
            throw new PreUpgradeCheckException("Unable to extract contents of pre upgrade check zip");
        }

        fLogger.info("Upgrade check files extracted to " + fExtractDirectory);
    }

    private void verifyExtractedCheckFileContents() throws PreUpgradeCheckException
    {
        // Stored because verifyMoveToTargetAgentDir copies this same file later.
        fTestFilename = new StringBuilder(fExtractDirectory.getAbsolutePath()).append(File.separatorChar).append(UPGRADE_CHECK_FILE_NAME).toString();
        verifyCheckFileContents(fTestFilename);
    }

    private void verifyCopiedCheckFileContents() throws PreUpgradeCheckException
    {
        // Requires fTargetFolderName, which verifyMoveToTargetAgentDir sets before calling this.
        String filename = new StringBuilder(fTargetFolderName).append(File.separatorChar).append(UPGRADE_CHECK_FILE_NAME).toString();
        verifyCheckFileContents(filename);
    }

    private void verifyCheckFileContents(String filepath) throws PreUpgradeCheckException
    {
        try
        {
            // Only the first line is read; an empty file gives null, which fails the equality
            // check like any other mismatch.
            String line;
            try (BufferedReader br = new BufferedReader(new FileReader(filepath)))
            {
                line = br.readLine();
            }
            // The reader is closed before the comparison, so a mismatch does not leave it open.

            if (!UPGRADE_CHECK_FILE_CONTENTS.equals(line))
            {
                throw new PreUpgradeCheckException("Downloaded check file contents do not match");
            }
        }
        catch (IOException ioe)
        {
            throw new PreUpgradeCheckException(ioe.getMessage());
        }

        fLogger.info("Upgrade check file contents validated");
    }

    /**
     * Copies the test file and PowerShell API folder to PACKAGE_DIR/upgradeCheck
     *
     * @throws PreUpgradeCheckException
     */
    private void verifyMoveToTargetAgentDir() throws PreUpgradeCheckException
    {
        try
        {
            // The folder is under the package directory, which is also where the PowerShell
            // session later looks for the module.
            fTargetFolderName = new StringBuilder(FileSystem.get().getPackageDir().getAbsolutePath()).append(File.separatorChar).append(UPGRADE_CHECK_FOLDER_NAME).toString();
            File upgradeCheckFolder = new File(fTargetFolderName);
            // mkdir creates only the last level, so the package directory itself must already
            // exist.
            if (!upgradeCheckFolder.exists() && !upgradeCheckFolder.mkdir())
            {
                throw new PreUpgradeCheckException("Unable to create folder: " + upgradeCheckFolder.getAbsolutePath());
            }

            // The PowerShell module folder from the extracted check zip.
            String upgradeCheckAPIFolder = new StringBuilder(fExtractDirectory.getAbsolutePath()).append(File.separatorChar).append(UPGRADE_CHECK_PS_PACKAGE).toString();

            fLogger.info("Moving upgrade check file to " + fTargetFolderName);
            // The folder copy places the module as a subfolder, giving
            // upgradeCheck/UpgradeCheckAPI for import-module to find by name.
            FileUtils.copyFileToDirectory(new File(fTestFilename), upgradeCheckFolder);
            FileUtils.copyDirectoryToDirectory(new File(upgradeCheckAPIFolder), upgradeCheckFolder);
            // Reading the copy back confirms the target location is writable and readable.
            verifyCopiedCheckFileContents();

        }
        catch (IOException | NullPointerException | SecurityException ex)
        {
            throw new PreUpgradeCheckException("Unable to verify file permissions: " + ex.getMessage());
        }

    }

    /**
     * Each guard below returns without failing, so the pre-upgrade check still passes when
     * PowerShell cannot be used.
     */
    private void runPowerShellTests() throws PreUpgradeCheckException
    {
        if (!PowershellStatus.get().isUsable())
        {
            fLogger.warn("Skipping PowerShell upgrade checks since PowerShell is not usable");
            return;
        }

        if (fTargetFolderName == null)
        {
            fLogger.warn("Target folder has not been initialized");
            return;
        }

        String serviceName = MIDServiceWrapper.getServiceWrapperName();
        if (serviceName == null)
        {
            fLogger.warn("Unable to detect the service name.  Aborting PowerShell test");
            return;
        }

        fLogger.info("The service name is detected as " + serviceName);

        LocalPowerShellSession lps = null;
        try
        {
            // The session is opened on the local host address and closed in finally.
            lps = new LocalPowerShellSession(HostUtil.getIPAddress());
            // Appending the check folder to PSModulePath for this session lets import-module
            // resolve UpgradeCheckAPI by name.
            GenericCommand addToModulePath = new GenericCommand(String.format("$env:PSModulePath = $env:PSModulePath + ';%s'", fTargetFolderName));
            GenericCommand importFunction = new GenericCommand(String.format("import-module -force %s", UPGRADE_CHECK_PS_PACKAGE));
            // The service name is quoted so names with spaces reach the function as one argument.
            GenericCommand testCommand = new GenericCommand(String.format("%s \"%s\"", UPGRADE_CHECK_PS_FUNCTION, serviceName));

            testCommand.setStrictErrorParsing(true);

            // Module path and import must run before the test command in the same session, or the
            // function is unknown.
            lps.execute(addToModulePath);
            lps.execute(importFunction);

            // the result of the test is returned as a string. If successful, the first line is "true"
            // otherwise, it will be "false" followed by the reason for the failure on a newline
            String result = lps.execute(testCommand);
            fLogger.info("Result of PowerShell test:\n" + result);

            // The first line is the result and the optional second line is the failure reason.
            Scanner scanner = new Scanner(result);
            // An empty result makes nextLine throw NoSuchElementException, a RuntimeException
            // handled by the catch below.
            String retVal = scanner.nextLine();
            String reason = scanner.hasNext() ? scanner.nextLine() : null;
            scanner.close();

            // Boolean.valueOf is true only for "true" ignoring case; any other first line counts
            // as failure.
            if (!Boolean.valueOf(retVal))
            {
                throw new PreUpgradeCheckException(reason != null ? reason : "Powershell test failed");
            }
        }
        catch (AuthenticationFailedException | AutomationIOException | CommandException | RuntimeException ex)
        {
            // Session, authentication and command failures, and runtime errors such as a missing
            // output line, are only logged as warnings.
            fLogger.warn("Continuing with upgrade, but the following issue was encountered during upgradeCheck: " + ex.getMessage());
        }
        finally
        {
            if (lps != null)
            {
                lps.close();
            }
        }
    }

    // now that all of the tests have finished, delete the folder that was created
    private void cleanUp() throws PreUpgradeCheckException
    {
        // Null means the check folder was never set up, so there is nothing to delete.
        if (fTargetFolderName == null)
        {
            return;
        }
        File upgradeCheckFolder = new File(fTargetFolderName);
        fLogger.info("Deleting folder " + fTargetFolderName);
        try
        {
            // Deletes the folder recursively, including the copied test file and module.
            FileUtils.deleteDirectory(upgradeCheckFolder);
        }
        catch (IOException e)
        {
            // Failing to delete fails the pre-upgrade check even though every test passed.
            throw new PreUpgradeCheckException("Unable to cleanup and delete folder " + fTargetFolderName);
        }
    }
}
