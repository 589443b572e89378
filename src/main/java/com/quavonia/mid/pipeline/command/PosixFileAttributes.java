/*
 * Reads a POSIX st_mode value as reported by SFTP: the file type bits and the permission bits,
 * printed like "ls -l" does (e.g. "drwxr-xr-x").
 */
package com.quavonia.mid.pipeline.command;

public class PosixFileAttributes {
    private static final int S_IFMT = 0170000;
    private static final int S_IFDIR = 0040000;
    private static final int S_IFLNK = 0120000;
    private static final int S_IFREG = 0100000;
    private static final int S_IFCHR = 0020000;
    private static final int S_IFBLK = 0060000;
    private static final int S_IFIFO = 0010000;
    private static final int S_IFSOCK = 0140000;

    private final int fMode;

    public PosixFileAttributes(int mode) {
        fMode = mode;
    }

    public boolean isDirectory() {
        return (fMode & S_IFMT) == S_IFDIR;
    }

    private char typeChar() {
        switch (fMode & S_IFMT) {
        case S_IFDIR: return 'd';
        case S_IFLNK: return 'l';
        case S_IFCHR: return 'c';
        case S_IFBLK: return 'b';
        case S_IFIFO: return 'p';
        case S_IFSOCK: return 's';
        case S_IFREG:
        default: return '-';
        }
    }

    /** Type letter followed by rwx for user, group and other, with setuid/setgid/sticky shown as s/S and t/T. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(typeChar());
        String rwx = "rwx";
        for (int i = 0; i < 9; i++)
            sb.append((fMode & (0400 >> i)) != 0 ? rwx.charAt(i % 3) : '-');
        if ((fMode & 04000) != 0)
            sb.setCharAt(3, sb.charAt(3) == 'x' ? 's' : 'S');
        if ((fMode & 02000) != 0)
            sb.setCharAt(6, sb.charAt(6) == 'x' ? 's' : 'S');
        if ((fMode & 01000) != 0)
            sb.setCharAt(9, sb.charAt(9) == 'x' ? 't' : 'T');
        return sb.toString();
    }
}
