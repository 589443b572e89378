/*
 * How the entry point's process is found: by PID, by the listening port, or not at all.
 */
package com.draritra.sw.kb.pattern;

public enum FindProcessStrategy {
    NONE, PID, LISTENING_PORT
}
