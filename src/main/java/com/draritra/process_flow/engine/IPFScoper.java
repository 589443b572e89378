/*
 * Enters and leaves the application scope an operation runs in.
 */
package com.draritra.process_flow.engine;

public interface IPFScoper {
    void enterScope(String scope);

    void exitScope();
}
