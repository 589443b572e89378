/*
 * Runs a Perl-based HTTP monitor by writing the testcase parameter to a temporary file and passing
 * that file's path as the single "infile=" argument. postRun removes the file once the run ends.
 * If the file cannot be written, the error is logged and the script receives no arguments.
 */
package com.quavonia.monitor.http;

import com.quavonia.monitor.APerlMonitor;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class Monitor extends APerlMonitor {
    private static final Logger fLogger = LoggerFactory.getLogger(Monitor.class);
    private static final String HTTP_MONITOR = "HTTP Monitor";
    
    /**
     * Kept so postRun can delete the file; deleteOnExit serves as a second cleanup if that delete
     * does not happen.
     */
    File fTempFile = null;

    private static final String TESTCASE = "testcase"; // parameter name for testcase

    //  Create the new monitor with all the data necessary
    public Monitor(String aSysId, Hashtable aConfig, int aStaggerDelay) {
        super(aSysId, aConfig, aStaggerDelay);
    }

    protected String[] getArguments() {
        String testcase = (String) fParameters.get(TESTCASE);
        try {
            File tempDir = getTempDir();
            fTempFile = File.createTempFile(TESTCASE, ".txt", tempDir);
            fTempFile.deleteOnExit();

            FileWriter writer = new FileWriter(fTempFile);
            try {
                writer.write(testcase);
            } finally {
                writer.close();
            }
            
            return new String [] { "infile=" + fTempFile.getAbsolutePath() };
        } catch (IOException e) {
            fLogger.error(e);
            return new String [] {};
        }
    }

    public String getMonitorName() {
        return HTTP_MONITOR;
    }
    
    protected String getECCName() {
        return getMonitorName();
    }
    
    protected void postRun() {
        super.postRun();
        // Stays null when getArguments never ran or failed before creating the file.
        if (fTempFile != null && fTempFile.isFile() && fTempFile.exists()) {
            fTempFile.delete();
        }
    }

}
