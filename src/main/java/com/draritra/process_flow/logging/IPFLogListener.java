/*
 * Collects the log messages of one plan run with their action and operation context.
 */
package com.draritra.process_flow.logging;

public interface IPFLogListener extends AutoCloseable {
    void setAction(String action);

    String getAction();

    void clearAction();

    void setOperation(String operation);

    void clearOperation();

    /** The collected messages as a JSON array. */
    String getMessages();

    @Override
    void close();
}
