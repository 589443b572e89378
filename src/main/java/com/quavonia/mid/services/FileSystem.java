/*
 * Resolves every MID Server file location from one home directory, taken from the MID_RUN_DIR
 * system property or, when that is unset, from the DOT constant. Paths are built from that home in
 * three ways: as java.io.File children, by StringBuilder concatenation with the platform
 * separator, and through Paths.get in combinePath. Many getters create their directory as a side
 * effect, so callers can write into the returned File without checking it first. The lazily built
 * singleton also creates the temporary and extlib directories when it is first constructed.
 */
package com.quavonia.mid.services;

import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Layer of indirection ensuring uniform interpretation of paths.
 */
public class FileSystem implements IMainConstants, IMIDConstants, IDiscoveryConstants {

	//
	// FILE NAMES AND EXTRACTED PATHS
	//
	private static final String INSTALL_SUPPORT_DIR = "install_support";
	private static final String PERL_MODULE_DIR = "perl/modules";
	private static final String LOGS = "logs";

	private static final String PACKAGE_DIR = "package";
	private static final String INCOMING_DIR = "incoming";
	private static final String EXTRACT_DIR = "extract";
	private static final String META_DIR = "meta";
	private static final String AGENT_DIR = "agent";
	private static final String PACKAGE_METAFILE_EXTENSION = ".meta.properties";

	private static final String PROPERTY_PROBE_RESOURCE_DIR = "mid.probe.resource.dir";

	private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

	private static final String BIN_DIR = "bin";
	private static final String CONF_DIR = "conf";
	private static final String EXTLIB_DIR = "extlib";
	
	private static final String WRAPPER_CONF = "wrapper.conf";
	private static final String SCRIPTS_DIR = "scripts" + File.separator;

	private static final String NMAP_ROOT_DIR = "nmap";
	private static final String NMAP_INSTALLER_FILENAME_UNIX = "nmapInstaller";
	private static final String NMAP_INSTALLER_FILENAME_WINDOWS = "nmapInstaller.exe";
	/**
	 * Chosen once when the class loads, from whether the host runs Windows; the executable and
	 * uninstaller names below work the same way.
	 */
	private static final String NMAP_INSTALLER_FILENAME = SystemUtil.isWindows() ? NMAP_INSTALLER_FILENAME_WINDOWS : NMAP_INSTALLER_FILENAME_UNIX;
	private static final String NMAP_COMMAND_RESULTS_DIR = "commandResults";
	private static final String NMAP_SAFE_SCRIPTS_DIR = "safeScripts";
	private static final String NMAP_SCRIPTS_DIR = "scripts";
	private static final String NMAP_EXECUTABLE_FILENAME_UNIX = "nmap";
	private static final String NMAP_EXECUTABLE_FILENAME_WINDOWS = "nmap.exe";
	private static final String NMAP_EXECUTABLE_FILENAME = SystemUtil.isWindows() ? NMAP_EXECUTABLE_FILENAME_WINDOWS : NMAP_EXECUTABLE_FILENAME_UNIX;
	private static final String NMAP_UNINSTALL_FILENAME_UNIX = "Uninstall";
	private static final String NMAP_UNINSTALL_FILENAME_WINDOWS = "Uninstall.exe";
	private static final String NMAP_UNINSTALL_FILENAME = SystemUtil.isWindows() ? NMAP_UNINSTALL_FILENAME_WINDOWS : NMAP_UNINSTALL_FILENAME_UNIX;

	//
	// SINGLETON
	//
	private static FileSystem INSTANCE = null;

	//
	// COMPONENTS
	//
	private final String fHomeDirPath;

	//
	// CONSTRUCTION
	//
	private FileSystem() {

		String home = System.getProperty("MID_RUN_DIR");
		// When StringUtil.nil reports the property as unset, DOT is used instead; the path is
		// canonicalized once and stored, so every later path hangs off this fixed home.
		File proto = new File(StringUtil.nil(home) ? DOT : home);

		fHomeDirPath = getPath(proto);

		createTmpDir();
		createExtLibDir();
	}

	private void createTmpDir() {
		// Make sure the temporary directory exists
		File tmpDir = new File(System.getProperty(JAVA_IO_TMPDIR)).getAbsoluteFile();
		if (!tmpDir.exists())
			tmpDir.mkdirs();
	}

	private void createExtLibDir() {
		File dir = getHomeFile(EXTLIB_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * @return the extlib dir
	 */
	public File getExtLibDir() {
		return getHomeFile(EXTLIB_DIR);
	}

	//
	// HOME
	//

	/** @return the "run" directory. */
	public File getHomeDir() {
		return new File(getHomePath());
	}

	public String getHomePath() {
		return fHomeDirPath;
	}

	public File getHomeFile(String filename) {
		return new File(getHomeDir(), filename);
	}

	//
	// INSTANCE
	//
	public File getMIDServerDir() {
		return getHomeDir().getParentFile();
	}

	public String getMIDServerPath() {
		return getPath(getMIDServerDir());
	}

	//
	// BIN
	//
	public File getBinDir() {
		return getHomeFile(BIN_DIR).getAbsoluteFile();
	}

	public File getBinFile(String name) {
		return new File(getBinDir(), name).getAbsoluteFile();
	}

	public File getWrapperConf() {
		return new File(getHomeFile(CONF_DIR), WRAPPER_CONF).getAbsoluteFile();
	}

	//
	// WORK
	//
	public File getWorkDir() {
		// mkdir creates a single level only, so this relies on home already existing. The same
		// holds for each lazily created directory below, and the getter chain creates every parent
		// before its child.
		File wd = new File(getHomeDir(), "work");
		if (!wd.exists())
			wd.mkdir();
		return wd;
	}

	public File getWorkFile(String filename) {
		return new File(getWorkDir(), filename);
	}

	public File getWorkFile(String subdir, String filename) {
		File sd = new File(getWorkDir(), subdir);
		return new File(sd, filename);
	}

	//
	// MONITORS
	//
	public File getMonitorsDir() {
		File md = new File(getWorkDir(), "monitors");
		if (!md.exists())
			md.mkdir();
		return md;
	}

	/**
	 * Calling getMonitorsDir first creates work, then monitors, then the monitor's own folder, for
	 * example home/work/monitors/name.
	 */
	public File getMonitorDir(String monitorName) {
		File md = new File(getMonitorsDir(), monitorName);
		if (!md.exists())
			md.mkdir();
		return md;
	}

	public File getMonitorSequencedOutputDir(String monitorName) {
		// Sequenced output goes to output_s and plain output to output, both under the monitor's
		// folder.
		return getMonitorOutputDir(monitorName, "output_s");
	}

	public File getMonitorOutputDir(String monitorName) {
		return getMonitorOutputDir(monitorName, "output");
	}

	public File getMonitorOutputDir(String monitorName, String name) {
		File mod = new File(getMonitorDir(monitorName), name);
		if (!mod.exists())
			mod.mkdir();
		return mod;
	}

	public File getMonitorTempDir(String monitorName) {
		File mtd = new File(getMonitorDir(monitorName), "temp");
		if (!mtd.exists())
			mtd.mkdir();
		return mtd;
	}

	//
	// LIB
	//
	public File getLibDir() {
		File ld = new File(getHomeDir(), "lib");
		if (!ld.exists())
			ld.mkdir();
		return ld;
	}

	public File getLibFile(String name) {
		return new File(getLibDir(), name);
	}

	//
	// INSTALL SUPPORT
	//
	public String getPerlModulesPath() {
		// Prefers home/perl/modules when it exists as a directory; otherwise it returns
		// home/install_support/perl/modules without checking that this path exists.
		File pm = getHomeFile(PERL_MODULE_DIR);
		if (pm.exists() && pm.isDirectory())
			return getPath(pm);
		pm = new File(getHomeFile(INSTALL_SUPPORT_DIR), PERL_MODULE_DIR);
		return getPath(pm);
	}

	//
	// LOGGING
	//
	public File getLogFile(String name) {
		return new File(getHomeFile(LOGS), name);
	}

	/**
	 * The canonical form resolves "." and ".." segments and symbolic links; if that fails with
	 * IOException, the absolute path is returned instead, with those segments left in place.
	 */
	public String getPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// don't expect this to happen
		}
		return file.getAbsolutePath();
	}

	//
	// PACKAGES
	//
	/**
	 * @return the package directory, creating it if necessary.
	 */
	public File getPackageDir() {
		// The path is built as a string with the platform separator, not from File children, and
		// then canonicalized, so the returned File carries the canonical path.
		StringBuilder path = new StringBuilder(getHomePath())
				.append(File.separatorChar).append(PACKAGE_DIR);
		File dir = new File(getPath(new File(path.toString())));
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * @return the package incoming directory, creating it if necessary.
	 */
	public File getIncomingPackageDir() {
		StringBuilder path = new StringBuilder(getHomePath())
				.append(File.separatorChar).append(PACKAGE_DIR)
				.append(File.separatorChar).append(INCOMING_DIR);
		File dir = new File(getPath(new File(path.toString())));
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * @return the directory holding the extracted agent package for an upgrade
	 */
	public File getUpgradeSourceDir() {
		StringBuilder path = new StringBuilder(getHomePath())
				.append(File.separatorChar).append(PACKAGE_DIR)
				.append(File.separatorChar).append(EXTRACT_DIR)
				.append(File.separatorChar).append(AGENT_DIR);
		// Unlike the neighbouring package getters, this one does not create the directory.
		return new File(getPath(new File(path.toString())));
	}

	public File getPackageMetaDir() {
		StringBuilder path = new StringBuilder(getHomePath())
				.append(File.separatorChar).append(PACKAGE_DIR)
				.append(File.separatorChar).append(META_DIR);
		File dir = new File(getPath(new File(path.toString())));
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	//
	// PROBE RESOURCES
	//
	public File getProbeResourceDir() {
		String dir = System.getProperty(PROPERTY_PROBE_RESOURCE_DIR);
		File proto;
		// When the property is set, its value is taken relative to home; otherwise the lib
		// directory is used, which getLibDir creates if it is missing.
		if (StringUtil.nil(dir))
			proto = getLibDir();
		else
			proto = new File(getHomeDir(), dir);
		return new File(getPath(proto));
	}

	public File getProbeResource(String relativePath) {
		return new File(getProbeResourceDir(), relativePath).getAbsoluteFile();
	}
	
	//
	// SCRIPTS
	//
	public File getScript(String scriptPath) {
		return new File(getScriptPath(scriptPath));
	}
	
	public String getScriptRootDirPath() {
		// Paths.get drops the trailing separator of SCRIPTS_DIR, so the result is home/scripts.
		return combinePath(getHomePath(), SCRIPTS_DIR);
	}

	public String getScriptPath(String... childrenPaths) {
		// Each argument becomes one more path element; for example, getScriptPath("a", "b.sh")
		// gives home/scripts/a/b.sh.
		return combinePath(getScriptRootDirPath(), childrenPaths);
	}

	public File getPackageMetaFile(String packageName) {
		// Example: package "agent" maps to home/package/meta/agent.meta.properties, and the meta
		// directory is created along the way.
		return new File(getPackageMetaDir(), packageName
				+ PACKAGE_METAFILE_EXTENSION);
	}

	//
	// QUESTIONS
	//
	public long getFreeSpace() {
		// Bytes usable by this JVM on the partition that holds home.
		return getHomeDir().getUsableSpace();
	}

	//
	// SINGLETON
	//
	public static FileSystem get() {
		if (INSTANCE == null)
			INSTANCE = new FileSystem();
		return INSTANCE;
	}

	public static void kill() {
	}

	/**
	 * Returns the existing instance without rebuilding it; the value is null until get() has run.
	 */
	public static FileSystem restart() {
		return INSTANCE;
	}

	//
	// NMAP PATH GENERATION
	//

	public File getNmapRootDir() {
		return new File(getNmapRootDirPath());
	}

	public String getNmapRootDirPath() {
		// The nmap paths are plain strings under home/nmap, and apart from the command-results
		// directory they are not created here.
		return combinePath(getHomePath(), NMAP_ROOT_DIR);
	}
	
	public String getNmapInstallerFilePath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_INSTALLER_FILENAME);
	}

	public File getNmapCommandResultsDir() {
		String path = getNmapCommandResultsDirPath();
		// Returns null when the directory is missing and cannot be created, so callers must check
		// the result.
		return ensureDirExists(path);
	}

	public String getNmapCommandResultsDirPath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_COMMAND_RESULTS_DIR);
	}

	public File getNmapScriptsDir() {
		return new File(getNmapScriptsDirPath());
	}

	public String getNmapScriptsDirPath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_SCRIPTS_DIR); 
	}

	public File getNmapSafeScriptsDir() {
		return new File(getNmapSafeScriptsDirPath());
	}

	public String getNmapSafeScriptsDirPath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_SAFE_SCRIPTS_DIR);
	}

	public String getNmapExecutableFilePath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_EXECUTABLE_FILENAME); 
	}

	public String getNmapUninstallFilePath() {
		return combinePath(getHomePath(), NMAP_ROOT_DIR, NMAP_UNINSTALL_FILENAME); 
	}

	//
	// OTHER METHODS
	//

	private String combinePath(String parentPath, String... childrenPaths) {
		Path path = Paths.get(parentPath, childrenPaths);
		return path.toString();
	}

	/**
	 * Returns the File whenever the path already exists, even if it is a regular file rather than
	 * a directory; it returns null only when mkdirs fails.
	 */
	public File ensureDirExists(String dirPath) {
		File dir = new File(dirPath);
		if (dir.exists()) {
			return dir;
		}
		if (dir.mkdirs()) {
			return dir;
		}
		return null;
	}
}
