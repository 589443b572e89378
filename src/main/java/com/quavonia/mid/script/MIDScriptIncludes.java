/*
 * Resolves script includes for the MID's Rhino scripts and evaluates them into the shared scope.
 * The source is either a configured directory of .js files or the active ecc_agent_script_include
 * records on the instance. Each public lookup first fills the static name set once, from the
 * directory listing or an instance query, and that set decides whether a name counts as an
 * include. Script bodies come from the MIDScript cache when present; otherwise they are read from
 * file or queried from the instance. Metric events are fired for hits, misses, absent records and
 * download time.
 */
package com.quavonia.mid.script;

import com.glide.communications.RemoteGlideRecord;
import com.glide.util.FileUtil;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MIDScriptIncludes implements IConstants {
    private   String fFILE_SEPARATOR                            = System.getProperty("file.separator");
    private   static final String DOT_JS                        = ".js";
    private   static final String MID_SCRIPT_INCLUDE            = "ecc_agent_script_include";
    private   static final String METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_HIT = "script_include.cache.hit";
    private   static final String METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_MISS = "script_include.cache.miss";
    private   static final String METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_NONEXISTENT = "script_include.nonexistent";
    private   static final String METRIC_COUNTER_SCRIPT_INCLUDE_DOWNLOAD_TIME = "script_include.download.time";
    /**
     * Counts retries after the first query. With the 1000 ms base in WAIT_MS_BEFORE_RETRY the
     * pauses are 1, 2, 3, 4 and 5 seconds, so up to 15 seconds of sleeping before the loop stops.
     */
    private   int MAX_ATTEMPTS_TO_RETRIEVE_MSI_FROM_INSTANCE            = 5;
    private   int WAIT_MS_BEFORE_RETRY                                  = 1000;


    private   static final String JAVA_PACKAGE                  = "JavaPackage";
    /**
     * Shared by every instance of this class, and an empty set means not loaded yet. The
     * synchronized wrapper covers single add, contains and clear calls, and duplicate names from
     * overlapping loads collapse in the set.
     */
    public    final static Set fScriptIncludeNames              = Collections.synchronizedSet(new HashSet());
    private   final static Logger fLogger =
            LoggerFactory.getLogger(MIDScriptIncludes.class);



    private final static String FIELD_NAME = "name";
    private final static String FIELD_ACTIVE = "active";
    private final static String FIELD_SCRIPT = "script";

    /**
     * True only if the name is in the loaded set. Names are stored without the .js suffix, so a
     * caller must pass Foo, not Foo.js.
     */
    public boolean isScriptInclude(String name) {
        initIfNecessary();
        return fScriptIncludeNames.contains(name);
    }

    /**
     * Returns the cached body when it is non-empty; otherwise it fetches through getScript and
     * turns an empty fetched body into null. This method itself never writes the fetched body back
     * into the MIDScript cache.
     */
    public String getScriptInclude(String name) {
        initIfNecessary();

        String result = MIDScript.getCachedScript(MIDScriptType.SCRIPT_INCLUDE, name);
        if (StringUtil.notNil(result)) {
            // Script include is in cache
            Events.fire(new GenericCounterMetricEvent(METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_HIT));
            return result;
        } else {
            // Script include is not in cache
            Events.fire(new GenericCounterMetricEvent(METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_MISS));
        }

        String script = getScript(name);
        if (StringUtil.nil(script))
            return null;

        return script;
    }

    /**
     * Only the name set is emptied; bodies cached by MIDScript are left alone. The next
     * isScriptInclude or getScriptInclude call rebuilds the set.
     */
    public static void invalidateCache() {
       fScriptIncludeNames.clear();
    }

    /**
     * dbName keeps the caller's name unchanged for the instance query, while name gains the .js
     * suffix for the file path. Example: directory /opt/si with separator / and name Foo give
     * dbName Foo and file /opt/si/Foo.js.
     */
    private String getScript(String name) {
        String dbName = name;
        String scriptPath = Config.get().getProperty(MIDConfigParameter.FILE_SCRIPT_INCLUDE_DIR);
        if ( StringUtil.nil(scriptPath) ) { // No script include directory configured, read from the instance
            return getScriptFromDB(dbName);
        }
        if ( !scriptPath.endsWith(fFILE_SEPARATOR) ) {
            scriptPath += fFILE_SEPARATOR;
        }
        if ( !name.endsWith(DOT_JS) ) {
            name += DOT_JS;
        }
        // In capture mode the instance copy is written to the directory first, so the file read
        // that follows returns what was just downloaded.
        if ( Config.get().getBooleanProperty(MIDConfigParameter.FILE_SCRIPT_INCLUDE_CAPTURE) ) {
            // Dump script includes to file
            fLogger.info("Secure script include capture mode ON (" + scriptPath + name + ")");
            capture(scriptPath, dbName, name);
        }

        return getScriptFromFile(scriptPath, name);
    }

    /**
     * A read failure is logged and yields null, which getScriptInclude passes on as no script.
     */
    private String getScriptFromFile(String scriptPath, String name) {
        fLogger.info("Loading script include from file: " + scriptPath + name);
        try {
            return FileUtil.readCharacterFile(scriptPath + name);
        } catch (IOException e) {
            fLogger.error("Secure script include fails to load: " + name);
        }
        return null;
    }

    /**
     * Creates the directory tree on demand. A write failure is only logged, and getScript still
     * goes on to read the file.
     */
    private void capture(String scriptPath, String dbName, String name) {
        String script = getScriptFromDB(dbName);
        try {
            File f = new File(scriptPath);
            if ( !f.exists() ) {
                f.mkdirs();
            }
            FileUtil.writeCharacterFile(scriptPath + name, script);
        } catch (IOException e) {
            fLogger.error(e);
        }
    }

    /**
     * Queries one active record by exact name. The record must be a RemoteGlideRecord, because the
     * retry check casts it to reach isValidQuery. No matching row fires the nonexistent counter
     * and returns null; otherwise the first row's script field is returned.
     */
    private String getScriptFromDB(String name) {
        StopWatch sw = new StopWatch();
        IGlideRecord gr = Instances.get().newGlideRecord(MID_SCRIPT_INCLUDE);
        gr.addQuery(FIELD_ACTIVE, "true");
        gr.addQuery(FIELD_NAME, name);
        gr.query();

        int attemptCount = 0;
        while ((!((RemoteGlideRecord)gr).isValidQuery()) && (attemptCount < MAX_ATTEMPTS_TO_RETRIEVE_MSI_FROM_INSTANCE)) {
            // Try again to query MID Script Include records from the instance.
            // Sleep 1, then 2, then 3, etc. seconds before retrying
            try {
                attemptCount++;
                Thread.sleep(attemptCount * WAIT_MS_BEFORE_RETRY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            fLogger.info("Unable to retrieve MID Script Include '%s' from the instance.  Retry attempt %s", name, attemptCount);
            gr.query();
        }

        if (attemptCount >= MAX_ATTEMPTS_TO_RETRIEVE_MSI_FROM_INSTANCE) {
            fLogger.warn("Unable to retrieve MID Script Include '%s' from the instance.  Aborted.", name);
        }
        sw.stop();

        // The measured time covers every retry sleep as well as the queries, so a slow or failing
        // instance shows up as long download times.
        Events.fire(new GenericScalarMetricEvent(METRIC_COUNTER_SCRIPT_INCLUDE_DOWNLOAD_TIME, sw.getTime()));

        if ( !gr.next() ) {
            Events.fire(new GenericCounterMetricEvent(METRIC_COUNTER_SCRIPT_INCLUDE_CACHE_NONEXISTENT));
            return null;
        }
        return gr.getValue(FIELD_SCRIPT);
    }

    /**
     * Evaluates a named include at most once per Rhino scope. Names already marked in the scope,
     * and the special JavaPackage name, return true without loading anything. A missing body
     * returns false. The name is marked only after evaluate returns, so an evaluation that throws
     * leaves it unmarked for a later attempt.
     */
    public boolean include(String name) {

        MIDController mc = new MIDController();
        MIDRhinoScope mrs = (MIDRhinoScope)mc.getRhinoScope();

        if ( mrs.isIncluded(name) ) {
            return true;
        }

        if ( name.equals(JAVA_PACKAGE) ) {
            return true;
        }

        String script = getScriptInclude(name);
        if (StringUtil.nil(script)) {
            return false;
        }
        MIDScript ms = new MIDScript(MIDScriptType.SCRIPT_INCLUDE, name, script);
        ms.evaluate();
        mrs.markIncluded(name);
        return true;
    }

    /**
     * The non-empty check doubles as the loaded flag. If the source holds no includes at all,
     * every call repeats the directory scan or the instance query.
     */
    private void initIfNecessary() {
        if (fScriptIncludeNames.size() != 0) {
            return;
        }

        String scriptPath = Config.get().getProperty(MIDConfigParameter.FILE_SCRIPT_INCLUDE_DIR);
        if (StringUtil.nil(scriptPath)) { // No script include directory configured, use the instance
            initFromDB();
        } else {
            initFromFiles(scriptPath);
        }
    }

    /**
     * Only regular entries ending in .js count, and the three-character suffix is stripped, so
     * Util.js becomes Util. The oldest-first ordering has no effect on the set. If listing throws
     * FileNotFoundException, a warning is logged and the set stays empty, so the next call
     * retries.
     */
    private void initFromFiles(String scriptPath) {
        List   files;
        try {
            files = FileUtil.getFilesSortedByDateAsc( new File(scriptPath) );
            Iterator it = files.iterator();
            while ( it.hasNext() ) {
                File file = (File)it.next();
                String name = file.getName();
                if ( !file.isDirectory() && name.endsWith(DOT_JS) ) {
                    fScriptIncludeNames.add(name.substring(0, name.length() - 3));
                }
            }
        } catch (FileNotFoundException e) {
            fLogger.warn("Error reading MID server script includes dir: " + scriptPath);
        }
    }

    /**
     * Loads the names of all active records, capped at 10000 rows, using the same retry schedule
     * as getScriptFromDB. If the query is still invalid after the retries, nothing is added and
     * the next lookup tries again.
     */
    private void initFromDB() {
        IGlideRecord gr = Instances.get().newGlideRecord(MID_SCRIPT_INCLUDE);
        gr.addQuery(FIELD_ACTIVE, "true");
        // Upper bound on the number of returned records
        gr.setLimit(10000);
        gr.query();

        int attemptCount = 0;
        while ((!((RemoteGlideRecord)gr).isValidQuery()) && (attemptCount < MAX_ATTEMPTS_TO_RETRIEVE_MSI_FROM_INSTANCE)) {
            // Try again to query MID Script Include records from the instance.
            // Sleep 1, then 2, then 3, etc. seconds before retrying
            try {
                attemptCount++;
                Thread.sleep(attemptCount * WAIT_MS_BEFORE_RETRY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            fLogger.info("Unable to retrieve MID Script Include names from the instance.  Retry attempt %s", attemptCount);
            gr.query();
        }

        if (!((RemoteGlideRecord)gr).isValidQuery()) {
            fLogger.warn("Unable to retrieve MID Script Include names from the instance.");
            return;  // give up
        }

        while (gr.next()) {
            fScriptIncludeNames.add(gr.getValue(FIELD_NAME));
        }
    }
}
