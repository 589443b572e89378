/*
 * A single shared accessor for the installer's key-value settings, read once from
 * mid_installer.properties in the midinstaller folder under the process working directory. Each
 * getter returns the raw value for one fixed key. setFirstRunIndication is the only writer: it
 * changes one key in memory and rewrites the whole file.
 */
package com.quavonia.mid.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesHandler {
	/**
	 * Key names looked up in the properties file by the getters and by setFirstRunIndication.
	 */
	private static final String	CONF_DIR_PATH	= "CONF_DIR_PATH";
	private static final String	CONFIG_FILE_NAME	= "CONFIG_FILE_NAME";
	private static final String	WRAPPER_FILE_NAME	= "WRAPPER_FILE_NAME";
	private static final String	START_MID_SCRIPT_NAME	= "START_MID_SCRIPT_NAME";
	private static final String	STOP_MID_SCRIPT_NAME	= "STOP_MID_SCRIPT_NAME";
	private static final String	WINDOWS_SCRIPT_SUFFIX	= "WINDOWS_SCRIPT_SUFFIX";
	private static final String	LINUX_SCRIPT_SUFFIX	= "LINUX_SCRIPT_SUFFIX";
	private static final String	TEST_CONNECTION_URL	= "TEST_CONNECTION_URL";
	private static final String	INSTALLER_LOG_FILE_NAME	= "INSTALLER_LOG_FILE_NAME";
	private static final String	MID_LOG_FILE_NAME	= "MID_LOG_FILE_NAME";
	private static final String	FIRST_RUN_INDICATION	= "FIRST_RUN_INDICATION";
	
	/**
	 * Built during class initialisation, so the first use of this class reads the file, and a read
	 * failure ends the process there.
	 */
	private static final PropertiesHandler instance = new PropertiesHandler();
	private Properties properties;
	private File propertiesFile;

	private PropertiesHandler() {
        try {
        	properties = new Properties();
			// Relative to user.dir, so the file is found only when the process starts in the
			// directory that contains midinstaller.
			String agentDirectory = System.getProperty("user.dir");

        	propertiesFile = new File(agentDirectory, MIDInstallUIConstants.MID_INSTALLER_DIR + "/" + "mid_installer.properties");
        	InputStream propertiesInputStream = new FileInputStream(propertiesFile);
        	// The inner finally closes the stream even if load fails, and the IOException still
        	// reaches the outer handler.
        	try {
        		properties.load(propertiesInputStream);
        	} finally {
        		propertiesInputStream.close();
        	}
		} catch (IOException e) {
			OutputHandler.getInstance().error("Error during properties file initialization. Cannot continue.", e);
			// Exits with code 99 after logging the cause, so no getter ever runs without loaded
			// properties.
			System.exit(99);
		}
	}
	
	public static PropertiesHandler getInstance() {
		return instance;
	}
	
	/**
	 * Getters return Properties values as stored, with no trimming or defaults; an absent key
	 * yields null.
	 */
	public String getConfDirPath() {
		return properties.getProperty(CONF_DIR_PATH);
	}
	
	public String getConfigFileName() {
		return properties.getProperty(CONFIG_FILE_NAME);
	}
	
	public String getWrapperFileName() {
		return properties.getProperty(WRAPPER_FILE_NAME);
	}
	
	public String getStartMidScriptName() {
		return properties.getProperty(START_MID_SCRIPT_NAME);
	}
	
	public String getStopMidScriptName() {
		return properties.getProperty(STOP_MID_SCRIPT_NAME);
	}
	
	public String getWindowsScriptSuffix() {
		return properties.getProperty(WINDOWS_SCRIPT_SUFFIX);
	}
	
	public String getLinuxScriptSuffix() {
		return properties.getProperty(LINUX_SCRIPT_SUFFIX);
	}
	
	public String getTestConnectionUrl() {
		return properties.getProperty(TEST_CONNECTION_URL);
	}
	
	public String getInstallerLogFileName() {
		return properties.getProperty(INSTALLER_LOG_FILE_NAME);
	}
	
	public String getMidLogFileName() {
		return properties.getProperty(MID_LOG_FILE_NAME);
	}
	
	/**
	 * Sets the first run indication and writes the loaded properties back to the same file; store
	 * drops the file's original comments and key order. Failure is logged and rethrown as
	 * IllegalStateException.
	 */
	public void setFirstRunIndication(boolean value) {
		OutputHandler.getInstance().info("updating first run indication to " + value);
		properties.setProperty(FIRST_RUN_INDICATION, String.valueOf(value));
        OutputStream outputStream = null;
        try {
			// propertiesFile is the same File the constructor read, so the update overwrites it in
			// place.
			outputStream = new FileOutputStream(propertiesFile);
	    	properties.store(outputStream, "this file was updated by the mid installer");
	    	OutputHandler.getInstance().info("first run indication updated");
	    } catch (Exception e) {
	    	OutputHandler.getInstance().error("Error during properties file update of first run indication.", e);
	    	throw new IllegalStateException("Could not update the properties file");
	    } finally {
	    	// A close error is only logged and does not replace the outcome of store.
	    	if (outputStream != null) {
	    		try {
	    			outputStream.close();
	    		} catch (IOException e) {
	    			OutputHandler.getInstance().error("Error while closing the properties output stream", e);	
	    		}
	    	}
	    }
	}
	
}
