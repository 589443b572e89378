/*
 * Kinds of pattern debugger tasks.
 */
package com.draritra.sw.debugger;

public enum DebuggerTaskScenario {
    INTERACTIVE_ACTION
}
