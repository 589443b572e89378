/*
 * Lazy singleton that builds one FileH2CacheProviderImpl on the first get(). create() returns that
 * same provider on every call instead of building a new one.
 */
package com.draritra.sw.cache;

public class FileCacheProviderFactory
{
  private static FileCacheProviderFactory instance;
  private CacheProvider<FileCacheEntry, FileCacheValue> fcacheProvider = null;

  private FileCacheProviderFactory()
  {
    fcacheProvider = new FileH2CacheProviderImpl();
  }

  public static FileCacheProviderFactory get()
  {
    if (instance == null)
      instance = new FileCacheProviderFactory();
    return instance;
  }

  public CacheProvider<FileCacheEntry, FileCacheValue> create()
  {
    return fcacheProvider;
  }

}
