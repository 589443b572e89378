/*
 * Key of a cached file: the host address and the file path (or another per-host key).
 */
package com.draritra.sw.cache;

public class FileCacheEntry {

    private final String ip;
    private final String filePath;

    public FileCacheEntry(String ip, String filePath) {
        this.ip = ip;
        this.filePath = filePath;
    }

    public String getIp() { return ip; }
    public String getFilePath() { return filePath; }
}
