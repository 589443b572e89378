/*
 * Tracks which distribution packages are installed, assigned to this MID server, missing,
 * downloaded and still pending, as the basis for upgrade decisions. A refresh computes these in a
 * fixed order because each step reads lists set by the earlier ones: installed from meta files,
 * assigned from a query, missing as assigned minus installed, downloaded as incoming files
 * matching a missing package, pending as missing minus downloaded. The singleton refreshes and
 * logs on first get, logging any failure rather than throwing it, then registers as a listener
 * whose handler does nothing. Getters return the cached lists until the next refresh.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDAssignedPackagesQuery;
import com.quavonia.mid.MIDJre;
import com.quavonia.mid.dist.upgrade.NotUpgradableException;
import com.quavonia.mid.dist.upgrade.UpgradeException;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.mid.dist.pack.DistPackage;
import com.draritra.mid.dist.pack.DistPackageFilenameFilter;
import com.draritra.mid.dist.pack.DistPackageMeta;
import com.draritra.mid.dist.pack.DistPackageMetaFilenameFilter;
import com.draritra.mid.dist.pack.DistPackageOperatingSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class Packages implements IMIDServerEventListener, IMIDConstants {

	/**
	 * Shared empty result that getMissingPackages and getDownloadedPackages can return; it is
	 * unmodifiable, so adding to it throws UnsupportedOperationException.
	 */
	@SuppressWarnings("unchecked")
	private static final List<DistPackage> EMPTY_PACKAGE_LIST = Collections
			.unmodifiableList(new ArrayList<DistPackage>());
	private static final String UPGRADE_PACKAGE_NAME = "mid-upgrade";
	private static final String CORE_PACKAGE_NAME = "mid-core";
	
	private static final String MID_ZIP_PREFIX ="agent";
	/**
	 * Always "agent".
	 * */
	public static String getZipPrefix(){
		return MID_ZIP_PREFIX;
	}

	private static final String LOG_CURRENT_PACKAGES = "Current packages:";
	private static final String LOG_REFRESH_SUCCESS = "Packages refreshed.";
	private static final String LOG_INSTALLED = "  Installed: ";
	private static final String LOG_ASSIGNED = "  Assigned: ";
	private static final String LOG_DOWNLOADED = "  Downloaded: ";
	private static final String LOG_MISSING = "  Missing: ";

	private static Packages INSTANCE;
	private static final Logger fLogger = LoggerFactory.getLogger( Packages.class );

	/**
	 * The first call keeps the instance even when refresh fails, so callers must consult valid()
	 * and expect unset lists afterwards. An UpgradeException whose message contains "Platform
	 * upgrade" is logged as a retryable warning; any other is logged as an error.
	 */
	public static final Packages get() {
		if (INSTANCE == null) {
			INSTANCE = new Packages();
			try {
				INSTANCE.refresh();
				INSTANCE.log();
			} catch (NotUpgradableException e) {
				fLogger.warn(e.getMessage());
			} catch (UpgradeException e) {
				if (e.getMessage().contains("Platform upgrade"))
					fLogger.warn(new StringBuilder(e.getMessage()).append(" Will retry later.").toString());
				else
					fLogger.error(e.getMessage());
			} catch (RuntimeException e) {
				fLogger.error("Unable to initialize packages. " + e.getMessage());
			}

			Events.registerListener(INSTANCE);
		}

		return INSTANCE;
	}

	/**
	 * Only clears the reference; the next get builds and refreshes a new instance.
	 */
	public static void kill() {
		INSTANCE = null;
	}

	private List<DistPackage> fInstalledPackageList;
	private Map<DistPackage, String[]> fAssignedPackageUrlMap;
	private List<DistPackage> fMissingPackageList;
	private List<DistPackage> fDownloadedPackageList;
	private List<DistPackage> fPackagesPendingDownloadList;
	private DistPackage fAssignedUpgradePackage;
	private DistPackage fAssignedCorePackage;
	/**
	 * True only after every step of the latest refresh succeeded; refresh sets it false before
	 * starting.
	 */
	private boolean fValid;

	private Packages() {
	}	

	/**
	 * Meta files that throw IOException while parsing are skipped, leaving those packages out of
	 * the installed list.
	 */
	private List<DistPackage> determineInstalledPackages() {
		File[] files = FileSystem.get().getPackageMetaDir()
				.listFiles(new DistPackageMetaFilenameFilter());
		List<DistPackage> packages = new ArrayList<DistPackage>();

		DistPackageMeta meta;
		for (File file : files) {
			try {
				meta = DistPackageMeta.parse(file);
			} catch (IOException e) { 
				continue; 
			}
			
			packages.add(meta.getDistPackage());
		}

		return packages;
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
	}

	public void refresh(boolean refreshInstalled) throws UpgradeException {
		fValid = false;
		try {
			// Re-reads installed packages from disk only when asked or on the first refresh;
			// otherwise reuses the cached list.
			if (refreshInstalled || fInstalledPackageList == null)
				fInstalledPackageList = determineInstalledPackages();
			fAssignedPackageUrlMap = determineAssignedPackages();
			fMissingPackageList = determineMissingPackages();
			fDownloadedPackageList = determineDownloadedPackages();
			fPackagesPendingDownloadList = determinePackagesPendingDownload();

			fValid = true;
			fLogger.info(LOG_REFRESH_SUCCESS);
		} catch (RuntimeException e) {
			// Runtime failures, including the IllegalStateException from
			// determineAssignedPackages, become UpgradeException. Fields set before the failure
			// keep their new values while fValid stays false.
			throw new UpgradeException("Unable to refresh packages. "
					+ e.getMessage(), e);
		}
	}

	public void refresh() throws UpgradeException {
		refresh(false);
	}

	public boolean valid() {
		return fValid;
	}

	public void log() {
		fLogger.info(LOG_CURRENT_PACKAGES);
		fLogger.info(LOG_INSTALLED + getInstalledPackages());
		fLogger.info(LOG_ASSIGNED + getAssignedPackages());
		fLogger.info(LOG_MISSING + getMissingPackages());
		fLogger.info(LOG_DOWNLOADED + getDownloadedPackages());
	}

	public List<DistPackage> getInstalledPackages() {
		assert fInstalledPackageList != null && !fInstalledPackageList.isEmpty();

		return fInstalledPackageList;
	}
	
	/**
	 * Build stamp of the installed mid-core package, or null if none is installed.
	 */
	public String  getInstalledVersion(){
		
		for (Iterator<DistPackage> iterator = fInstalledPackageList.iterator(); iterator.hasNext();) {
			DistPackage pkg = iterator.next();
			if(pkg.getName().equals(CORE_PACKAGE_NAME)){
				return pkg.getBuildStamp();
			}
		}
		return null;
	}

	public List<DistPackage> getDownloadedPackages() {
		assert fDownloadedPackageList != null && !fDownloadedPackageList.isEmpty();

		return fDownloadedPackageList;
	}
	
	/**
	 * Depends on a refresh having set the assigned core package.
	 */
	public String getAssignedVersion(){
		return getAssignedCorePackage().getBuildStamp();
	}

	@SuppressWarnings("unchecked")
	private List<DistPackage> determineDownloadedPackages() {
		File[] files = FileSystem.get().getIncomingPackageDir().listFiles(
				new DistPackageFilenameFilter());
		// An empty incoming directory yields the shared empty list.
		if (files.length == 0)
			return EMPTY_PACKAGE_LIST;

		DistPackage filePackage;
		List<DistPackage> downloadedList = new ArrayList<DistPackage>();
		
		// Reads fMissingPackageList, so it must run after determineMissingPackages. Files that
		// fail to parse are skipped, and only packages currently missing are counted; a file for
		// an already-installed package is ignored.
		for (File file : files) {
			try {
				filePackage = DistPackage.parseFilename(file.getName());
			} catch (IllegalArgumentException e) {
				// either a meta or unknown file in the incoming directory.
				continue;
			}

			// a valid missing package
			if (fMissingPackageList.contains(filePackage))
				downloadedList.add(filePackage);

		}

		return downloadedList;
	}

	public List<DistPackage> getAssignedPackages() {
		if (fAssignedPackageUrlMap == null)
			return null;
		// Builds a new list from the map keys on every call; returns null before any assignment.
		return new ArrayList<DistPackage>(fAssignedPackageUrlMap.keySet());
	}
	
	public String[] getAssignedPackageUrl(DistPackage pack) {
		return fAssignedPackageUrlMap.get(pack);
	}

	/**
	 * Queries assignments using this server's sys_id, operating system, JRE version and installed
	 * list, then picks out the mid-upgrade and mid-core entries. Both must be present or an
	 * IllegalStateException aborts the refresh.
	 */
	private Map<DistPackage, String[]> determineAssignedPackages() {
		Map<DistPackage, String[]> packageUrlMap = new MIDAssignedPackagesQuery()
				.query(Config.get().getProperty(MIDConfigParameter.MID_SYS_ID),
				DistPackageOperatingSystem.current().toString(),
				MIDJre.getCurrent().getVersion(),
				fInstalledPackageList);

		// Reset first so packages from an earlier refresh never survive when the new map lacks
		// them.
		fAssignedUpgradePackage = null;
		fAssignedCorePackage = null;

		for (DistPackage pack : packageUrlMap.keySet()) {
			if (UPGRADE_PACKAGE_NAME.equals(pack.getName()))
				fAssignedUpgradePackage = pack;
			else if (CORE_PACKAGE_NAME.equals(pack.getName()))
				fAssignedCorePackage = pack;
		}

		if (fAssignedUpgradePackage == null)
			throw new IllegalStateException("Unable to determine upgrader package.");
		if (fAssignedCorePackage == null)
			throw new IllegalStateException("Unable to determine core package.");

		return packageUrlMap;
	}

	public DistPackage getAssignedUpgradePackage() {
		assert fAssignedUpgradePackage != null;
		return fAssignedUpgradePackage;
	}

	public DistPackage getAssignedCorePackage() {
		assert fAssignedCorePackage != null;
		return fAssignedCorePackage;
	}

	public List<DistPackage> getMissingPackages() {
		assert fMissingPackageList != null;
		return fMissingPackageList;
	}

	@SuppressWarnings("unchecked")
	private List<DistPackage> determineMissingPackages() {
		assert fInstalledPackageList != null
				&& !fInstalledPackageList.isEmpty();
		assert fAssignedPackageUrlMap != null
				&& !fAssignedPackageUrlMap.isEmpty();

		List<DistPackage> missing = (List<DistPackage>) CollectionUtils
				.subtract(getAssignedPackages(), fInstalledPackageList);

		// When nothing differs, or the only difference is the upgrader, nothing counts as missing,
		// so a new upgrader alone never triggers an upgrade.
		if (missing.isEmpty() || missing.size() == 1
				&& UPGRADE_PACKAGE_NAME.equals(missing.get(0).getName()))
			return EMPTY_PACKAGE_LIST;

		// Otherwise the assigned upgrader and core are always included even if installed. For
		// example, assigned {mid-core, mid-upgrade, X} with only X new gives [X, mid-upgrade,
		// mid-core].
		DistPackage upgradePackage = getAssignedUpgradePackage();
		if (!missing.contains(upgradePackage)) {
			missing.add(upgradePackage);
		}

		DistPackage corePackage = getAssignedCorePackage();
		if (!missing.contains(corePackage)) {
			missing.add(corePackage);
		}

		return missing;
	}

	public List<DistPackage> getPackagesPendingDownload() {
		assert fPackagesPendingDownloadList != null;
		return fPackagesPendingDownloadList;
	}

	private List<DistPackage> determinePackagesPendingDownload() {
		assert fMissingPackageList != null && fDownloadedPackageList != null;

		// Missing packages not yet found among the downloaded ones.
		return (List<DistPackage>) CollectionUtils.subtract(fMissingPackageList,
				fDownloadedPackageList);
	}

	/**
	 * False before any refresh has set the missing list.
	 */
	public boolean needsUpgrade() {
		return fMissingPackageList != null && !fMissingPackageList.isEmpty();
	}

	public boolean upgradeReady() {
		assert fPackagesPendingDownloadList != null;
		// Ready means an upgrade is needed and every missing package has already been downloaded.
		return needsUpgrade() && fPackagesPendingDownloadList.isEmpty();
	}

}
