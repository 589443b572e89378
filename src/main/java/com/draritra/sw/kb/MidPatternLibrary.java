/*
 * The MID's copy of the pattern library. Patterns are read from JSON files in the work
 * directory's "patterns" folder (one pattern per file); CI types, extensions, disabled libraries
 * and uploaded files come from the instance's pattern library API. The first use loads everything
 * on a background thread; callers wait on the object syncFiles returns.
 */
package com.draritra.sw.kb;

import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Pattern;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.JSONUtil;
import com.draritra.sw.util.XmlUtil;
import com.quavonia.mid.services.FileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MidPatternLibrary {

    private static final DiscoLog log = DiscoLog.getLogger(MidPatternLibrary.class);
    private static final MidPatternLibrary INSTANCE = new MidPatternLibrary();

    private final Library library = new Library();
    private final IPatternLibraryRemote remote = new PatternLibraryRemote();
    private final Object syncLock = new Object();
    private volatile boolean syncing;
    private volatile UserUploadedFilesHelper uploadedFilesHelper = new UserUploadedFilesHelper(null);

    public static MidPatternLibrary get() {
        return INSTANCE;
    }

    public PatternLibrary getPatternLibrary() {
        return library;
    }

    public UserUploadedFilesHelper getUserUploadedFilesHelper() {
        return uploadedFilesHelper;
    }

    /**
     * Starts loading the library when it is not loaded yet and returns the object notified when
     * loading ends; null when the library is already loaded.
     */
    public Object syncFiles() {
        if (library.synced)
            return null;
        synchronized (syncLock) {
            if (!syncing) {
                syncing = true;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reloadAll();
                        } finally {
                            synchronized (syncLock) {
                                syncing = false;
                                syncLock.notifyAll();
                            }
                        }
                    }
                }, "Pattern library sync");
                t.setDaemon(true);
                t.start();
            }
        }
        return syncLock;
    }

    private void reloadAll() {
        try {
            reloadCITypes(null);
            reloadPatterns();
            reloadExtensions();
            reloadDisabledApplLibs();
            reloadDisabledDeviceInfoLibs();
            uploadedFilesHelper = new UserUploadedFilesHelper(remote.getAllUploadedFiles());
            library.synced = true;
        } catch (RuntimeException e) {
            log.error("Failed to load the pattern library", e);
        }
    }

    /** Reloads the CI types from the given XML payload, or from the instance when none is given. */
    public void reloadCITypes(String payload) {
        Document doc = payload == null || payload.trim().isEmpty() ? remote.getCITypes() : XmlUtil.safeLoadXml(payload);
        Map<String, CIType> types = new LinkedHashMap<String, CIType>();
        if (doc != null) {
            NodeList nodes = doc.getElementsByTagName("ci_type");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                CIType type = new CIType(attr(e, "id"), attr(e, "name"), attr(e, "label"), attr(e, "parent"));
                NodeList attrs = e.getElementsByTagName("attribute");
                for (int j = 0; j < attrs.getLength(); j++) {
                    Element a = (Element) attrs.item(j);
                    type.getAttributes().add(new PatternLibraryAttribute(attr(a, "name"), attr(a, "label")));
                }
                if (type.getName() != null)
                    types.put(type.getName(), type);
            }
        }
        library.ciTypes = types;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** Reads every pattern file of the work directory's patterns folder. */
    public void reloadPatterns() {
        Map<String, LanguagePattern> patterns = new ConcurrentHashMap<String, LanguagePattern>();
        File dir = new File(FileSystem.get().getWorkDir(), "patterns");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".json"))
                    continue;
                try {
                    LanguagePattern p = JSONUtil.fromJSON(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
                            LanguagePattern.class);
                    patterns.put(p.getId() != null ? p.getId() : p.getName(), p);
                } catch (Exception e) {
                    log.warn("Skipping unreadable pattern file " + f.getName() + ": " + e.getMessage());
                }
            }
        }
        library.patterns = patterns;
    }

    public void reloadExtensions() {
        library.extensions = remote.getExtensions();
    }

    public void reloadDisabledApplLibs() {
        library.disabledApplLibs = remote.getDisabledApplLibs();
    }

    public void reloadDisabledDeviceInfoLibs() {
        library.disabledDeviceInfoLibs = remote.getDisabledDeviceInfoLibs();
    }

    /** Custom operations are looked up on the instance when used; nothing is cached on the MID. */
    public void reloadCustomOperationChange() {
        log.debug("Custom operations changed; " + remote.getCustomOperations().size() + " defined");
    }

    public void reloadCustomParsingStrategyChange() {
        log.debug("Custom parsing strategies changed; " + remote.getCustomParsingStrategies().size() + " defined");
    }

    public void reloadMetadataRulesChange() {
        library.metadataRules = remote.getMetaDataRules();
    }

    private static class Library implements PatternLibrary {
        volatile boolean synced;
        volatile Map<String, LanguagePattern> patterns = new HashMap<String, LanguagePattern>();
        volatile Map<String, CIType> ciTypes = new HashMap<String, CIType>();
        volatile Map<String, List<String>> extensions = new HashMap<String, List<String>>();
        volatile Set<String> disabledApplLibs = new HashSet<String>();
        volatile Set<String> disabledDeviceInfoLibs = new HashSet<String>();
        volatile Object metadataRules;

        @Override public boolean filesSynced() { return synced; }

        @Override
        public LanguagePattern findPattern(String idOrName) {
            if (idOrName == null)
                return null;
            LanguagePattern p = patterns.get(idOrName);
            if (p != null)
                return p;
            for (LanguagePattern lp : patterns.values()) {
                if (idOrName.equals(lp.getName()) || idOrName.equals(lp.getSysId()))
                    return lp;
            }
            return null;
        }

        @Override
        public Collection<Pattern> getPatterns(PatternFilter filter) {
            List<LanguagePattern> matching = new ArrayList<LanguagePattern>();
            for (LanguagePattern p : patterns.values()) {
                if (filter.matches(p, this))
                    matching.add(p);
            }
            Collections.sort(matching, new Comparator<LanguagePattern>() {
                @Override
                public int compare(LanguagePattern a, LanguagePattern b) {
                    return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
                }
            });
            return new ArrayList<Pattern>(matching);
        }

        @Override
        public CIType findCIType(String idOrName) {
            if (idOrName == null)
                return null;
            CIType t = ciTypes.get(idOrName);
            if (t != null)
                return t;
            for (CIType c : ciTypes.values()) {
                if (idOrName.equals(c.getId()))
                    return c;
            }
            return null;
        }

        @Override public Map<String, CIType> getCITypes() { return ciTypes; }

        @Override
        public boolean isInstanceOf(String ciType, String ancestorType) {
            Set<String> seen = new HashSet<String>();
            CIType t = findCIType(ciType);
            if (ciType != null && ciType.equals(ancestorType))
                return true;
            while (t != null && seen.add(t.getName())) {
                if (t.getName().equals(ancestorType) || ancestorType.equals(t.getId()))
                    return true;
                t = findCIType(t.getParent());
            }
            return false;
        }

        @Override
        public EntryPointType findEntryPointType(String idOrName) {
            CIType t = findCIType(idOrName);
            return t == null ? null : new EntryPointType(t.getId(), t.getDisplayName());
        }

        @Override public Map<String, List<String>> getExtensions() { return extensions; }
        @Override public Set<String> getDisabledApplLibs() { return disabledApplLibs; }
        @Override public Set<String> getDisabledDeviceInfoLibs() { return disabledDeviceInfoLibs; }
    }
}
