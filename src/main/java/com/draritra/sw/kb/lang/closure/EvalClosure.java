/*
 * A step that evaluates a JavaScript on the MID with CTX (the execution context) as a global.
 * A string or boolean result of false/"FAILURE" fails the step; anything else succeeds, and an
 * OperationStatus result is returned as is. A categorized exception the script's calls throw fails
 * the step with that exception, so its code is kept.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;

import org.mozilla.javascript.WrappedException;

import java.util.HashMap;

public class EvalClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    private String script;

    public EvalClosure() {
    }

    public EvalClosure(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    @Override
    public Object function(ExecutionContext ctx) {
        IMidScript ms = ctx.getMidScript().getScript(ctx, script, new HashMap<String, Object>());
        Object result = ms.evaluate();
        Throwable t = ms.getEvaluateException();
        if (t instanceof WrappedException && ((WrappedException) t).getWrappedException() instanceof CategorizedException)
            return new OperationStatus(OperationStatusType.FAILURE, (CategorizedException) ((WrappedException) t).getWrappedException());
        if (ms.isEvaluateError())
            return new OperationStatus(OperationStatusType.FAILURE,
                    new CommandFailureException(ExceptionCode.COMMAND_FAILED, "script", ctx.getCurrentStep(), ms.getLogMessage()));
        if (result instanceof OperationStatus)
            return result;
        if (Boolean.FALSE.equals(result) || "FAILURE".equals(String.valueOf(result)))
            return new OperationStatus(OperationStatusType.FAILURE);
        return new OperationStatus(OperationStatusType.SUCCESS);
    }
}
