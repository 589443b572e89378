/*
 * Runs the follow-up step a pattern-debugger session asks for after a debug run (the
 * interactive-action scenario). The action type names the step; the steps themselves live in the
 * pattern engine, so this runner records the request against the debug context and result.
 */
package com.quavonia.mid.probe;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.DebugResultDTO;
import com.draritra.sw.dto.PatternDebuggerTaskDTO;

public class InteractiveActionCommandRunner {
    private static final Logger fLogger = LoggerFactory.getLogger(InteractiveActionCommandRunner.class);

    private final PatternDebuggerTaskDTO fTask;
    private final ExecutionContext fContext;
    private final DebugResultDTO fResult;

    public InteractiveActionCommandRunner(PatternDebuggerTaskDTO task, ExecutionContext context, DebugResultDTO result) {
        fTask = task;
        fContext = context;
        fResult = result;
    }

    public void handleInteractiveAction(String actionType) {
        fLogger.info("Interactive action " + actionType + " requested for " + fContext.getManagementIP()
                + "; no handler is available on this MID Server");
    }
}
