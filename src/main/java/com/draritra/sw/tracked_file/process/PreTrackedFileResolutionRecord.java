/*
 * Pre-resolution record that pairs a CI with the unresolved tracked file definitions built for it.
 * The definition list is created empty and filled in place through `getDefinitions`.
 */
package com.draritra.sw.tracked_file.process;

import com.google.common.collect.Lists;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;

import java.util.List;

/**
 * A pre-tracked file resolution record containing non-resolved Tracked File Definitions which are used to resolve tracked files of a discovered CI.
 */
public class PreTrackedFileResolutionRecord extends AbstractTrackedFileResolutionRecord {
  /**
   * Returned by reference, and callers append to it directly. Order matters, because earlier
   * definitions win path conflicts unless a later one saves content.
   */
  private List<TrackedFileDefinition> fDefinitions = Lists.newArrayList();

  /**
   * @return tracked file definitions to resolve for a discovered CI
   */
  public List<TrackedFileDefinition> getDefinitions() {
    return fDefinitions;
  }

  public void setDefinitions(List<TrackedFileDefinition> definitions) {
    fDefinitions = definitions;
  }

  @Override
  public String toString() {
    return String.format("[ CI Type: %s | CI Data: %s | Tracked File Definitions: %s ]", getCiType(), getCiData(), fDefinitions);
  }
}
