/*
 * A cached file: its content and the last-modification time (or store time) it belongs to.
 */
package com.draritra.sw.cache;

import java.io.Serializable;

public class FileCacheValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long lastModificationTime;
    private final String content;

    public FileCacheValue(Long lastModificationTime, String content) {
        this.lastModificationTime = lastModificationTime;
        this.content = content;
    }

    public FileCacheValue(long lastModificationTime, String content) {
        this(Long.valueOf(lastModificationTime), content);
    }

    public String getContent() { return content; }
    public Long getLastMofificationTime() { return lastModificationTime; }
}
