/*
 * A single shared logging front end over a java.util.logging Logger named after this class, plus a
 * helper for modal message dialogs. loadLoggerProperties replaces the global logging configuration
 * from log.properties in the installer directory. The info, warning, error and debug methods map
 * to INFO, WARNING, SEVERE and FINE.
 */
package com.quavonia.mid.installer;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class OutputHandler {

	/**
	 * Created eagerly at class load; getInstance always returns this one object.
	 */
	private static final OutputHandler instance = new OutputHandler();
	private Logger logger = Logger.getLogger(OutputHandler.class.getCanonicalName());
	
	public void loadLoggerProperties(String workingDir) {
	    FileInputStream is = null;
        try {
                is = new FileInputStream(workingDir + File.separator + MIDInstallUIConstants.MID_INSTALLER_DIR + File.separator + "log.properties");
                LogManager.getLogManager().readConfiguration(is);
        } catch (final Exception e) {
                e.printStackTrace();
        } finally {
                // Closing happens in finally, so the stream is released whether or not reading
                // succeeded.
                if(is!=null){
                        try {
                                is.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
        }
	}
	
	public static OutputHandler getInstance() {
		return instance;
	}
	
	public void info(String msg) {
		logger.info(msg);
	}
	
	public boolean isLoggable(Level debug) {
		return logger.isLoggable(debug);
	}
	
	public void error(String msg) {
		logger.severe(msg);
	}
	
	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
	
	public void warning(String msg) {
		logger.warning(msg);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}
	
	/**
	 * Create a window with the relevant messages. If an exception exists, title will be the exception message.
	 */
	public void popup(Component parent, String msg, int messageType, Exception e) {
		// Only ERROR_MESSAGE produces error dialogs, and every other type is shown as information.
		// With an exception, the title is its message, or General Error when that is null or
		// blank, and the body names the exception class before msg.
		if (messageType == JOptionPane.ERROR_MESSAGE) {
			if (e != null) {
				String title = e.getMessage();
				if (title == null || title.trim().length() == 0) {
					title = "General Error";
				}
				JOptionPane.showMessageDialog(parent, "error of type " + e.getClass().getName() + " occured " + msg,  title, JOptionPane.ERROR_MESSAGE);
			}
			else
				JOptionPane.showMessageDialog(parent, "error occured " + msg,  "General Error", JOptionPane.ERROR_MESSAGE);
		}
		else {
			JOptionPane.showMessageDialog(parent, msg,  "Information message", JOptionPane.INFORMATION_MESSAGE);
		}
	}

}
