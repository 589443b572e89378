/*
 * Outcome of an RCA learner run reported back to the instance.
 */
package com.draritra.sa.analytics.common.model;

public enum RCAExecutionState {
    SUCCEED, INVALID_INPUT
}
