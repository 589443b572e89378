/*
 * Runs one pattern-debugger task on the MID Server and reports the outcome as a serialized
 * DebugResultDTO. runProbe deserializes the task from the taskDto parameter and may run a parent
 * pattern through handleParent. It then builds a debug ExecutionContext and passes it to
 * handleTask. handleTask executes a whole pattern, identification sections or individual steps,
 * and may then run an interactive action. Progress rows are written through fDebugStatusDao, and
 * every failure becomes a FAILURE status on the result. The finally block always terminates the
 * contexts and emits the serialized result.
 */
package com.quavonia.mid.probe;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.ExecutionContextFactory;
import com.draritra.sw.debugger.DebugStatusType;
import com.draritra.sw.debugger.DebuggerTaskScenario;
import com.draritra.sw.dto.DebugResultDTO;
import com.draritra.sw.dto.PatternDebuggerTaskDTO;
import com.draritra.sw.dto.SerializationMethod;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.PatternDebuggerException;
import com.draritra.sw.exception.UnknownException;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.FindProcessStrategy;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.pattern.DebuggerPatternExecutor;
import com.draritra.sw.pattern.PatternExecutor;
import com.draritra.sw.pattern.RemoteDebugStatusDAO;
import com.draritra.sw.serialize.SerializerFactory;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class PatternDebuggerProbe extends ServiceWatchProbe {
   private static DiscoLog log = DiscoLog.getLogger(PatternDebuggerProbe.class);
   private RemoteDebugStatusDAO fDebugStatusDao = new RemoteDebugStatusDAO();
   private ExecutionContextFactory fExecutionContextFactory = new ExecutionContextFactory();
   private PatternExecutor fPatternExecutor = new DebuggerPatternExecutor();
   /**
    * String form of the enum value; handleTask compares it with the scenario to decide whether to
    * run an interactive action.
    */
   private final String INTERACTIVE_ACTION = DebuggerTaskScenario.INTERACTIVE_ACTION.toString();

   public PatternDebuggerProbe(Map<String, String> parameters) {
      super(parameters);
   }

   public void runProbe() {
      // Built from the probe parameters so that a failure before any context exists still reports
      // the client id, scenario and step id.
      DebugResultDTO result = this.getRawResultDTO();
      ExecutionContext context = null;
      ExecutionContext parentContext = null;

      try {
         log.debug(String.format("[clientId=%s | scenario=%s | resultStepId=%s ]", result.getClientId(), result.getTaskScenario(), result.getResultStepId()));
         log.debug("Getting PatternDebuggerTaskDTO");
         // Records step 0 as in process before any work, so a status row exists even if reading
         // the task fails.
         this.fDebugStatusDao.insert(result.getClientId(), "0", DebugStatusType.IN_PROCESS.toString(), "Running on MID Server " + this.getMidServerName());
         String data = this.getParameter("taskDto");
         if (data == null) {
            log.error("Serialized PatternDebuggerTaskDTO not found in probe parameters");
            throw new PatternDebuggerException("No input for Pattern Debugger execution found on probe");
         }

         PatternDebuggerTaskDTO taskDto = this.getTaskDto(data);
         if (taskDto == null) {
            throw new PatternDebuggerException("Failed to initialize input for Pattern Debugger execution");
         }

         // Values from the probe parameters overwrite the matching fields of the deserialized
         // task.
         taskDto.setPrivCommandAffinity(this.getPrivCommandAffinity());
         taskDto.setExcludePatternsInteractive(this.getParameter("excludeSshInteractivePatterns"));
         taskDto.setPortAffinity(this.getParameter("portAffinity"));
         // The parent runs first so that its context can be attached to the child context below.
         parentContext = this.handleParent(taskDto);
         context = this.fExecutionContextFactory.createDebug(taskDto);
         this.setPreExecutionParams(context);
         context.setProbeParams(this.getParameters());
         // From here on the result is the context's own DTO; the raw one built above is dropped,
         // so its fields are set again.
         result = (DebugResultDTO)context.getDiscoveryResult();
         result.setLastExecutedStepId("0");
         result.setLastStatusRowId(context.getLastDebugStatusRowId());
         result.setResultStepId(context.getResultStepId());
         result.setTaskScenario(this.getParameter("scenario"));
         result.setInteractiveActionType(this.getParameter("actionType"));
         if (parentContext != null) {
            context.setParentContext(parentContext);
         }

         // Reads the parent back from the context so that its attributes and running process reach
         // the result.
         if (context.getParentContext() != null) {
            result.setParentContextAttributes(context.getParentContext().getAttributes());
            result.setParentProcess(context.getParentContext().getRunningProcess());
         }

         this.handleTask(taskDto, context, result);
      } catch (PatternDebuggerException ex) {
         log.error(ex);
         result.setStatus(new OperationStatus(OperationStatusType.FAILURE, ex));
         return;
      } catch (CategorizedException ex) {
         result.setStatus(new OperationStatus(OperationStatusType.FAILURE, ex));
         return;
      } catch (Throwable th) {
         log.error("Unknown exception occured in PatternDebuggerProbe", th);
         result.setStatus(new OperationStatus(OperationStatusType.FAILURE, new UnknownException(th, ExceptionCode.TASK_FAILED, new Object[]{"PatternDebuggerTask", th.getMessage()})));
         return;
      } finally {
         // Both contexts are terminated whether the task succeeded or failed, the child before the
         // parent.
         if (context != null) {
            context.terminate();
         }

         if (parentContext != null) {
            parentContext.terminate();
         }

         log.debug(String.format("Done: [clientId=%s | scenario=%s | resultStepId=%s | lastExecutedStepId=%s | status=%s]", result.getClientId(), result.getTaskScenario(), result.getResultStepId(), result.getLastExecutedStepId(), result.getStatus()));
         // Serialized with the method named by serializationMethod, the same lookup getTaskDto
         // uses to read the task.
         String resultJson = this.buildResult(result);
         this.createOutputResult(resultJson);
      }

   }

   private void handleTask(PatternDebuggerTaskDTO taskDto, ExecutionContext context, DebugResultDTO result) {
      try {
         // Pattern execution needs the knowledge base files, so it waits until they are synced.
         if (!context.getKnowledgeBase().filesSynced()) {
            this.fPatternExecutor.waitForFileSync(context);
         }

         this.fPatternExecutor.exculdeSSHNoneInteractivePatterns(taskDto.getPatternName(), context);
         context.getCommandManager().patternPreLaunchInitialize(context);
         // A full pattern takes precedence, and identification sections and steps are then
         // ignored. A failed pattern returns early, which skips permission reporting, scanned
         // ports and any interactive action.
         if (taskDto.getPattern() != null) {
            OperationStatus status = this.fPatternExecutor.executePattern(taskDto.getPattern(), context);
            result.setStatus(status);
            if (!status.isSuccessful()) {
               return;
            }
         } else {
            // Resolved by name in the context's knowledge base; null when the task names no CI
            // type.
            CIType cit = taskDto.getCiType() == null ? null : context.getKnowledgeBase().findCIType(taskDto.getCiType().getName());
            OperationStatus status;
            if (taskDto.getIdentificationSections() != null) {
               status = this.fPatternExecutor.executeIdentifications(context, taskDto.getIdentificationSections(), cit, false, "");
               result.setStatus(status);
               result.setProcess(context.getRunningProcess());
               if (!status.isSuccessful()) {
                  return;
               }
            } else if (taskDto.getFindProcessStrategy() != null && !FindProcessStrategy.NONE.equals(taskDto.getFindProcessStrategy()) && context.getRunningProcess() == null) {
               this.fDebugStatusDao.insert(result.getClientId(), "0", DebugStatusType.IN_PROCESS.toString(), "Running process detection on MID Server " + this.getMidServerName());
               context.initializeEntryPointProcess(taskDto.getFindProcessStrategy());
               result.setProcess(context.getRunningProcess());
            }

            if (CollectionUtils.isNotEmpty(taskDto.getSteps())) {
               this.fPatternExecutor.executeSteps(context, taskDto.getSteps());
            }

            // A CI is built only for step-based runs whose status is SUCCESS and which name a CI
            // type.
            if (taskDto.getIdentificationSections() == null && result.getStatus().getType().equals(OperationStatusType.SUCCESS) && taskDto.getCiType() != null) {
               result.setCi(LanguagePattern.createCI(context, cit, context.getKnowledgeBase()));
            }
         }

         // Permission problems found during the run are attached to any status. A failure is
         // logged with the first available reason: cancellation, root reason, permission problems
         // or a generic message.
         if (result.getStatus() != null) {
            result.getStatus().setPermissionProblemsEx(context.getPermissionProblems());
            if (!result.getStatus().isSuccessful()) {
               String logMessage;
               if (result.getStatus().getType().equals(OperationStatusType.CANCELED)) {
                  logMessage = "*** Canceled by user ***";
               } else {
                  logMessage = "==== Debugger step execution failed: ";
                  if (result.getStatus().getRootReason() != null) {
                     logMessage = logMessage + result.getStatus().getRootReason();
                  } else if (result.getStatus().getPermissionProblems() != null) {
                     logMessage = logMessage + result.getStatus().getPermissionProblems();
                  } else {
                     logMessage = logMessage + "Unexpected failure";
                  }
               }

               log.debug(logMessage);
            }
         }

         result.setScannedPorts(context.getScannedPorts());
         String taskScenario = result.getTaskScenario();
         String actionType = result.getInteractiveActionType();
         // Only the interactive-action scenario runs a follow-up command, and actionType selects
         // which one.
         if (this.INTERACTIVE_ACTION.equals(taskScenario)) {
            log.debug(String.format("Running Interactive Action of type %s", result.getInteractiveActionType()));
            InteractiveActionCommandRunner command = new InteractiveActionCommandRunner(taskDto, context, result);
            command.handleInteractiveAction(actionType);
         }
      } catch (CategorizedException e) {
         // The log names the primary hostname when the system is known, else the management IP.
         // The exception is rethrown unchanged for runProbe to record.
         String host = context.getSystem() != null ? context.getSystem().getPrimaryHostname() : context.getManagementIP();
         log.error("Failed to run command on host " + host, e);
         throw e;
      } catch (Throwable t) {
         String host = context.getSystem() != null ? context.getSystem().getPrimaryHostname() : context.getManagementIP();
         log.error("Unknown exception while executing command on host " + host, t);
         // Other failures are wrapped in an UnknownException with code TASK_FAILED before they
         // reach runProbe.
         throw new UnknownException(t, ExceptionCode.TASK_FAILED, new Object[]{"PatternDebuggerTask", t.getMessage()});
      }
   }

   private PatternDebuggerTaskDTO getTaskDto(String serializedTaskDto) {
      try {
         // Deserialization failures are logged and returned as null, which runProbe reports as a
         // PatternDebuggerException.
         SerializationMethod serializationMethod = SerializationMethod.valueOfOrDefault(this.getParameter("serializationMethod"));
         return SerializerFactory.deserialize(serializationMethod, serializedTaskDto, PatternDebuggerTaskDTO.class);
      } catch (Exception ex) {
         log.error("Failed to deserialize PatternDebuggerTaskDTO", ex);
         return null;
      }
   }

   private DebugResultDTO getRawResultDTO() {
      DebugResultDTO result = new DebugResultDTO();
      result.setClientId(this.getParameter("client_id"));
      result.setLastStatusRowId(this.getIntParameter("last_status_row_id"));
      result.setResultStepId(this.getParameter("result_step_id"));
      result.setTaskScenario(this.getParameter("scenario"));
      return result;
   }

   private String buildResult(DebugResultDTO result) {
      return SerializerFactory.serialize(SerializationMethod.valueOfOrDefault(this.getParameter("serializationMethod")), result);
   }

   private ExecutionContext handleParent(PatternDebuggerTaskDTO taskDto) {
      ExecutionContext context = null;
      try {
         // A parent pattern runs only when the task names a parent CI type but carries no parent
         // context attributes. Otherwise null means there is no parent context.
         if (taskDto.getParentCiType() != null && taskDto.getParentContextAttributes() == null) {
            this.fDebugStatusDao.insert(taskDto.getClientId(), "0", DebugStatusType.IN_PROCESS.toString(), "Executing parent pattern on MID Server " + this.getMidServerName());
            context = this.fExecutionContextFactory.createDebugParent(taskDto);
            this.setPreExecutionParams(context);
            // The parent pattern runs as a service_mapping discovery.
            context.getWork().setDiscoveryType("service_mapping");
            this.fPatternExecutor.execute(context);
            return context;
         } else {
            return null;
         }
      } catch (Exception e) {
         if (context != null) {
            context.terminate();
         }

         String epName = taskDto.getEntryPoint() != null ? taskDto.getEntryPoint().getEPDisplayName() : "";
         // Any failure becomes a DEBUG_PARENT_EXECUTION_FAILED error naming the entry point, or an
         // empty name when the task has none.
         throw new PatternDebuggerException(e, ExceptionCode.DEBUG_PARENT_EXECUTION_FAILED, new Object[]{epName});
      }
   }

   /**
    * Replaces a collaborator created at field initialization; these setters only take effect if
    * called before runProbe.
    */
   public void setPatternExecutor(PatternExecutor executor) {
      this.fPatternExecutor = executor;
   }

   public void setExecutionContextFactory(ExecutionContextFactory executionContextFactory) {
      this.fExecutionContextFactory = executionContextFactory;
   }

   public void setRemoteDebugStatusDAO(RemoteDebugStatusDAO debugStatusDao) {
      this.fDebugStatusDao = debugStatusDao;
   }
}
