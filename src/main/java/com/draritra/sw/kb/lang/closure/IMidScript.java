/*
 * A JavaScript the pattern runtime evaluates on the MID, with the execution context and
 * variables as globals.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;

import java.util.Map;

public interface IMidScript {
    IMidScript getScript(ExecutionContext ctx, String script, Map<String, Object> variables);

    Object evaluate();

    boolean isEvaluateError();

    String getLogMessage();

    Throwable getEvaluateException();
}
