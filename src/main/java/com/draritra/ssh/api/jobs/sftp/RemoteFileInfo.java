/*
 * One entry of a remote directory listing: its name, the server's long listing line
 * ("drwxr-xr-x 2 owner group 4096 ...") and its attributes.
 */
package com.draritra.ssh.api.jobs.sftp;

public class RemoteFileInfo {
    private final String fName;
    private final String fListing;
    private final FileAttributes fAttributes;

    public RemoteFileInfo(String name, String listing, FileAttributes attributes) {
        fName = name;
        fListing = listing;
        fAttributes = attributes;
    }

    public String getName() {
        return fName;
    }

    public String getListing() {
        return fListing;
    }

    public int getPermissions() {
        return fAttributes.getPermissions();
    }

    public int getUID() {
        return fAttributes.getUID();
    }

    public int getGID() {
        return fAttributes.getGID();
    }

    public long getSize() {
        return fAttributes.getSize();
    }

    public int getATimeSecs() {
        return fAttributes.getATimeSecs();
    }

    public int getMTimeSecs() {
        return fAttributes.getMTimeSecs();
    }
}
