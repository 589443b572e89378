/*
 * Resolution record for one CI, mapping each resolved file path to the single definition chosen
 * for it. It is built from a pre-resolution record and filled path by path.
 */
package com.draritra.sw.tracked_file.process;

import com.google.common.collect.Maps;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;

import java.util.Map;
import java.util.Set;

/**
 * A record of tracked file definitions and their resolution
 */
public class TrackedFileResolutionRecord extends AbstractTrackedFileResolutionRecord {
  /**
   * Keyed by concrete file path, so each path holds at most one definition. The map's size is what
   * the resolver checks against the per-CI file limit.
   */
  private Map<String, TrackedFileDefinition> fFilePath2Definition = Maps.newHashMap();

  public TrackedFileResolutionRecord() {
  }

  /*
   * Construct the resolution record from a parent (pre-resolution) record
   */
  public TrackedFileResolutionRecord(AbstractTrackedFileResolutionRecord other) {
    // Shares the CI type, index and the same CI data map with the source record. The path map
    // starts empty.
    super(other);
  }

  /**
   * @return tracked file definitions
   */
  public Map<String, TrackedFileDefinition> getFilePath2Definition() {
    return fFilePath2Definition;
  }

  public void setFilePath2Definition(Map<String, TrackedFileDefinition> filePath2Definition) {
    fFilePath2Definition = filePath2Definition;
  }

  /**
   * Overwrites any existing entry, so choosing between conflicting definitions is left to the
   * caller.
   */
  public void setDefinition(String filePath, TrackedFileDefinition definition) {
    fFilePath2Definition.put(filePath, definition);
  }

  public TrackedFileDefinition getDefinition(String filePath) {
    return fFilePath2Definition.get(filePath);
  }

  public Set<String> getFilePaths() {
    return fFilePath2Definition.keySet();
  }

  @Override
  public String toString() {
    return String.format("[ CI Type: %s | CI Data: %s | File Paths to Definitions: %s ]", getCiType(), getCiData(), fFilePath2Definition);
  }
}
