/*
 * One recorded change of a tracked file: when it was seen and, when kept, the file's hash, size
 * and last-modified time at that change.
 */
package com.draritra.sw.tracked_file.dto;

import java.io.Serializable;

public class RecentChangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private String hash;
    private long fileSize;
    private String lastModified;

    public RecentChangeDTO() {
    }

    public RecentChangeDTO(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }

    /** True when the change kept the file data needed to compare with the current file. */
    public boolean isValidForComparison() {
        return hash != null && lastModified != null;
    }

    void clearFileData() {
        hash = null;
        fileSize = 0;
        lastModified = null;
    }

    @Override
    public String toString() {
        return "{timestamp=" + timestamp + ", hash=" + hash + "}";
    }
}
