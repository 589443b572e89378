/*
 * Loads every MIB file found in the shared SNMP_MIBs directory into that same SNMP_MIBs instance.
 * gatherLocalMIBs lists the directory through a name filter, keeps readable regular files and
 * wraps each one in a MIB keyed by file name. loadAllMIBs then passes each entry's name to
 * SNMP_MIBs.loadMib. Entries come out of a HashMap, so files are not loaded in any fixed order.
 */
package com.quavonia.monitor.snmp;

import com.glide.util.IProperties;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class RemoteSNMP_MIBs implements IECC, IMIDConstants, IProperties {

    private static final Logger fLogger = LoggerFactory.getLogger(RemoteSNMP_MIBs.class);

    private SNMP_MIBs fMIBs;

    protected RemoteSNMP_MIBs(SNMP_MIBs mibs) {
        fMIBs = mibs;
    }

    /**
     * loadMib handles the failure of any single file itself, so this loop always goes on through
     * every entry.
     */
    protected void loadAllMIBs() {
        Map mibs = gatherLocalMIBs();
        for (Iterator it = mibs.values().iterator(); it.hasNext();) {
            MIB mib = (MIB) it.next();
            String mibName = mib.getName();
            fMIBs.loadMib(mibName);
        }
        fLogger.info("Remote MIBs loaded");
    }

    // Returns Map <String, MIB>
    private Map gatherLocalMIBs() {
        Map result = new HashMap();
        File mibDir = fMIBs.getMIBsDir();
        // Files whose names are rejected are logged by MIBFilter and never reach the loop below.
        File[] mibs = mibDir.listFiles(new MIBFilter());
        if (mibs == null)
            return result;
        for (int i = 0; i < mibs.length; i++) {
            File mibFile = mibs[i];
            // Directories and unreadable entries whose names pass the filter are skipped without
            // any log line.
            if (mibFile.exists() && mibFile.isFile() && mibFile.canRead()) {
                String name = mibFile.getName();
                Date lastMod = new Date(mibFile.lastModified());
                MIB mib = new MIB(name, lastMod, 0);
                // Keys are file names within one directory, so no entry overwrites another.
                result.put(name, mib);
            }
        }
        return result;
    }

    private class MIBFilter implements FilenameFilter {

        /**
         * Example: IF-MIB and RFC1213-MIB match, while foo.txt fails on the dot and 1MIB fails on
         * its leading digit.
         */
        private final Pattern fPattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9-_]*");

        @Override
        public boolean accept(File file, String name) {
            // matches() must cover the whole name, so a valid prefix followed by an extension is
            // still rejected.
            boolean shouldAccept = fPattern.matcher(name).matches();
            if (!shouldAccept) {
                String msg = new StringBuilder().append("Skipped loading of file: ").append(name)
                        .append(". MIB filename must start with a letter and remaining")
                        .append(" characters can only be letters, numbers, hyphens, or underscores. Extensions are not allowed")
                        .toString();
                fLogger.warn(msg);
            }
            return shouldAccept;
        }

    }
}
