/*
 * Attribute names of tracked configuration file CIs.
 */
package com.draritra.sw.dto;

public enum CiDtoConstants {
    TRACKED_FILE_FILE_PATH("file_path"),
    TRACKED_FILE_LMT("last_modified"),
    TRACKED_FILE_OWNER("owner"),
    TRACKED_FILE_SIZE("size");

    private final String name;

    CiDtoConstants(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
