/*
 * Notified when a pattern run ends (pattern test framework).
 */
package com.draritra.sw.pattern;

import com.draritra.sw.context.ExecutionContext;

public interface PatternObserver {
    void onDone(ExecutionContext context);
}
