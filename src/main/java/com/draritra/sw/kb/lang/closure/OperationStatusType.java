/*
 * Outcome of a pattern operation, step, section or pattern.
 */
package com.draritra.sw.kb.lang.closure;

public enum OperationStatusType {
    SUCCESS, FAILURE, NOP, IRRELEVANT, MIXED, CANCELED, GRACEFUL_TERMINATION
}
