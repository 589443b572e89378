/*
 * Runs pattern steps in order for regular discovery and stops at the first step that fails or
 * terminates. Each step gets its own Discovery Log node at level 3. That node's status becomes
 * SUCCESS_CONNECTION_CREATED when the step added connectors; otherwise it is the step status by
 * name. The metadata overload stores fMetadata before delegating to executePattern.
 */
package com.draritra.sw.pattern;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.AbstractResultDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.horizontal.PatternMetadataDTO;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.TaskTimeoutException;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Step;
import com.draritra.sw.log.DiscoLog;

import java.util.List;

public class DefaultPatternExecutor extends AbstractPatternExecutor {
    private static DiscoLog log = DiscoLog.getLogger(DefaultPatternExecutor.class);
    protected PatternMetadataDTO fMetadata;

    public OperationStatus executePattern(LanguagePattern pattern, ExecutionContext context, PatternMetadataDTO metadata) {
        fMetadata = metadata;
        return executePattern(pattern, context);
    }
    
    @Override
	protected OperationStatus executeStepsImpl(ExecutionContext context, List<Step> steps) {
		for (final Step step : steps) {
		    // Create the Discovery Log node for this step
			log.newLogNode(null, 3, step.getName(), DiscoveryLogNodeType.STEP_TYPE, "");
			log.debug("Starting step: [" + step + "]");
			final long start = System.currentTimeMillis();
			context.setCurrentStep(step.getName());

			// Counting connectors before and after the step tells whether this step created any.
			int connectionsBefore = getConnectionsOnResult(context.getDiscoveryResult());
			final OperationStatus status = executeStep(context, step);
			int connectionsAfter = getConnectionsOnResult(context.getDiscoveryResult());

			// Differentiate a step that created connections from other success states
			if(connectionsAfter > connectionsBefore){
                DiscoLog.setStatus(DiscoveryLogNodeStatus.SUCCESS_CONNECTION_CREATED, 3);
            }
			else{
                // valueOf needs a DiscoveryLogNodeStatus constant whose name matches the status
                // type; any other name throws IllegalArgumentException.
                DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 3);
			}
			
			// Check running timeout
			if (context.hasTimeout()) {
				// Throw new timeout exception 
				throw new TaskTimeoutException(ExceptionCode.TASK_RUNNING_TIMEOUT_IN_COLLECTOR);
			}

			log.debug("Finished Step [" + step + "] with status [" + status + "] execution took " + (System.currentTimeMillis() - start) + " ms");
			log.debugex("Execution time: " + (System.currentTimeMillis() - start) + " ms");
			if (status.failed() || status.terminated() || status.isGracefulTerminated()) {
				// The returned status carries the name of the step that stopped the run.
				status.setStepName(step.getName());
				return status;
			}

		}
		// Reached only when every step passed or the list is empty; per-step types such as NOP
		// collapse to SUCCESS.
		return new OperationStatus(OperationStatusType.SUCCESS);
	}
    
    /**
     * Any result other than a DiscoveryResultDTO counts 0, so its steps never get the
     * connection-created status.
     */
    private int getConnectionsOnResult(AbstractResultDTO resultDTO){
        if(resultDTO instanceof DiscoveryResultDTO){
            return ((DiscoveryResultDTO)resultDTO).getConnectors().size();
        }
        return 0;
    }
}
