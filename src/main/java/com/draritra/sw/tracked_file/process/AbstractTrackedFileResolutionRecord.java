/*
 * Base for the tracked-file resolution records, carrying the CI type, the CI attribute map and the
 * CI's position in its type's list. The copy constructor lets a pre-resolution record become a
 * resolution record for the same CI.
 */
package com.draritra.sw.tracked_file.process;

import java.io.Serializable;
import java.util.Map;

/**
 * A record containing a tracked file resolution state
 * The state can be before/after the actual resolution
 */
public class AbstractTrackedFileResolutionRecord {
  private String fCiType;
  private Map<String,Serializable> fCiData;
  private Integer fCiIndex;

  protected AbstractTrackedFileResolutionRecord() {
  }

  /*
   * Copy constructor 
   */
  protected AbstractTrackedFileResolutionRecord(AbstractTrackedFileResolutionRecord other) {
    fCiType = other.getCiType();
    // Copies the reference, so both records share and mutate the same CI attribute map.
    fCiData = other.getCiData();
    // Zero-based position of the CI within the context's list for its type. It is set from the
    // loop counter in `PreTrackedFileResolutionHandler`.
    fCiIndex = other.getCiIndex();
  }

  /**
   * @return type of the CI this resolution relates to
   */
  public String getCiType() {
    return fCiType;
  }

  public void setCiType(String ciType) {
    fCiType = ciType;
  }

  /**
   * @return data of the CI
   */
  public Map<String, Serializable> getCiData() {
    return fCiData;
  }

  public void setCiData(Map<String, Serializable> ciData) {
    fCiData = ciData;
  }

  /**
   * @return the index of the CI this tracked file relates to
   */
  public Integer getCiIndex() {
    return fCiIndex;
  }

  public void setCiIndex(Integer ciIndex) {
    fCiIndex = ciIndex;
  }

}
