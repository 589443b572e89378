/*
 * Log sink of a process-plan run.
 */
package com.draritra.process_flow.engine.logging;

public interface IPFLogger {
    void info(String message);

    void error(String message);
}
