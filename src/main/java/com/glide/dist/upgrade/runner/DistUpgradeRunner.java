/*
 * Starts the upgrade program shipped in an extracted upgrade package as its own process, so it
 * can replace the agent's files after the agent stops. The program is the first jar in the
 * extraction directory tree whose manifest names a Main-Class; it gets the package file, the
 * agent home, and the agent name as arguments, and its output goes to upgrade-runner.log in the
 * extraction directory.
 */
package com.glide.dist.upgrade.runner;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class DistUpgradeRunner {
	private static final Logger fLogger = LoggerFactory.getLogger(DistUpgradeRunner.class);
	private static final String LOG_FILE = "upgrade-runner.log";

	private final File fExtractDirectory;
	private final File fDistFile;
	private final File fTargetDirectory;
	private final String fName;
	private final File fJavaCommand;

	private DistUpgradeRunner(Builder b) {
		fExtractDirectory = b.fExtractDirectory;
		fDistFile = b.fDistFile;
		fTargetDirectory = b.fTargetDirectory;
		fName = b.fName;
		fJavaCommand = b.fJavaCommand;
	}

	/** Starts the upgrade program; false when it cannot be found or started, or ends with an error at once. */
	public boolean runDistUpgrade() {
		File jar = findRunnableJar(fExtractDirectory);
		if (jar == null) {
			fLogger.error("No runnable upgrade jar found under %s", fExtractDirectory);
			return false;
		}
		ProcessBuilder pb = new ProcessBuilder(fJavaCommand.getAbsolutePath(), "-jar", jar.getAbsolutePath(),
				fDistFile.getAbsolutePath(), fTargetDirectory.getAbsolutePath(), fName == null ? "" : fName);
		pb.directory(fExtractDirectory);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(fExtractDirectory, LOG_FILE)));
		try {
			Process p = pb.start();
			fLogger.info("Started upgrade runner %s", jar);
			Thread.sleep(2000);
			return p.isAlive() || p.exitValue() == 0;
		} catch (IOException e) {
			fLogger.error("Unable to start the upgrade runner", e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return true;
		}
	}

	private static File findRunnableJar(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return null;
		for (File f : files)
			if (f.isFile() && f.getName().endsWith(".jar") && hasMainClass(f))
				return f;
		for (File f : files)
			if (f.isDirectory()) {
				File jar = findRunnableJar(f);
				if (jar != null)
					return jar;
			}
		return null;
	}

	private static boolean hasMainClass(File jar) {
		try (JarFile jf = new JarFile(jar)) {
			return jf.getManifest() != null && jf.getManifest().getMainAttributes().getValue("Main-Class") != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static final class Builder {
		private File fExtractDirectory;
		private File fDistFile;
		private File fTargetDirectory;
		private String fName;
		private File fJavaCommand;

		private Builder() {
		}

		/** A runner that upgrades the agent installed in targetDirectory from the package. */
		public static Builder forAgent(File extractDirectory, File distFile, File targetDirectory, String name,
				File javaCommand) {
			Builder b = new Builder();
			b.fExtractDirectory = extractDirectory;
			b.fDistFile = distFile;
			b.fTargetDirectory = targetDirectory;
			b.fName = name;
			b.fJavaCommand = javaCommand;
			return b;
		}

		public DistUpgradeRunner build() {
			return new DistUpgradeRunner(this);
		}
	}
}
