/*
 * Tracked-file definition whose file list and CI record come from the caller, not from the target:
 * the expression is the only file name, and convertToCi returns the map given to setAttributes.
 */
package com.draritra.sw.tracked_file;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ContextTrackedFileDefinition extends TrackedFileDefinition {
  private Map<String, Serializable> fAttributes = Maps.newHashMap();
  /** fields that should not be overridden by this class */
  private List<String> fForbiddenFields = Lists.newArrayList("recent_changes", "unlimited_changes");

  /**
   * Holds the given map by reference, so later changes to it are seen by convertToCi; a null
   * argument makes convertToCi return null.
   */
  public void setAttributes(Map<String, Serializable> attributes) {
    this.fAttributes = attributes;
  }

  /**
   * Returns the expression itself as the only file name
   */
  @Override
  public List<String> getFilesNamesByExpression(String expression, ExecutionContext ctx) {
    return Lists.newArrayList(expression);
  }

  /**
   * Convert the tracked file configuration to a CI record.
   * filePath is ignored
   */
  @Override
  public Map<String, Serializable> convertToCi(String filePath, ExecutionContext ctx) {
    return this.fAttributes;
  }
}
