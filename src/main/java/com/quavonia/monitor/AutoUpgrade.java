/*
 * Checks on a schedule whether the installed MID Server packages match the assigned release and,
 * if they don't, pauses the MID, runs a pre-upgrade check, downloads the pending packages from
 * their mirror URLs and hands off to MIDUpgrader. run drives the flow: the operational state gates
 * it, needsUpgrade refreshes package state and clears leftovers of earlier attempts,
 * attemptUpgrade does the work and onUpgradeFail restores the state when it returns false. Cleanup
 * removes stray incoming jars, deletes paths listed in the upgrade marker file (re-adding the ones
 * it can't delete) and uninstalls a leftover upgrader Windows service. The MIDServer operational
 * state and the Packages singleton are the state shared across these steps, and an UpgradeNowEvent
 * triggers rescheduleMonitor.
 */
package com.quavonia.monitor;

import com.glide.communications.HTTPDownloader;
import com.glide.communications.HTTPResponse;
import com.glide.util.IProperties;
import com.glide.util.WindowsServiceControl;
import com.glide.util.WindowsServiceControlException;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDIssueLogger;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.dist.upgrade.MIDUpgrader;
import com.quavonia.mid.dist.upgrade.NotUpgradableException;
import com.quavonia.mid.dist.upgrade.UpgradeException;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.UpgradeNowEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Packages;
import com.quavonia.mid.util.HttpUtils;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.mid.dist.pack.DistPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Monitor for auto update capabilities.
 *
 */
public final class AutoUpgrade extends AMonitor implements IMIDServerEventListener, IProperties, IMIDConstants {
    private static final String MONITOR_NAME = "AutoUpgrade";
    private static final String LOG_CHECKING = "Checking to see if MID server needs to upgrade.";
    private static final String LOG_UP_TO_DATE = "Installed packages are up-to-date.";
    private static final String LOG_DOWNLOADING = "Downloading package";
    private static final String LOG_DOWNLOAD_FAILED = "Unable to download package";
    private static final String TO = " to ";
    private static final String FROM = " from ";

    /**
     * Joined with the sanitized MID name in getUpgraderServiceToken to name the upgrader Windows
     * service that belongs to this MID Server.
     */
    private static final String UPGRADER_TOKEN_PREFIX = "snc-platform-dist-upgrade-";
    private static final String DASH = "-";
    /**
     * Matches every character other than a lowercase letter, digit or dash, so it is applied only
     * after the name is lowercased.
     */
    private static final Pattern TOKEN_SANITIZE_PATTERN = Pattern.compile("[^a-z0-9\\-]");
    /**
     * Marker file lines with this prefix name a Windows service to uninstall instead of a path to
     * delete.
     */
    private static final String MARKER_SERVICE_PREFIX = "service:";
    /**
     * onUpgradeFail compares only the text before the first occurrence of this separator.
     */
    private static final String VERSION_SEPARATOR = "-";
    // Release names older than Jakarta; the pre-upgrade check is skipped when rolling back to one of them.
    private static final List<String> PRE_JAKARTA_RELEASES = Arrays.asList("fuji", "geneva", "helsinki", "istanbul");

    private static final Logger fLogger = LoggerFactory.getLogger(AutoUpgrade.class);

    /**
     * Registering as a listener is what lets onMIDServerEvent receive UpgradeNowEvent.
     */
    public AutoUpgrade(String sysid, Hashtable props, int intervalSeconds) {
        super(sysid, props, intervalSeconds, true);
        Events.registerListener(this);
    }

    /**
     * Returns early while paused or already upgrading, so a second run can't start an upgrade that
     * overlaps the first.
     */
    protected void run() {
        MIDServer ms = MIDServer.get();

        // Should not upgrade if paused
        ECCAgentOperationalState state = ms.getOperationalState();
        fLogger.info("AutoUpgrade.run(), MID server Operational State=" + state);
        if (state == ECCAgentOperationalState.PAUSED) {
            fLogger.debug("MID server is paused, skip upgrade.");
            return;
        } else if (state == ECCAgentOperationalState.UPGRADING) {
            //We don't allow multiple upgrade attempts
            fLogger.debug("MID server is already upgrading, skipping additional upgrade attempt");
            return;
        }

        // Stays false when needsUpgrade throws, so a failed check skips the upgrade for this run.
        boolean needUpgrade = false;

        try {
            needUpgrade = needsUpgrade();
        } catch (NotUpgradableException e) {
            fLogger.error("MID is not upgradeable.  AutoUpgrade monitor stopped.");
            // A NotUpgradableException stops the monitor, while any other UpgradeException only
            // logs and lets the next scheduled run try again.
            stop();
        } catch (UpgradeException e) {
            fLogger.error(e.getMessage());
        }

        if (needUpgrade) {
            // The state is set to UPGRADING before pausing, so later runs return early and
            // onUpgradeFail can tell it must resume the MID.
            ms.setOperationalState(ECCAgentOperationalState.UPGRADING);
            ms.pauseMid();

            // Only failure is handled here: on success this method leaves the state UPGRADING and
            // the MID paused.
            if (!attemptUpgrade()) {
                onUpgradeFail();
            }
        }
    }

    /**
     * Compares the installed list of packages against the packages assigned to the current
     * release and determines if an upgrade is necessary or not.
     *
     * @return true if an upgrade is needed.
     */
    public static boolean needsUpgrade() throws UpgradeException {
        // Refresh has to come first, since getMissingPackages and needsUpgrade read the refreshed
        // state. Cleanup runs on every check, even when nothing needs upgrading.
        fLogger.info(LOG_CHECKING);

        Packages packages = Packages.get();
        packages.refresh();
        packages.log();

        cleanup(packages.getMissingPackages());

        if (!packages.needsUpgrade()) {
            // Only UPGRADE_CHECK is moved to UP, and other states are left untouched when the
            // packages are current.
            if (MIDServer.get().getOperationalState() == ECCAgentOperationalState.UPGRADE_CHECK) {
                MIDServer.get().setOperationalState(ECCAgentOperationalState.UP);
            }
            fLogger.info(LOG_UP_TO_DATE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Attempts to upgrade the MID Server to the assigned version.
     *
     * @return true if upgrade was successful.
     */
    private boolean attemptUpgrade() {
        // The steps run in a fixed order (pre-upgrade check, downloads, refresh, readiness,
        // upgrade), and any failing step returns false without running the later ones.
        MIDUpgrader upgrader = new MIDUpgrader();
        Packages packages = Packages.get();

        String assignedVersion = packages.getAssignedVersion();
        // Plain substring match: an assigned version that contains "geneva" anywhere counts as a
        // pre-Jakarta rollback and skips the check.
        boolean preJakartaRelease = PRE_JAKARTA_RELEASES.stream().anyMatch(r -> assignedVersion.contains(r));

        if (preJakartaRelease) {
            fLogger.info("MID server is being rolled back to an older release: %s, skipping pre-upgrade check.", assignedVersion);
        } else {
            // Run the pre-upgrade check before downloading the packages
            try {
                upgrader.runPreUpgradeCheck();
                // After a passing check, issues logged earlier under "UpgradeCheck" are resolved.
                // If that fails it is only logged and the upgrade goes on.
                if (!MIDIssueLogger.resolveExistingIssues("UpgradeCheck")) {
                    fLogger.error("Unable to update existing upgrading issues to resolve on the instance.");
                }
            } catch (UpgradeException e) {
                String message = "Aborting MID Server upgrade due to pre-upgrade check failure: " + e.getMessage();
                fLogger.error(message);
                // The failure is recorded under the same "UpgradeCheck" key that a later passing
                // check resolves.
                if (!MIDIssueLogger.logMIDIssue("UpgradeCheck", message)) {
                    fLogger.error("Unable to log to issue table on the instance.");
                }
                return false;
            }
        }

        // Download packages that are needed
        List<DistPackage> pendingPackages = Packages.get().getPackagesPendingDownload();
        // A HashMap gives no set download order, and the first package that fails aborts the
        // packages not yet downloaded.
        Map<DistPackage, String[]> packageUrlMap = createPackageUrlMap(pendingPackages);

        for (Map.Entry<DistPackage, String[]> entry : packageUrlMap.entrySet()) {
            try {
                downloadPackage(entry.getKey(), entry.getValue());
            } catch(Exception e) {
                // Only the primary URL is named here, although every mirror was tried before the
                // exception.
                fLogger.error(String.format("Fail to download package %s from url %s", entry.getKey().getName(), entry.getValue()[0]), e);
                return false;
            }
        }

        // refresh package status
        try {
            // Refreshing after the downloads lets upgradeReady see the newly written files.
            packages.refresh();
        } catch (UpgradeException e) {
            fLogger.error("Unable to refresh packages after download.");
            return false;
        }

        // Are we ready to perform the upgrade yet?
        if (!packages.upgradeReady()) {
            // Returns false without logging anything, and run then calls onUpgradeFail.
            return false;
        }

        // Attempt to upgrade
        try {
            upgrader.upgrade();
            return true;
        } catch (UpgradeException e) {
            fLogger.error("Unable to upgrade.", e);
            return false;
        }
    }

    /**
     * Called when an upgrade fails to restore/correct the MID server state.
     */
    private void onUpgradeFail() {
        // Compares release prefixes: installed "x-10" with assigned "x-12" both give "x", so the
        // MID resumes and goes UP. "x-10" with "y-10" sets UPGRADE_FAILED and leaves the MID
        // paused.
        String currentVersion = Packages.get().getInstalledVersion();
        String upgradeVersion = Packages.get().getAssignedVersion();

        if (currentVersion.split(VERSION_SEPARATOR)[0].equals(upgradeVersion.split(VERSION_SEPARATOR)[0])) {
            // resumeMid is paired with the pauseMid call in run and happens only while the state
            // is still UPGRADING.
            if (MIDServer.get().getOperationalState() == ECCAgentOperationalState.UPGRADING)
                MIDServer.get().resumeMid();
            MIDServer.get().setOperationalState(ECCAgentOperationalState.UP);
        } else
            MIDServer.get().setOperationalState(ECCAgentOperationalState.UPGRADE_FAILED);
    }

    /**
     * Should be called any time this monitor is about to check for upgrades.
     *
     * Cleans up from any failed or not-clean shutdowns with respect to
     * previous upgrades.
     */
    private static void cleanup(List<DistPackage> missingPackages) {
        // Marker processing can itself uninstall services listed in the marker, and the service
        // derived from this MID's name is then handled by token.
        cleanIncomingPackages(missingPackages);
        deleteUpgradeMarkerPaths();
        uninstallExpectedUpgraderService();
    }

    /**
     * In down/upgrade scenarios, a previous release might be copied into the incoming
     * packages directory which will mislead the upgrade.  Delete any jars that do
     * not match a currently required missing package.
     *
     * @param missingPackages The packages that are still required and must be kept.
     */
    private static void cleanIncomingPackages(List<DistPackage> missingPackages) {
        File[] downloads = FileSystem.get().getIncomingPackageDir().listFiles();

        for (File file : downloads) {
            try {
                // Good filesnames might be a valid DistPackage that is required
                DistPackage filePackage = DistPackage.parseFilename(file.getName());
                if (missingPackages.contains(filePackage))
                    continue;
            } catch (IllegalArgumentException e) {
                // Do nothing
            }

            // Bad filename, or required unavailable new package
            if (!file.delete()) {
                fLogger.warn("Unable to delete file `" + file.getPath() + "`.");
            }
        }
    }

    /**
     * Some previous upgrades may have left behind files on one or more reboots.
     * Cleanup.
     */
    private static void deleteUpgradeMarkerPaths() {
        // No marker file means nothing from an earlier upgrade is left to clean.
        File markerFile = MIDUpgrader.getUpgradeMarkerFile();

        if (!markerFile.exists())
            return;

        // On a read failure the method returns before deleting anything, so the marker stays for a
        // later run.
        List<String> lines = null;
        try {
            lines = FileUtils.readLines(markerFile);
        } catch (IOException e) {
            fLogger.warn("Unable to read lines from upgrade marker.", e);
            // Keep the marker so it can be processed on a later run
            return;
        }

        // Runs through all the paths listed in the marker file and attempts to delete them.  If this fails, it's
        // possible that the file is locked and needs a reboot.  If that is the case, re-add the failed deletion paths.
        // into the marker to be deleted in a future run. This is important because the Windows service marker may
        // need to be read to uninstall the service
        List<String> followupMarkers = new ArrayList<>();
        for (String path : lines) {
            File sourceDir = null;
            try {
                if (path.startsWith(MARKER_SERVICE_PREFIX)) {
                    // A service line whose uninstall fails is kept whole, prefix included, so it
                    // is read again as a service entry.
                    if (!uninstallUpgraderService(path.substring(MARKER_SERVICE_PREFIX.length()))) {
                        followupMarkers.add(path);
                    }
                } else {
                    // This should actually be an absolute path, but just in case.
                    sourceDir = new File(path).getAbsoluteFile();
                    if (sourceDir.exists()) {
                        if (sourceDir.isDirectory()) {
                            FileUtils.deleteDirectory(sourceDir);
                        } else if (!sourceDir.delete())
                            throw new IOException();

                        fLogger.info("Deleted path from upgrade marker, `" + sourceDir.getPath() + "`.");
                    }
                }
            } catch (IOException e) {
                // Failed paths are re-added in absolute form.
                followupMarkers.add(sourceDir.getAbsolutePath());
                fLogger.warn("Unable to delete path listed in upgrade marker, `" + sourceDir.getPath() + "`.", e);
            }
        }


        // The marker is deleted and then rebuilt from the failed lines alone, so entries that
        // succeeded are not tried again.
        if (!markerFile.delete()) {
            fLogger.warn("Unable to delete upgrade marker file `" + markerFile.getPath() + "`.");
        }

        // Add any failures back to the marker file for attempting to delete
        // in the future
        for (String marker : followupMarkers) {
            MIDUpgrader.addUpgradeMarkerLine(marker);
        }
    }

    /**
     * Returns true when there is nothing to do (not Windows, or no such service), so the caller
     * drops the marker line. A failed stop is only logged, and only a failed uninstall returns
     * false.
     */
    private static boolean uninstallUpgraderService(String serviceToken) {
        // Should not have occurred, but just in case
        if (!SystemUtils.IS_OS_WINDOWS)
            return true;

        if (!WindowsServiceControl.exists(serviceToken))
            return true;

        try {
            WindowsServiceControl.stop(serviceToken);
        } catch (WindowsServiceControlException e) {
            // Could be something already stopped the service, or it was never started.
            fLogger.warn("Unable to stop previous upgrader Windows service `" + serviceToken + "`. " + e.getMessage());
        }

        try {
            WindowsServiceControl.uninstall(serviceToken);
            fLogger.info("Uninstalled previous upgrader Windows service `" + serviceToken + "`.");
            return true;
        } catch (WindowsServiceControlException e) {
            fLogger.warn("Unable to uninstall previous upgrader Windows service `" + serviceToken + "`. " + e.getMessage());
            return false;
        }
    }

    /**
     * Uninstalls an expected matching service for this MID Server instance, if it exists.
     */
    private static void uninstallExpectedUpgraderService() {
        if (!SystemUtils.IS_OS_WINDOWS)
            return;

        // The boolean result is ignored here, so a failed uninstall of this service adds nothing
        // to the marker.
        uninstallUpgraderService(getUpgraderServiceToken());
    }

    /**
     * Gets the DistPackage token name for the upgrader package.
     * @return The name used to identify and distinguish the upgrader Windows service.
     */
    private static String getUpgraderServiceToken() {
        // For example, a name of "My MID_1" becomes "my mid_1", then "my-mid-1", giving the token
        // "snc-platform-dist-upgrade-my-mid-1".
        String name = Config.get().getProperty(MIDConfigParameter.MID_NAME);
        name = name.toLowerCase();
        name = TOKEN_SANITIZE_PATTERN.matcher(name).replaceAll(DASH);

        StringBuffer token = new StringBuffer(UPGRADER_TOKEN_PREFIX).append(name);
        return token.toString();
    }


    /**
     *  @param downloads The packages to create download urls for.
     *  @return Return a map associated array of Strings.  The first entry should be considered the "primary" package. Additional entries
     *          are any additional URLs that can be considered a backup for the "primary".
     */
    private Map<DistPackage, String[]> createPackageUrlMap(List<DistPackage> downloads) {

        Map<DistPackage, String[]> packageUrlMap = new HashMap<DistPackage, String[]>();
        Packages packages = Packages.get();

        for (DistPackage pack : downloads) {
            // Each package maps to the array from getAssignedPackageUrl, which downloadPackage
            // tries in array order.
            packageUrlMap.put(pack, packages.getAssignedPackageUrl(pack));
        }

        return packageUrlMap;
    }

    /**
     * Downloads a package to the incoming package folder.
     *
     * @param pack The package to download.
     * @param mirrorUrls The URLs to try, in order, until one succeeds.
     */
    private void downloadPackage(DistPackage pack, String[] mirrorUrls) throws Exception {
        // Every mirror writes to the same target path in the incoming package directory, where
        // cleanIncomingPackages will later keep it only while the package is still missing.
        File packageDir = FileSystem.get().getIncomingPackageDir();
        String targetFilepath = pack.getFile(packageDir).getAbsolutePath();
        String filename = pack.getFilename();

        HTTPResponse downloadResponse = null;

        for (String url : mirrorUrls) {
            StringBuilder log = new StringBuilder(LOG_DOWNLOADING).append(TO).append(filename).append(FROM).append(url);
            logRemoteInfo(log.toString());

            HTTPDownloader downloader = HttpUtils.getDownloader(url, targetFilepath, "MID server auto upgrade");
            boolean retry = false;
            int conflicts = 0;
            // A 409 error retries the same URL up to AUTOUPGRADE_MAX_CONFLICT_RETRIES times,
            // sleeping 20 seconds between tries. A null response with any other error moves on to
            // the next mirror.
            do {
            	downloadResponse = downloader.downloadUrl();
            	if (downloadResponse == null) {
            		// 409 Conflict: wait and try the same URL again
            		if (downloader.haveError() && downloader.getError() == 409 && conflicts++ < IMIDConstants.AUTOUPGRADE_MAX_CONFLICT_RETRIES) {
            			TimeUnit.SECONDS.sleep(20L);
            			retry = true;
            		} else {
            			retry = false;
            		}
            	} else {
            		retry = false;
            	}
            } while (retry);

            if (downloadResponse != null) {
                // The first mirror that returns a response ends the loop, and the remaining
                // mirrors are never tried.
                break;
            }
            // This exact error text is treated as a sign that a local firewall blocked the
            // outbound connection, and an extra hint is logged for it.
            if (downloader.getLastError().equals("Permission denied: connect")) {
                log = new StringBuilder("Local system firewall is blocking outbound connection to: ").append(url);
                logRemoteInfo(log.toString());
            }
            log = new StringBuilder(LOG_DOWNLOAD_FAILED).append(TO).append(filename).append(FROM).append(url);
            logRemoteInfo(log.toString());
        }

        // When every mirror fails, the IOException reaches attemptUpgrade, which aborts the
        // upgrade.
        if (downloadResponse == null)
            throw new IOException("Unable to download package `" + filename + "`.");
    }

    /**
     * Handles an MID event.
     *
     * @param event The appropriate MID event.
     */
    @Override
    public void onMIDServerEvent(AMIDServerEvent event) {
        // Events of every other type are ignored.
        if (event instanceof UpgradeNowEvent)
            rescheduleMonitor();
    }

    public String getMonitorName() {
        return MONITOR_NAME;
    }
}
