/*
 * Pseudo-terminal request settings: terminal type, size in characters and terminal modes.
 */
package com.draritra.ssh.api;

public class TerminalInfo {
    private final String fType;
    private final int fWidth;
    private final int fHeight;
    private final AutomationTerminalModes fModes;

    public TerminalInfo(String type, int width, int height, AutomationTerminalModes modes) {
        fType = type;
        fWidth = width;
        fHeight = height;
        fModes = modes;
    }

    public String getType() {
        return fType;
    }

    public int getWidth() {
        return fWidth;
    }

    public int getHeight() {
        return fHeight;
    }

    /** The modes in their wire encoding. */
    public byte[] getModes() {
        return fModes.encode();
    }
}
