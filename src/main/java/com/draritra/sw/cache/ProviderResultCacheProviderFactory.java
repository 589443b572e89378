/*
 * Eagerly created singleton that decides which provider-result cache callers receive, and keeps
 * both candidate stores in step with configuration. At construction it registers itself as a
 * config listener and builds an H2-backed cache and a pattern-file test provider, each exactly
 * once. create() returns the H2 cache when mid.sa.provider.use_cache is on. Otherwise, when the
 * test framework is on, it configures and returns the test provider. Otherwise it returns null.
 * Config changes clear whichever store has been switched off.
 */
package com.draritra.sw.cache;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.pattern.DefaultPatternExecutor;
import com.draritra.sw.patterntestingfw.PatternFileCacheProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProviderResultCacheProviderFactory implements Config.ConfigEventListener{
    /**
     * The constructor runs during class initialization, so the Config listener is registered
     * before any call to get().
     */
    private static ProviderResultCacheProviderFactory instance =
        new ProviderResultCacheProviderFactory();
    private static final DiscoLog logger = DiscoLog.getLogger(ProviderResultCacheProviderFactory.class);
    private CacheProvider<ProviderResultCacheEntry,ProviderResultCacheValue> fCacheProvider = null;
    private CacheProvider<ProviderResultCacheEntry,ProviderResultCacheValue> fTestProvider = null;
    private Map<ProviderResultCacheEntry,ProviderResultCacheValue<?>> fMockitoStyleMap;

    private ProviderResultCacheProviderFactory(){
      Config.get().registerListener(this);
      fCacheProvider = new ProviderResultH2CacheProviderImpl();
      fTestProvider = new PatternFileCacheProvider();
    }

  /**
   * If using Pattern Test Framework, initialize pattern operation from config properties
   */
  private void initPatternCacheProvider(){
    String providerOperation = Config.get().getProperty("mid.sa.provider.testfw.operation");
    String providerFileName = Config.get().getProperty("mid.sa.provider.testfw.folder");
    String patternNames = Config.get().getProperty("mid.sa.provider.testfw.patterns");
    // All three properties must be non-nil; otherwise the test provider keeps its earlier
    // settings. Example: patterns "a,b" split into "a" and "b", and spaces around the commas are
    // not trimmed.
    if(StringUtil.notNil(providerOperation) && StringUtil.notNil(providerFileName) && StringUtil.notNil(patternNames)) {
        ((PatternFileCacheProvider) fTestProvider).clear();
        // valueOf throws IllegalArgumentException for an unrecognized operation name, and that
        // exception propagates out of create().
        PatternFileCacheProvider.FileCacheProviderType operationType = PatternFileCacheProvider.FileCacheProviderType.valueOf(providerOperation);
        ((PatternFileCacheProvider) fTestProvider).setCacheProviderType(operationType);
        ((PatternFileCacheProvider) fTestProvider).setFileName(providerFileName);
        ((PatternFileCacheProvider) fTestProvider).setPatternNames(Arrays.asList(patternNames.split(",")));
        // READ loads recorded command results from the file. Any other operation type registers
        // the provider as an observer of pattern execution so that results can be captured.
        if(operationType == PatternFileCacheProvider.FileCacheProviderType.READ)
          ((PatternFileCacheProvider) fTestProvider).parseCommandResultsFromFile();
        else
          DefaultPatternExecutor.registerObserver((PatternFileCacheProvider) fTestProvider);
    }
  }

    public static ProviderResultCacheProviderFactory get() {
        return instance;
    }

    public CacheProvider<ProviderResultCacheEntry, ProviderResultCacheValue> create(){
      // The cache takes precedence: when both flags are on, the test framework branch is never
      // reached.
      boolean useCache = Config.get().getBooleanProperty("mid.sa.provider.use_cache");
      if(useCache) {
        return fCacheProvider;
      }
      boolean useTestFramework = Config.get().getBooleanProperty("mid.sa.provider.use_test_framework");
      if(useTestFramework){
        initPatternCacheProvider();
        //if mockito style tests are used, load results in the map
        if(((PatternFileCacheProvider) fTestProvider).getCacheProviderType() == PatternFileCacheProvider.FileCacheProviderType.READ)
          overLoadMockitoStyleMap();
        return fTestProvider;
      }
      // Neither option is enabled, so callers must handle a null provider.
      return null;
    }

    @Override
    public void onConfigChange(List<String> modifiedParameters) {
      //if not use cache, clear it
      boolean useCache = Config.get().getBooleanProperty("mid.sa.provider.use_cache");
      if (!useCache) {
        // H2 getSize returns -1 when the count cannot be read, and in that case the
        // greater-than-zero test skips the clear.
        if (fCacheProvider != null && fCacheProvider.getSize() > 0) {
          fCacheProvider.clear();
        }
      }
      //if not using the test framework, clear its results
      boolean useTestFramework = Config.get().getBooleanProperty("mid.sa.provider.use_test_framework");
      if (!useTestFramework) {
        if (fTestProvider != null && fTestProvider.getSize() > 0) {
          fTestProvider.clear();
        }
      }
    }

    @Override
    public void onConfigRestart(Config newConfig) {

    }

    @Override
    public void onConfigShutdown() {

    }

  /**
   * To define a Mockito style mock results using a HashMap injection
   * @param mockitoMap - Unit test can use this method to define result mocks
   */
  public void setMockitoStyleMap(Map<ProviderResultCacheEntry,ProviderResultCacheValue<?>> mockitoMap){
    // The map is kept by reference and is merged into the test provider only when create() runs
    // with the READ operation.
    fMockitoStyleMap = mockitoMap;
  }

  /**
   * mockito styles mocks are triggered only if user sets test framework enabled and provider operation to READ
   */
  private void overLoadMockitoStyleMap(){
    // Does nothing until setMockitoStyleMap has supplied a map. Each key is put into the provider's
    // command result map, overwriting any entry already there.
    if(fTestProvider != null && fMockitoStyleMap != null){
      for(ProviderResultCacheEntry key : fMockitoStyleMap.keySet()) {
        ((PatternFileCacheProvider) fTestProvider).getCommandResultMap().
            put(key,fMockitoStyleMap.get(key));
      }
    }
  }

}
