/*
 * Recorded data of a pattern test run: execution parameters and provider results by request.
 */
package com.draritra.sw.patterntestingfw;

import com.draritra.sw.cache.ProviderResultCacheEntry;
import com.draritra.sw.cache.ProviderResultCacheValue;

import java.util.HashMap;
import java.util.Map;

public class PatternFwData {

    private HashMap<String, String> patternExecutionParamMap = new HashMap<String, String>();
    private HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>> resultCommandMap = new HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>>();

    public Map<String, String> getPatternExecutionParamMap() { return patternExecutionParamMap; }
    public void setPatternExecutionParamMap(HashMap<String, String> m) { this.patternExecutionParamMap = m; }
    public HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>> getResultCommandMap() { return resultCommandMap; }
    public void setResultCommandMap(HashMap<ProviderResultCacheEntry, ProviderResultCacheValue<?>> m) { this.resultCommandMap = m; }
}
