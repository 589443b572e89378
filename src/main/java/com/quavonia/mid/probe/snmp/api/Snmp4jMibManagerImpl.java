/*
 * Resolves SNMP object identifiers between dotted names and numeric arrays, using the SNMP4J SMI
 * compiler over MIB files taken from a configurable directory. MIB names are only queued by
 * loadMib; the actual compile happens lazily in doLoad, which parse and format both run first, so
 * a MIB directory must be set before either is called with MIBs pending. Compiled modules are kept
 * in a compiledMibs work directory, and names that fail to load stay queued and are retried on the
 * next parse or format.
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.probe.snmp.OID;
import com.quavonia.mid.services.FileSystem;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.snmp4j.smi.CompilationMonitor;
import com.snmp4j.smi.CompilationResult;
import com.snmp4j.smi.SmiError;
import com.snmp4j.smi.SmiManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.snmp4j.SNMP4JSettings;

public class Snmp4jMibManagerImpl extends MibManager {

    private static final Logger fLogger = LoggerFactory.getLogger(Snmp4jMibManagerImpl.class);

    private static String SNMP4J_SMI_LICENSE_KEY = "YOUR_SNMP4J_SMI_LICENSE_KEY";
    private SmiManager smiManager;
    private File mibsDir;
    private List<String> toLoad;

    /**
     * Registering the SmiManager with SNMP4JSettings makes it the text formatter for all SNMP4J
     * OIDs and variables in the process, not only for this instance. If the work directory cannot
     * be reached, the error is only logged and smiManager is left null.
     */
    public Snmp4jMibManagerImpl() {
        try {
            toLoad = new ArrayList<String>();
            File repoDir = FileSystem.get().getWorkFile("compiledMibs");
            repoDir.mkdirs();
            smiManager = new SmiManager(SNMP4J_SMI_LICENSE_KEY, repoDir);
            smiManager.setOidFormat(SmiManager.OIDFormat.ObjectNameNumIndex);
            SNMP4JSettings.setOIDTextFormat(smiManager);
            SNMP4JSettings.setVariableTextFormat(smiManager);
        } catch (IOException e) {
            fLogger.error("Unable to access compiledMibs directory", e);
        }
    }

    @Override
    public void setMibsDirectory(File dir) { this.mibsDir = dir; }

    @Override
    public synchronized void loadMib(String mib) throws MibManagerException, IOException {
        toLoad.add(mib);
    }

    /**
     * An exact file name wins; otherwise the first directory entry whose name starts with the MIB
     * name is used, so a prefix matching several files depends on listing order. Returns null
     * after logging when nothing matches.
     */
    private File getFileForMib(String mib) {
        File mibFile = new File(mibsDir, mib);
        if (!mibFile.exists()) {
            //check if this is a partial mib (i.e. HOST-RESOURCES)
            for (File f : mibsDir.listFiles()) {
                if (f.getName().startsWith(mib)) {
                    mibFile = f;
                    break;
                }
            }
        }

        if (mibFile.exists())
            return mibFile;
        fLogger.error("File not found for mib: " + mib);
        return null;
    }

    private void doLoad() throws MibManagerException, IOException {
        if (toLoad.isEmpty()) {
            return;
        }

        // The emptiness check is repeated inside the lock because another thread may have drained
        // the queue between the first check and acquiring the monitor.
        synchronized (this) {
            if (toLoad.isEmpty()) return;
            List<File> fileList = new ArrayList<File>(toLoad.size());
            Set<String> notYetLoaded = new HashSet<String>();
            notYetLoaded.addAll(toLoad);

            for (String s : toLoad) {
                File f = getFileForMib(s);
                if (f != null) {
                    fileList.add(f);
                }
            }

            List<CompilationResult> results = smiManager.compile(
                fileList.toArray(new File[fileList.size()]),
                new CompilationMonitor() {
                    @Override
                    public boolean sortingProgress(String moduleName, int moduleCount, int numModules) {
                        fLogger.info("SORTING " + moduleName + " " + moduleCount + "/" + numModules);
                        return true;
                    }

                    @Override
                    public boolean loadingProgress(String moduleName, int moduleCount, int numModules) {
                        fLogger.info("LOADING " + moduleName + " " + moduleCount + "/" + numModules);
                        return true;
                    }

                    public boolean compilationProgress(String moduleName, int moduleCount, int numModules) {
                        fLogger.info("COMPILING " + moduleName + " " + moduleCount + "/" + numModules);
                        return true;
                    }
                },
                false, true, true);
            // The queue is cleared right after compiling; names that still fail are put back by
            // the loop at the end of this method.
            toLoad.clear();

            List<String> exceptionLog = new ArrayList<String>();
            for (CompilationResult r : results) {

                List<SmiError> errList = r.getSmiErrorList();
                if (errList != null && !errList.isEmpty()) {
                    exceptionLog.add("error loading mib " + r.getFileName());
                    exceptionLog.addAll(getExceptionLog(errList));
                }
            }

            if (!exceptionLog.isEmpty()) {
                MibManagerException mme = new MibManagerException();
                mme.setErrorList(exceptionLog);
                fLogger.error("MIB Loading errors: ");
                for (String msg : exceptionLog)
                    fLogger.error(msg);
            }

            // A module name that is not itself a queued name is matched to the first queued name
            // that it starts with, so that queued name counts as loaded.
            for (String s : smiManager.listModules()) {
                if (!smiManager.isModuleLoaded(s)) smiManager.loadModule(s);
                if (!notYetLoaded.contains(s)) {
                    for (String nyl : notYetLoaded) {
                        if (s.startsWith(nyl)) {
                            s = nyl;
                            break;
                        }
                    }
                }
                notYetLoaded.remove(s);
            }

            // Whatever was never matched to a known module is re-queued, so every later parse or
            // format tries to compile it again.
            for (String s : notYetLoaded) {
                fLogger.info("Load failed: " + s);
                toLoad.add(s);
            }
        }
    }

    private List<String> getExceptionLog(List<SmiError> errList) {
        List<String> result = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();

        for (SmiError err : errList) {
            sb.append("---");
            sb.append("line ");
            sb.append(err.getRow());
            sb.append(", column ");
            sb.append(err.getColumn());
            sb.append(": ");
            sb.append(err.getMessage());

            result.add(sb.toString());
            sb.setLength(0);
        }

        return result;
    }

    @Override
    public List<String> getPossibleChildren(com.quavonia.mid.probe.snmp.OID oid) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public int[] parse(String[] oid) throws MibManagerException {
        try {
            doLoad();
        } catch (IOException e) {
            throw new MibManagerException("Error loading MIBs", e);
        }

        if (oid == null || oid.length == 0)
            return null;

        StringBuffer toParse = new StringBuffer();
        // Walks backward and stops after the first element that does not match NUMERIC, keeping
        // only the last symbolic name plus its numeric suffix. For {"iso","org","ifDescr","1"}
        // this builds ".ifDescr.1", and the leading dot is dropped before the call to
        // smiManager.parse.
        for (int i=oid.length-1; i>=0; i--) {
            toParse.insert(0, "." + oid[i]);
            if (!NUMERIC.matcher(oid[i]).matches())
                break;
        }

        try {
            return smiManager.parse(toParse.substring(1));
        } catch (ParseException e) {
            MibManagerException mme = new MibManagerException("Error parsing OID " + toParse, e);
            throw mme;
        }
    }

    @Override
    public String[] format(int[] oid) throws MibManagerException {
        try {
            doLoad();
        } catch (IOException e) {
            throw new MibManagerException("Error loading MIBs", e);
        }

        //Not all sub-oids may be formatted to a human-readable
        //OID, so we will split the OID into parts we know can
        //be formatted, looking from the end to the beginning

        String[] resultArray = new String[oid.length];
        int pos = oid.length - 1;

        // Each pass formats the prefix ending at pos and writes the returned segments from the
        // back, moving pos down one slot per segment. For a three-element OID, pos is 2,
        // formatPiece returns {"iso","org","dod"}, and slots 2, 1 and 0 are filled in a single
        // pass.
        while (pos >= 0) {
            String[] piece = formatPiece(oid, pos + 1);
            for (int i=piece.length-1; i>=0; i--) {
                resultArray[pos] = piece[i];
                pos--;
            }
        }

        return resultArray;
    }

    private static final String[] baseOid = { "iso", "org", "dod", "internet"};
    private static final int[] baseOidNums = { 1, 3, 6, 1 };
    /**
     * Prefixes of four elements or fewer that match the internet arcs are answered from the fixed
     * base names without consulting the SMI manager; other prefixes are formatted by smiManager and
     * split on dots.
     */
    private String[] formatPiece(int[] oid, int endIndex) {
        if (endIndex <= 4 && Arrays.equals(Arrays.copyOfRange(oid, 0, endIndex),
                Arrays.copyOfRange(baseOidNums, 0, endIndex)))
            return Arrays.copyOfRange(baseOid, 0, endIndex);
        String formatResult = smiManager.format(Arrays.copyOfRange(oid, 0, endIndex));
        return formatResult.split("\\.");
    }
}
