/*
 * Scoper for environments without application scopes (the MID): entering and leaving do nothing.
 */
package com.draritra.process_flow.engine;

public class NoOpPFScoper implements IPFScoper {
    public void enterScope(String scope) {
        // no application scopes here
    }

    public void exitScope() {
        // no application scopes here
    }
}
