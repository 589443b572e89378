/*
 * Progress and outcome of an SSH job.
 */
package com.draritra.ssh.api.jobs;

public enum JobStatus {
    NEW,
    OPENED,
    OPEN_FAILED,
    TERMINAL_OBTAINED,
    TERMINAL_FAILED,
    FINISHED,
    TIMED_OUT,
    FAILED,
    CLOSED
}
