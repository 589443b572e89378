/*
 * Wraps one file from the ECC sender queue directory and parses its name into table, extra text,
 * response-to and attempt count. The constructor and setFile both run init, which rebinds the file
 * and parses the name again, so after incAttemptCount renames the file on disk the getters reflect
 * the new name. Files that are not queue files keep only their XML flag and can still be copied or
 * deleted.
 */
package com.quavonia.monitor;

import com.glide.util.IConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.IMIDConstants;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ECCSenderQueueFile implements IMIDConstants, IConstants {
	private static final Logger fLogger = LoggerFactory.getLogger(ECCSenderQueueFile.class);
	/**
	 * For "ecc_queue.abc.def.xml" the lazy group 2 grows to "abc.", so group 3 takes "def" and
	 * there is no count; "ecc_queue.foo.2.xml" gives an empty group 2, "foo" and count 2.
	 */
	private static final Pattern REGEX_QUEUE_FILE_NAME = Pattern.compile("^(ecc_queue|ecc_event)\\.(.*?)([^\\.]+)?(?:\\.(\\d+))?\\.xml$");
	private static final Pattern REGEX_XML_FILE_NAME = Pattern.compile("^(.*)\\.xml$");

	private boolean fQueueFile;
	private boolean fXMLFile;
	private File    fFile;		// The underlying file represented by this object
	private String	fTableName;
	private String  fExtraStuff;
	private String  fResponseTo;
	private int     fAttemptCount;
	
	public ECCSenderQueueFile(File file) {
		init(file);
	}
	
	private void init(File file) {
		fFile = file;

		// Only readable regular files are parsed.
		if (! file.isFile())
			return;

		if (! file.canRead())
			return;

		//
		// Get file name and strip off any directory path
		//
		String name = file.getName();

		fXMLFile = REGEX_XML_FILE_NAME.matcher(name).matches();
		
		Matcher mat = REGEX_QUEUE_FILE_NAME.matcher(name);
		fQueueFile = mat.matches();

		if (! isQueueFile())
			return;
		
		fTableName   = mat.group(1);
		fExtraStuff  = mat.group(2);
		fResponseTo  = mat.group(3);
		
		if (mat.groupCount() < 4)
			return;
		
		String countStr = mat.group(4);
		
		// A name without a numeric suffix does not assign the attempt count, which is 0 for a new
		// object.
		if (StringUtil.nil(countStr))
			return;
		
		fAttemptCount = Integer.parseInt(countStr);
	}
	
	public void incAttemptCount() {
		if (! isQueueFile())
			return;
		
		fAttemptCount++;
		
		// Rebuilds the name with the new count, so "ecc_queue.abc.def.xml" becomes
		// "ecc_queue.abc.def.1.xml", which init parses back to the same parts with count 1.
		String newFileName = fTableName + "." + fExtraStuff + fResponseTo +
						     "." + fAttemptCount + "." + "xml";
		File newFile = new File(fFile.getParentFile(), newFileName);
		if (! fFile.renameTo(newFile)) {
			fAttemptCount--;
			fLogger.warn("Unable to rename " + fFile + " to " + newFile);
			return;
		}
		setFile(newFile);
	}
	
	public void copyMessageToDirectory(String directory) {
		try {
			// Copy failures are logged as warnings and not passed to the caller.
			FileUtils.copyFileToDirectory(fFile, new File(directory));
		} catch (IOException e) {
			fLogger.warn(e.toString());
		}
	}
	
	public boolean delete() {
		return fFile.delete();
	}
	
	public int getAttemptCount() {
		return fAttemptCount;
	}
	
	public File getFile() {
		return fFile;
	}

	public void setFile(File file) {
		init(file);
	}
	
	public boolean isQueueFile() {
		return fQueueFile;
	}

	public String getResponseTo() {
		return fResponseTo;
	}

	public String getExtraStuff() {
		return fExtraStuff;
	}

	public boolean isXMLFile() {
		return fXMLFile;
	}
	
	public String getTableName() {
		return fTableName;
	}
}
