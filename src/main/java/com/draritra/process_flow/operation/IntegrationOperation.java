/*
 * An operation that talks to an outside system through a MID; operations with the same MID
 * selection hash run on the same MID choice.
 */
package com.draritra.process_flow.operation;

public interface IntegrationOperation {
    String getMidSelectionHash();
}
