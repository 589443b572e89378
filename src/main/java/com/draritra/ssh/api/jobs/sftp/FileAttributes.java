/*
 * SFTP file attributes; each group (permissions, owner ids, size, times) is either set or not.
 */
package com.draritra.ssh.api.jobs.sftp;

public class FileAttributes {
    private Integer fPermissions;
    private int[] fIDs;
    private Long fSize;
    private int[] fTimes;

    public void setPermissions(int permissions) {
        fPermissions = permissions;
    }

    public void setIDs(int uid, int gid) {
        fIDs = new int[] { uid, gid };
    }

    public void setSize(long size) {
        fSize = size;
    }

    /** Access and modification time, in seconds since the epoch. */
    public void setTimes(int atimeSecs, int mtimeSecs) {
        fTimes = new int[] { atimeSecs, mtimeSecs };
    }

    public boolean hasPermissions() {
        return fPermissions != null;
    }

    public boolean hasIDs() {
        return fIDs != null;
    }

    public boolean hasSize() {
        return fSize != null;
    }

    public boolean hasTimes() {
        return fTimes != null;
    }

    public int getPermissions() {
        return fPermissions == null ? 0 : fPermissions;
    }

    public int getUID() {
        return fIDs == null ? 0 : fIDs[0];
    }

    public int getGID() {
        return fIDs == null ? 0 : fIDs[1];
    }

    public long getSize() {
        return fSize == null ? 0 : fSize;
    }

    public int getATimeSecs() {
        return fTimes == null ? 0 : fTimes[0];
    }

    public int getMTimeSecs() {
        return fTimes == null ? 0 : fTimes[1];
    }
}
