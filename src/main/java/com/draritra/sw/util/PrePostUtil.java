/*
 * Pre/post pattern processing helpers.
 */
package com.draritra.sw.util;

import java.util.Set;

public class PrePostUtil {

    /**
     * Identification by listening port is skipped when the pattern enforces process classification
     * and process classification ran, but did not select this pattern.
     */
    @SuppressWarnings("rawtypes")
    public static boolean skipListeningPort(boolean enforceClassification, Set patternsWithClassifiers, String patternSysId,
            Set classifiedPatterns) {
        if (!enforceClassification || patternsWithClassifiers == null || !patternsWithClassifiers.contains(patternSysId))
            return false;
        return classifiedPatterns == null || !classifiedPatterns.contains(patternSysId);
    }
}
