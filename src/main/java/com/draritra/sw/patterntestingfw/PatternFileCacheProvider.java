/*
 * Caches provider command results for a chosen set of patterns so a pattern run can be recorded to
 * a file and replayed from it. In WRITE mode, put keeps results only for listed patterns. When a
 * run finishes, onDone gathers execution properties from the context and saves both maps as JSON.
 * In READ mode, parseCommandResultsFromFile loads the whole data object from fFileName, after
 * which get serves results for listed patterns. All operations share the single fFwData object, so
 * in READ mode it must be parsed before get is used.
 */
package com.draritra.sw.patterntestingfw;

import com.quavonia.mid.probe.util.CacheUtils;
import com.quavonia.mid.services.Config;
import com.draritra.sw.cache.CacheProvider;
import com.draritra.sw.cache.ProviderResultCacheEntry;
import com.draritra.sw.cache.ProviderResultCacheValue;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.pattern.PatternObserver;
import com.draritra.sw.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternFileCacheProvider implements
        CacheProvider<ProviderResultCacheEntry, ProviderResultCacheValue>, PatternObserver {
    private static DiscoLog fLogger = DiscoLog.getLogger(PatternFileCacheProvider.class);

    /**
     * Returned as both the entry limit and the time limit, because this cache enforces no size or
     * age bound of its own.
     */
    private static final int NOT_RELEVANT = -1;

    public enum CacheFlagType {
        OFF(0),
        ON(1);
        private int fValue;

        private CacheFlagType(final int value) {
            fValue = value;
        }

        public int getValue() {
            return fValue;
        }
        /**
         * Does a linear scan over the constants, and any value other than 0 or 1 (for example 7)
         * falls back to OFF instead of throwing.
         */
        public static CacheFlagType getValueOf(final int value) {
            for (CacheFlagType cacheFlagType : CacheFlagType.values()) {
                if (value == cacheFlagType.getValue()) {
                    return cacheFlagType;
                }
            }
            return CacheFlagType.OFF;
        }
    }

    public enum FileCacheProviderType {
        READ, WRITE
    }

    /**
     * Holds both the execution-parameter map and the command-result map.
     * parseCommandResultsFromFile replaces the whole object, so maps obtained from it before a
     * parse no longer reflect the current data.
     */
    private PatternFwData fFwData = new PatternFwData();
    /**
     * Defaults to READ, so a no-arg instance neither records in put nor writes in onDone until the
     * type is changed.
     */
    private FileCacheProviderType fFileCacheProviderType = FileCacheProviderType.READ;
    // Match this object to the specific pattern, that should read/write its results from/to a file.
    // Check if pattern is configured to work with a specific file.
    private List<String> fPatternNames;
    /**
     * In READ mode this is a full file path. In WRITE mode it is treated as a directory:
     * writeCommandResultsToFile appends a separator and a per-pattern file name.
     */
    private String fFileName; // storage to write to/ read from

    public PatternFileCacheProvider(final FileCacheProviderType cacheProviderType, final String fileName,
            final List<String> patternNames) {
        this();
        fFileCacheProviderType = cacheProviderType;
        fFileName = fileName;
        fPatternNames = patternNames;

    }

    public PatternFileCacheProvider() {
    }

    public void setFileName(final String fileName) {
        fFileName = fileName;
    }

    public void setCacheProviderType(final FileCacheProviderType cacheProviderType) {
        fFileCacheProviderType = cacheProviderType;
    }

    public void setPatternNames(final List<String> patternNames) {
        fPatternNames = patternNames;
    }

    public FileCacheProviderType getCacheProviderType() {
        return fFileCacheProviderType;
    }

    /**
     * Acts only in READ mode and does nothing for a WRITE instance. A missing path or a directory
     * is just logged and leaves the current data in place. Read failures are rethrown as
     * IllegalStateException.
     */
    public void parseCommandResultsFromFile() {
        if (fFileCacheProviderType == FileCacheProviderType.READ) {
            try {

                File f = new File(fFileName);
                if (f.exists() && f.isFile()) {
                    // Decodes with the platform default charset, the same one getBytes uses when
                    // the file is written.
                    String content = new String(Files.readAllBytes(Paths.get(fFileName)));
                    fFwData = PatternFwDataSerializer.fromJSON(content);
                } else {
                    fLogger.info("No Such File:" + fFileName);
                }

            } catch (IOException e) {
                fLogger.error("Failed to parse JSON string to the result object", e);
                throw new IllegalStateException("Failed to parse JSON string to the result object");
            }
        }
    }

    /**
     * The cast requires the caller to pass a HashMap; any other Map implementation throws
     * ClassCastException.
     */
    public void setPatternParametersMap(final Map<String, String> st) {
        fFwData.setPatternExecutionParamMap((HashMap<String, String>) st);
    }

    public void setPatternCommandResultMap(
            final Map<ProviderResultCacheEntry, ProviderResultCacheValue<?>> results) {
        fFwData.setResultCommandMap((HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>>) results);
    }

    /**
     * Serializes the whole data object and strips all whitespace from the pattern name. For
     * example, directory "/tmp/out" and pattern "Linux Server" give "/tmp/out/LinuxServer.txt".
     * The separator is appended to the field itself, so later calls reuse the already-terminated
     * directory.
     */
    public void writeCommandResultsToFile(final String patternName) {
        String jsonRecord = PatternFwDataSerializer.toJSON(fFwData);
        String trimedPattern = patternName.replaceAll("\\s+", "");
        if (!fFileName.endsWith(File.separator)) {
            fFileName = fFileName + File.separator;
        }

        final String fileName = fFileName + trimedPattern + ".txt";
        try {
            final File f = new File(fileName);
            // Any existing file is removed first, and the write options also create the file or
            // truncate it, so the new JSON fully replaces earlier content.
            if (f.isFile() && f.exists()) {
                f.delete();
            }

            Files.write(Paths.get(fileName), jsonRecord.getBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            fLogger.error("Failed to parse Object result to JSON", e);
            throw new IllegalStateException("Failed to parse Object result to JSON");

        }
    }

    public Map<String, String> getCommandParams() {
        return fFwData.getPatternExecutionParamMap();
    }

    public HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>> getCommandResultMap() {
        return fFwData.getResultCommandMap();
    }

    @Override
    public int getSize() {
        // Counts only command results, not execution parameters.
        return fFwData.getResultCommandMap().size();
    }

    @Override
    public void clear() {
        fFwData.getResultCommandMap().clear();
    }

    @Override
    public void onDone(final ExecutionContext ctx) {
        // Recording happens only for a WRITE provider when the test-framework config property is
        // true; otherwise the call is a no-op.
        if (fFileCacheProviderType == FileCacheProviderType.WRITE
                && Config.get().getBooleanProperty("mid.sa.provider.use_test_framework")) {

            // The pattern name comes from the work's temporary attributes; when it is absent
            // nothing is recorded.
            final Serializable patternNameObj = (Serializable) ctx.getWork().getTempAttributes().get(
                    "patternName");

            if (patternNameObj != null) {
                String patternName = patternNameObj.toString();
                // A null pattern list matches no pattern, so nothing is written.
                if (fPatternNames != null && fPatternNames.contains(patternName)) {
                    String ipAddress = ctx.getManagementIP();
                    String osType = ctx.getSystem().getOsType();
                    String osFamily = ctx.getSystem().getOsFamily();

                    ConnectionDTO entryPoint = ctx.getEntryPoint();
                    String entryPointString = JSONUtil.toJSON(entryPoint);
                    HashMap<String, String> executionProperties = new HashMap<>();

                    final Serializable ciTypeJson = (Serializable) ctx.getWork().getTempAttributes()
                            .get("type");

                    executionProperties.put("ip_address", ipAddress);
                    executionProperties.put("os_type", osType);
                    executionProperties.put("os_family", osFamily);
                    executionProperties.put("pattern", patternName);
                    executionProperties.put("endpointAttributes", entryPointString);

                    // The process and CI type entries are added only when present, so readers of
                    // the parameter map must not assume these keys exist.
                    ProcessDTO process = ctx.getRunningProcess();
                    if (process != null) {
                        String processString = JSONUtil.toJSON(process);
                        executionProperties.put("process", processString);
                    }
                    if (ciTypeJson != null) {
                        executionProperties.put("type", ciTypeJson.toString());
                    }
                    // Replaces any parameter map set earlier, including one loaded from a file.
                    fFwData.setPatternExecutionParamMap(executionProperties);

                    // results/params were set if parameters were cached

                    if (!getCommandParams().isEmpty() && !getCommandResultMap().isEmpty()) {
                        // Reached only when both maps are non-empty, so a pattern that cached no
                        // command results produces no file.
                        writeCommandResultsToFile(patternName);
                    }
                }
            }
        }
    }

    @Override
    public ProviderResultCacheValue get(final ProviderResultCacheEntry key) {

        // Filters on the key's pattern name. Results in the map for patterns not in the list stay
        // hidden, and null is returned as a miss.
        if (fPatternNames != null && fPatternNames.contains(key.getPattern())) {
            return fFwData.getResultCommandMap().get(key);
        }
        return null;
    }

    @Override
    public void put(final ProviderResultCacheEntry key, final ProviderResultCacheValue value) {

        // put is invoked only within provider. on Write case only results for
        // the specific pattern are cached
        if (fPatternNames != null && fPatternNames.contains(key.getPattern())
                && fFileCacheProviderType == FileCacheProviderType.WRITE) {
            // The only path that adds entries, so READ instances never grow through put.
            fFwData.getResultCommandMap().put(key, value);
        }
    }

    @Override
    public void remove(final ProviderResultCacheEntry key) {
        // Unlike get and put, this has no pattern or mode check.
        fFwData.getResultCommandMap().remove(key);
    }

    @Override
    public ProviderResultCacheValue getEntryNotOlderThan(final ProviderResultCacheEntry key, final int sec) {
        // Always throws, so callers must not use age-bounded lookups with this provider.
        throw new RuntimeException("HDPatternFileCacheProvider has no implementation for getEntryNotOlderThan");
    }

    @Override
    public String buildArgsKey(final Object[] methodArguments) {
        // A null argument array yields an empty key; otherwise the key is built by CacheUtils.
        if (methodArguments != null) {
            return CacheUtils.buildKeyArgs(methodArguments);
        } else {
            return "";
        }
    }

    @Override
    public int getMaxEntriesInCache() {
        return NOT_RELEVANT;
    }

    @Override
    public int getMaxTimeInCache() {
        return NOT_RELEVANT;
    }
}
