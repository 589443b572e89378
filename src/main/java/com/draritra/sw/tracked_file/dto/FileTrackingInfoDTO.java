/*
 * File tracking settings and state sent with a horizontal discovery probe: size limits, files per
 * CI, change-count limit, the relation type to file CIs and the stored files by path.
 */
package com.draritra.sw.tracked_file.dto;

import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileTrackingInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long maxFileSize;
    private long simplifiedComparisonMinSize;
    private int maxFilesPerCi = Integer.MAX_VALUE;
    private String trackedFilesRelType;
    private ChangeCountLimitDTO changeCountLimitDto;
    private Map<String, TrackedConfigFileDTO> filePathToDto = new HashMap<String, TrackedConfigFileDTO>();

    public static FileTrackingInfoDTO fromJSON(String json) {
        return JSONUtil.fromJSON(json, FileTrackingInfoDTO.class);
    }

    public long getMaxFileSize() { return maxFileSize; }
    public long getSimplifiedComparisonMinSize() { return simplifiedComparisonMinSize; }
    public int getMaxFilesPerCi() { return maxFilesPerCi; }
    public String getTrackedFilesRelType() { return trackedFilesRelType; }
    public ChangeCountLimitDTO getChangeCountLimitDto() { return changeCountLimitDto; }
    public Map<String, TrackedConfigFileDTO> getFilePathToDto() { return filePathToDto == null ? new HashMap<String, TrackedConfigFileDTO>() : filePathToDto; }
}
