/*
 * Per-run working data of an execution context: discovery and pattern type, cache flag, tables
 * the instance asked for, SSH patterns excluded from interactive sessions and temporary values.
 */
package com.draritra.sw.context;

import com.draritra.sw.kb.groovy.GroovyProviderImpl;
import com.draritra.sw.model.SaPatternModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionWork implements Serializable {

    private static final long serialVersionUID = 1L;

    private String discoveryType;
    private SaPatternModel.CpatternTypeEnum patternType;
    private boolean cacheFlag;
    private List<String> lookupTableFromServer = new ArrayList<String>();
    private List<String> relatedTableFromServer = new ArrayList<String>();
    private List<String> excludeSSHPatternInteractive = new ArrayList<String>();
    private Map<String, Object> tempAttributes = new HashMap<String, Object>();
    private transient GroovyProviderImpl groovyProvider;

    public String getDiscoveryType() { return discoveryType; }
    public void setDiscoveryType(String discoveryType) { this.discoveryType = discoveryType; }
    public SaPatternModel.CpatternTypeEnum getPatternType() { return patternType; }
    public void setPatternType(SaPatternModel.CpatternTypeEnum patternType) { this.patternType = patternType; }
    public boolean getCacheFlag() { return cacheFlag; }
    public void setCacheFlag(boolean cacheFlag) { this.cacheFlag = cacheFlag; }
    public List<String> getLookupTableFromServer() { return lookupTableFromServer; }
    public void setLookupTableFromServer(List<String> t) { this.lookupTableFromServer = t == null ? new ArrayList<String>() : t; }
    public List<String> getRelatedTableFromServer() { return relatedTableFromServer; }
    public void setRelatedTableFromServer(List<String> t) { this.relatedTableFromServer = t == null ? new ArrayList<String>() : t; }
    public List<String> getExcludeSSHPatternInteractive() { return excludeSSHPatternInteractive; }
    public void setExcludeSSHPatternInteractive(List<String> p) { this.excludeSSHPatternInteractive = p == null ? new ArrayList<String>() : p; }
    public Map<String, Object> getTempAttributes() { return tempAttributes; }
    public GroovyProviderImpl getGroovyProvider() { return groovyProvider; }
    public void setGroovyProvider(GroovyProviderImpl groovyProvider) { this.groovyProvider = groovyProvider; }
}
