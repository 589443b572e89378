/*
 * Checks at startup that the MID home directory tree has the file permissions the server needs,
 * returning false and logging an error at the first problem found. The whole home tree must be
 * readable, the work directory must be writable throughout, and the keystore directory is
 * validated separately by the key pair provider. The extlib and scripts directories are optional:
 * a write failure there only logs a warning and still lets the test pass. The recursive walks stop
 * at the first failing entry.
 */
package com.quavonia.mid.services.startup_seq;

import com.quavonia.mid.keypairs.provider.standard.StandardKeyPairsProvider;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.draritra.automation_common.integration.exceptions.ComponentFileNotFoundException;
import com.draritra.automation_common.integration.keypairs.IKeyPairsProvider;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;

public class FileSystemPermissionsTest
{
	private final static Logger fLogger = LoggerFactory.getLogger(FileSystemPermissionsTest.class);

	/**
	 * Check permissions for the various subdirectories within mid/
	 * @return boolean
	 */
	public boolean test()
	{
		// Every check below is resolved relative to this home directory.
		File root = FileSystem.get().getHomeDir();

		// Reads the entire tree under home, so one unreadable file anywhere fails startup. The
		// only exception is the keystore path, which haveRead skips.
		if (!haveRead(root))
		{
			return false;
		}

		if (!haveWrite(new File(root, "work")))
		{
			return false;
		}

		try
		{
			// The keystore is checked here rather than by haveRead. Only
			// ComponentFileNotFoundException is turned into a false result; any other exception
			// propagates out of test().
			new StandardKeyPairsProvider(Config.get().getProperties()).validateKeyStoreDirectory();
		}
		catch (ComponentFileNotFoundException e)
		{
			fLogger.error(e.getMessage());
			return false;
		}

		// These directories are not mandatory
		if (!haveWrite(new File(root, "extlib")))
			fLogger.warn("Unable to have write access for the extlib directory. Jar files will fail to be downloaded.");

		// Unlike extlib, scripts is checked only if it exists. A missing extlib fails canWrite
		// inside haveWrite, so it logs an error and then the warning.
		File f = new File(root, "scripts");
		if (f.exists() && !haveWrite(f))
			fLogger.warn("Unable to have write access for the scripts directory. Script files will fail to be downloaded.");

		// Reached even when an optional directory failed its check.
		return true;
	}

	/**
	 * Check recursively that a directory and its files can be read.
	 * @param dir - directory to check
	 * @return boolean
	 */
	private boolean haveRead(File dir)
	{
		// The walk is depth-first and returns false on the first unreadable directory or file, so
		// later entries are not examined.
		if (!dir.canRead())
		{
			fLogger.error("Cannot read directory: " + dir.getAbsolutePath());
			return false;
		}

		// listFiles yields null when the path is not a directory or cannot be listed, so a root
		// that is a plain file also fails here.
		File files[] = dir.listFiles();
		if (files == null)
		{
			fLogger.error("Cannot read directory: " + dir.getAbsolutePath());
			return false;
		}

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			// The match is on the end of the absolute path, so a matching directory's whole
			// subtree is skipped, not just the entry itself.
			if (!file.getAbsolutePath().endsWith(IKeyPairsProvider.KEYPAIRS_KEYSTORE_PATH_DEFAULT))
			{
				if (file.isDirectory())
				{
					if (!haveRead(file))
						return false;
				}
				else if (!file.canRead())
				{
					fLogger.error("Cannot read file: " + file.getAbsolutePath());
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Check permissions recursively on a directory.
	 * @param dir - directory to check
	 * @return boolean
	 */
	private boolean haveWrite(File dir)
	{
		// Same walk as haveRead, but it tests canWrite and applies no keystore exclusion.
		if (!dir.canWrite())
		{
			fLogger.error("Cannot create files in directory: " + dir.getAbsolutePath());
			return false;
		}

		// A null result here means the directory cannot be enumerated, and that counts as a
		// failure just like a missing write bit.
		File files[] = dir.listFiles();
		if (files == null)
		{
			fLogger.error("Cannot create files in directory: " + dir.getAbsolutePath());
			return false;
		}

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if (file.isDirectory())
			{
				if (!haveWrite(file))
					return false;
			}
			else if (!file.canWrite())
			{
				fLogger.error("Cannot write or delete file: " + file.getAbsolutePath());
				return false;
			}
		}

		return true;
	}
}
