/*
 * Orders the patterns to try for an entry point.
 */
package com.draritra.sw.pattern;

import com.draritra.sw.kb.pattern.Pattern;

import java.util.List;

public interface PatternPrioritySorter {
    List<Pattern> sort(List<Pattern> patterns);
}
