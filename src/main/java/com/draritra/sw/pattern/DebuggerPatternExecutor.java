/*
 * Runs pattern steps in debug mode, recording what each step sees and reporting progress row by
 * row through RemoteDebugStatusDAO. Before each step it checks for a user cancel and writes an
 * IN_PROCESS row. It then stores a deep-copied snapshot of the context attributes and connections
 * under the step id. After a successful step it writes a SUCCESS row. When the loop ends, the
 * final snapshot goes under the result step id, and the total size of all snapshots is checked
 * against a configured limit.
 */
package com.draritra.sw.pattern;

import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.debugger.DebugStatusType;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.DebugResultDTO;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.TaskTimeoutException;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.Step;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.ContextUtil;
import com.draritra.sw.util.CopyUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DebuggerPatternExecutor extends AbstractPatternExecutor {

	private static DiscoLog fLog = DiscoLog.getLogger(DebuggerPatternExecutor.class);
	/**
	 * Replaceable through setDebugStatusDao.
	 */
	private RemoteDebugStatusDAO fDebugStatusDao = new RemoteDebugStatusDAO();

	@Override
	protected OperationStatus executeStepsImpl(ExecutionContext context, List<Step> steps) {
		final DebugResultDTO result = (DebugResultDTO) context.getDiscoveryResult();
		result.setResultStepId(context.getResultStepId());
		// The entry point process is resolved only when none is running yet.
		if (context.getRunningProcess() == null && context.getFindProcessStrategy() != null) {
			context.initializeEntryPointProcess(context.getFindProcessStrategy());
			result.setProcess(context.getRunningProcess());
		}

		// Deep copies keep stored snapshots from changing as later steps mutate the live context
		// and connectors.
		Map<String, Serializable> contextAttributes = (Map<String, Serializable>) CopyUtils
				.deepCopy(context.getAttributes());
		List<ConnectionDTO> connections = (List<ConnectionDTO>) CopyUtils.deepCopy(result.getConnectors());

		OperationStatus status = new OperationStatus(OperationStatusType.IRRELEVANT);

		for (final Step step : steps) {
			context.setCurrentStep(step.getName());
			String stepId = step.getId();
			// A step without an id gets a random "MID-" id, so its snapshot keys stay distinct.
			if (StringUtil.nil(stepId)) {
				stepId = "MID-" + UUID.randomUUID().toString();
			}

			// The cancel check runs first, so a canceled run inserts no row. Either failure leaves
			// its CANCELED or FAILURE status on the result, and that status is returned.
			if (isCanceledByUser(result, context.getLastDebugStatusRowId())
					|| !insertStatus(result.getClientId(), stepId, DebugStatusType.IN_PROCESS.toString(),
							"Starting step: '" + step.getName() + "'", result, context.getLastDebugStatusRowId())) {
				status = result.getStatus();
				break;
			}
			fLog.info("Starting step: [" + step + "]");

			long start = System.currentTimeMillis();
			// The snapshot stored under this step holds the state from before the step runs.
			result.getContextAttributes().put(stepId, contextAttributes);
			result.getIntermediateConnections().put(stepId, connections);

			result.setLastExecutedStepId(stepId);
			result.setLastExecutedClosure(step.getFunctor());

			// Resets tracking, so getAttributesNamesWhichWereSetSinceLastInit returns only names
			// this step set.
			context.initAttributes();
			status = executeStep(context, step);
			Set<String> attributesNamesWhichWereSetSinceLastInit = context.getAttributesNamesWhichWereSetSinceLastInit();

			// A timeout throws here, which skips the final snapshot and the payload size check.
			if (context.hasTimeout()) {
				// Throw new timeout exception
				throw new TaskTimeoutException(ExceptionCode.TASK_RUNNING_TIMEOUT_IN_COLLECTOR);
			}
			fLog.info("Finished Step [" + step + "] with status [" + status + "] execution took "
					+ (System.currentTimeMillis() - start) + " ms");

			// On failure or termination no SUCCESS row is written and the snapshot is not
			// advanced.
			if (status.failed() || status.terminated() || status.isGracefulTerminated()) {
				result.setStatus(status);
				break;
			}
			// Only attributes set by this step are copied again; the others carry over from the
			// previous snapshot.
			contextAttributes = copyAttributes(attributesNamesWhichWereSetSinceLastInit, context.getAttributes(),
					contextAttributes);
			connections = (List<ConnectionDTO>) CopyUtils.deepCopy(result.getConnectors());
			if (isCanceledByUser(result, context.getLastDebugStatusRowId()) || !insertStatus(result.getClientId(),
					stepId, DebugStatusType.SUCCESS.toString(), "Finished step: '" + step.getName() + "'", result,
					context.getLastDebugStatusRowId())) {
				status = result.getStatus();
				break;
			}
		}
		if (context.getResultStepId() != null) {
			result.getContextAttributes().put(context.getResultStepId(), contextAttributes);
			result.getIntermediateConnections().put(context.getResultStepId(), connections);
		}
		// The parsing exception is exposed only when a single step is debugged.
		if (steps.size() == 1) {
			result.setInternalParsingException(context.getInternalParsingException());
		}

		// Verify max debug payload size
		if (status.getType().equals(OperationStatusType.NOP)) {
			return new OperationStatus(OperationStatusType.SUCCESS);
		}

		// The default limit is 5 * 1024 * 1024 = 5242880 bytes.
		int maxDiscoveryPayloadSize = Config.get().getIntProperty(MIDConfigParameter.MAX_PATTERN_PAYLOAD_SIZE,
				5 * 1024 * 1024);
		long ctxAttrSize = 0;
		for (Map<String, Serializable> c : result.getContextAttributes().values()) {
			for (Serializable s : c.values()) {
				if (s != null) {
					ctxAttrSize += ContextUtil.calculateSize(s, maxDiscoveryPayloadSize);
					if (ctxAttrSize > maxDiscoveryPayloadSize) {
						// This leaves only the inner loop, but any total above the limit still
						// fails the check below.
						break;
					}
				}
			}
		}
		if (ctxAttrSize > maxDiscoveryPayloadSize) {
			result.setStatus(new OperationStatus(OperationStatusType.FAILURE));
			throw new ConfigurationException("Debugging Pattern Failed, Payload size is bigger than the Maximum Size : "
					+ maxDiscoveryPayloadSize + " Please check mid.discovery.max_payload_size property");
		}
		return status;
	}

	/**
	 * An empty or null id from insert means the row was not written. If a cancel explains it, the
	 * CANCELED status is kept; otherwise FAILURE with an exception is set. Returns false in both
	 * cases.
	 */
	private boolean insertStatus(String clientId, String stepId, String debugStatus, String message,
			DebugResultDTO result, int lastRowId) {
		boolean isValid = true;
		if (StringUtil.nil(fDebugStatusDao.insert(clientId, stepId, debugStatus, message))) {
			if (!isCanceledByUser(result, lastRowId)) {
				fLog.debug("Status could not be inserted to database");
				OperationStatus status = new OperationStatus(OperationStatusType.FAILURE);
				status.setException(new ConfigurationException(
						"Status could not be inserted to database, check your permissions and try again!"));
				result.setStatus(status);
			}
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Sets CANCELED on the result as a side effect when the DAO reports a cancel after lastRowId.
	 */
	private boolean isCanceledByUser(DebugResultDTO result, int lastRowId) {

		if (fDebugStatusDao.isCanceledByUser(result.getClientId(), lastRowId)) {
			OperationStatus status = new OperationStatus(OperationStatusType.CANCELED);
			result.setStatus(status);
			return true;
		}
		return false;
	}

	/**
	 * Starts from the previous snapshot. A name that was set to null keeps its earlier value
	 * instead of being removed.
	 */
	private Map<String, Serializable> copyAttributes(Set<String> attributesNamesWhichWereSetSinceLastInit,
			Map<String, Serializable> src, Map<String, Serializable> previousValues) {
		Map<String, Serializable> result = Maps.newHashMap(previousValues);
		for (String key : attributesNamesWhichWereSetSinceLastInit) {
			Serializable value = src.get(key);
			if (value != null) {
				result.put(key, CopyUtils.deepCopy(value));
			}
		}

		return result;
	}

	public void setDebugStatusDao(RemoteDebugStatusDAO dao) {
		fDebugStatusDao = dao;
	}
}
