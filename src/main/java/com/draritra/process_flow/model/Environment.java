/*
 * Where a process-plan operation runs: on the instance (GLIDE), on a MID server (MID) or anywhere.
 */
package com.draritra.process_flow.model;

public enum Environment {
    GLIDE, MID, ANY
}
