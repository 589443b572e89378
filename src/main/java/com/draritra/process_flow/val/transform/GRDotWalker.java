/*
 * A value transform that records an output value and a mapping string, rebuilt from JSON through
 * the "outVal" and "mapping" properties. It always reports itself resolved, yet its value is null.
 * Its text form is the outVal, a dot, then the mapping.
 */
package com.draritra.process_flow.val.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.val.OutVal;

public class GRDotWalker extends ValTransform
{
  @JsonProperty("mapping")
  private String fMapping;

  @JsonCreator
  public GRDotWalker(@JsonProperty("outVal") OutVal outVal, @JsonProperty("mapping") String mapping)
  {
    super(outVal);
    fMapping = mapping;
  }

  public Object value() {
    return null;
  }

  String mapping()
  {
    return fMapping;
  }

  @Override
  public String toString()
  {
    return outVal() + "." + mapping();
  }

  public boolean valueResolved() {
    return true;
  }
}
