/*
 * The pattern library as the engine sees it: patterns, CI types, entry point types, pattern
 * extensions and disabled libraries.
 */
package com.draritra.sw.kb;

import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Pattern;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PatternLibrary {
    boolean filesSynced();

    LanguagePattern findPattern(String idOrName);

    Collection<Pattern> getPatterns(PatternFilter filter);

    CIType findCIType(String idOrName);

    Map<String, CIType> getCITypes();

    boolean isInstanceOf(String ciType, String ancestorType);

    EntryPointType findEntryPointType(String idOrName);

    Map<String, List<String>> getExtensions();

    Set<String> getDisabledApplLibs();

    Set<String> getDisabledDeviceInfoLibs();
}
