/*
 * Runs pattern-based discovery for one execution context: it asks the knowledge base for the
 * patterns that match the context's OS, entry point, target CI type and discovery type, then runs
 * them in order until one succeeds. Each pattern runs its identification sections until one
 * succeeds, then its extensions, then builds the CI and runs its connection sections. The steps of
 * every section are flattened, with library references expanded unless disabled, and handed to the
 * subclass's executeStepsImpl. Outcomes travel as OperationStatus trees stored on the context's
 * discovery result, and DiscoLog nodes at levels 1 to 3 track progress. When everything fails,
 * port checks, ping and a candidate root cause kept on the context pick a more specific exception.
 */
package com.draritra.sw.pattern;

import com.glide.util.CollectionUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.LocalPingHelper;
import com.draritra.sw.context.DiscoveryProvider;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.ExecutionContextFactory;
import com.draritra.sw.dto.CiDTO;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.GroovyPatternException;
import com.draritra.sw.exception.TaskTimeoutException;
import com.draritra.sw.exception.UnknownException;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.EntryPointType;
import com.draritra.sw.kb.MidPatternLibrary;
import com.draritra.sw.kb.PatternFilter;
import com.draritra.sw.kb.lang.closure.LibraryReferenceClosure;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.ConnectionSection;
import com.draritra.sw.kb.pattern.FindProcessStrategy;
import com.draritra.sw.kb.pattern.Identification;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Pattern;
import com.draritra.sw.kb.pattern.Step;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.SaPatternModel;
import com.draritra.sw.patterntestingfw.PatternFileCacheProvider;
import com.draritra.sw.providers.MIDServerDiscoveryProvider;
import com.draritra.sw.providers.SSHProvider;
import com.draritra.sw.util.JSONUtil;
import com.draritra.sw.util.PrePostUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Subclasses supply only executeStepsImpl; every other path, including library expansion and the
 * cache flag handling around each step, lives here. Instance state is the set of disabled library
 * ids, which grows as sections run.
 */
public abstract class AbstractPatternExecutor implements PatternExecutor {

    private PatternPrioritySorter patternSorter = new StaticFilePatternPrioritySorter();
    /**
     * Built with a reference to this executor; execute(context, pattern) calls it only after an
     * identification section has succeeded and before the CI is created.
     */
    private PatternExtensionsExecutor extensionsExecutor = new PatternExtensionsExecutor(this);
    private static DiscoLog log = DiscoLog.getLogger(AbstractPatternExecutor.class);

    /**
     * Static, so it is shared by every executor in the JVM; handleTests notifies all registered
     * observers and then empties the set, so an observer hears about at most one successful
     * identification per registration.
     */
    protected static Set<PatternObserver> fPatternTestingObservers = new HashSet<>();
    /**
     * Library ids whose LibraryReferenceClosure steps are dropped while flattening.
     * loadPatternDisabledLibraries adds to it before each executeSteps call, and nothing in this
     * class removes entries, so an id stays disabled for the life of this executor.
     */
    protected Set<String> fPatternDisabledLibriares = new HashSet<>();

    public static void registerObserver(PatternObserver observer) {
        fPatternTestingObservers.add(observer);
    }

    public static void clearObservers() {
        fPatternTestingObservers.clear();
    }

    /**
     * Entry point for a whole discovery run: fetch the matching patterns, fail fast when there are
     * none, otherwise try them in the order the knowledge base returned them.
     */
    @Override
    public void execute(ExecutionContext ctx) {
        Collection<Pattern> patterns = getPatterns(ctx, patternSorter);

        if (patterns.size() == 0) {
            // The exception should name the entry point type readably: if the knowledge base
            // resolves the type id to an entity its name is used, otherwise the raw type string
            // from the entry point is reported.
            String typeIdOrName = ctx.getEntryPoint().getType();
            EntryPointType typeEntity = ctx.getKnowledgeBase().findEntryPointType(typeIdOrName);
            if (typeEntity != null) typeIdOrName = typeEntity.getName();
            
            throw new ConfigurationException(ExceptionCode.NO_PATTERNS_FOUND, new Object[]{typeIdOrName});
        }


        executePatterns(ctx, patterns);
    }

    /**
     * First success wins: the loop returns as soon as one pattern succeeds, and the final status
     * is written to the discovery result only on that return or after every pattern has failed.
     */
    public void executePatterns(ExecutionContext ctx, Collection<Pattern> patterns) {
        // Starts as FAILURE and collects each failed pattern's status keyed by pattern id; if a
        // later pattern succeeds this aggregate is attached to the winner, so earlier failures
        // stay visible.
        OperationStatus aggr = new OperationStatus(OperationStatusType.FAILURE);
        String executableName = null;
        for (Pattern pattern : patterns) {
            OperationStatus status = executePattern((LanguagePattern) pattern, ctx);
            // Maps the status type to a level 1 log node status by name, so DiscoveryLogNodeStatus
            // must have a constant with the same name as each OperationStatusType that can occur
            // here, or valueOf throws.
            DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 1);
            status.setPatternId(pattern.getId());
            if (status.isSuccessful()) {
                status.addStatus("AggregatedPatternStatuses", aggr);
                // setStatus replaces the previous status, so additional errors gathered so far are
                // copied from it first to keep them.
                status.setAdditionalErrors(ctx.getDiscoveryResult().getStatus().getAdditionalErrors());
                ctx.getDiscoveryResult().setStatus(status);
                return;
            }
            aggr.addStatus(pattern.getId(), status);
            // Overwritten after each failed pattern that has a running process, so the exception
            // reports the executable seen by the last such pattern.
            if (ctx.getRunningProcess() != null) {
                executableName = ctx.getRunningProcess().getExecutable();
            }
            // Discards attribute values set since the last initAttributes call before the next
            // pattern runs.
            ctx.clearAttributesValuesSinceLastInit();
        }
        // Reached only when no pattern succeeded, including IRRELEVANT results.
        // ALL_PATTERNS_FAILED is the fallback; analyzeFailedToIdentifyCi may swap it for a port,
        // ping or root-cause exception, which is logged and stored on the aggregate.
        ConfigurationException configEx = new ConfigurationException(ExceptionCode.ALL_PATTERNS_FAILED, new Object[0]);
        configEx.setExecutableName(executableName);
        aggr.setException(analyzeFailedToIdentifyCi(ctx, aggr, configEx));
        logAnalysisResult(aggr.getException());
        aggr.setAdditionalErrors(ctx.getDiscoveryResult().getStatus().getAdditionalErrors());
        ctx.getDiscoveryResult().setStatus(aggr);
    }
    
    /**
     * Returns the entry point type's display name, or an empty string when the context has no
     * entry point or the knowledge base does not know its type.
     */
    private String getEPname(ExecutionContext ctx){
        String epName  = "";
        if (ctx.getEntryPoint() !=null){
            EntryPointType ep = ctx.getKnowledgeBase().findEntryPointType(ctx.getEntryPoint().getType());
            if (ep !=null){
                epName = ep.getName();
            }
        }
        return epName;      
    }

    /**
     * Waits for pattern files to sync when the knowledge base reports them unsynced, then queries
     * it with a filter built from the context; the result is copied into a new ArrayList.
     */
    private List<Pattern> getPatterns(ExecutionContext ctx, PatternPrioritySorter sorter) {
        if (!ctx.getKnowledgeBase().filesSynced()) {
            waitForFileSync(ctx);
        }

        PatternFilter filter = createFilter(ctx);
        return new ArrayList<>(ctx.getKnowledgeBase().getPatterns(filter));
    }

    @Override
    public void waitForFileSync(ExecutionContext ctx) {
        Object syncObj = MidPatternLibrary.get().syncFiles();
        if (syncObj == null) return;

        waitForFileSyncObj(syncObj);
        ExecutionContextFactory ecf = new ExecutionContextFactory();
        ecf.updateKb(ctx);
        ecf.updateUploadedFilesHelper(ctx);
        if (ctx.getKnowledgeBase().filesSynced()) return;
        
        throw new ConfigurationException(ExceptionCode.FAILED_TO_INIT_PATTERN_LIB, new Object[0]);
    }

    /**
     * Wait up to five minutes for the given sync object to be notified.
     * 
     * @param syncObj - the object to wait on
     */
    protected void waitForFileSyncObj(Object syncObj) {
        // wait requires holding the object's monitor, so the synchronized block is needed or wait
        // throws IllegalMonitorStateException.
        synchronized (syncObj) {
            try {
                // 1000 * 60 * 5 = 300000 ms. An interrupt or early wakeup ends the wait and falls
                // through to the caller's filesSynced recheck.
                syncObj.wait(1000 * 60 * 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Copies the OS type, family, class and name, the entry point type and the target CI type from
     * the context into the filter; only the "service_mapping" discovery type selects Application
     * patterns, every other type, null included, selects Infrastructure.
     */
    private PatternFilter createFilter(ExecutionContext executionContext) {
        PatternFilter filter = new PatternFilter();
        filter.setOsType(executionContext.getOsType());
        filter.setOsFamily(executionContext.getOsFamily());
        filter.setOsClass(executionContext.getOsClassName());
        filter.setOs(executionContext.getOs());
        filter.setEntryPointType(executionContext.getEntryPoint().getType());
        filter.setProducedCIT(executionContext.getTargetCiType());
        if ("service_mapping".equals(executionContext.getWork().getDiscoveryType())) {
            filter.setPatternType(SaPatternModel.CpatternTypeEnum.Application);
        } else {
            filter.setPatternType(SaPatternModel.CpatternTypeEnum.Infrastructure);
        }

        return filter;
    }

	/**
	 * Sets the SSH provider's sncssh mode for this pattern: on only when the mid.sa.ssh.use_sncssh
	 * property is true and the pattern name is not in the work's exclusion list. For example,
	 * property true and name listed gives false. The list must be non-null.
	 */
	@Override
	public void exculdeSSHNoneInteractivePatterns(String patternName,
			ExecutionContext executionContext) {

		boolean isUseSncSSH = Config.get().getBooleanProperty("mid.sa.ssh.use_sncssh");
		List<String> patterns = executionContext.getWork().getExcludeSSHPatternInteractive();
		boolean isPatternsContainsPattern = patterns.contains(patternName);
		DiscoveryProvider discoveryProvider = executionContext.getDiscoveryProvider(ProviderType.SSH);

		// The provider is changed only when an SSH provider exists and the "Networks" temp
		// attribute is nil; in the other cases its current mode is left as is. The cast requires
		// the SSH provider to be an SSHProvider.
		if (discoveryProvider != null && StringUtil.nil((String) executionContext.getWork().getTempAttributes()
				.get("Networks"))) {
			((SSHProvider) discoveryProvider).setUseSncssh(!isPatternsContainsPattern && isUseSncSSH);
		}
	}

    /**
     * Execute the given pattern
     * 
     * @param pattern - the pattern to execute
     * @param executionContext - the execution context
     * @return the OperationStatus of the execution.
     */
    @Override
    public OperationStatus executePattern(LanguagePattern pattern, ExecutionContext executionContext) {
        log.debug("discovery type is: {}", new Object[]{executionContext.getWork().getDiscoveryType()});

        try {
            log.newLogNode(null, 1, pattern.getName(), DiscoveryLogNodeType.PATTERN_TYPE, pattern.getSysId());

            // Must come before the classification check and the attribute writes below, since they
            // read and write the freshly initialised attribute map.
            executionContext.initAttributes();

            // exclude SSH none interactive patterns
            String patternName = pattern.getName();
            exculdeSSHNoneInteractivePatterns(patternName, executionContext);

            
            // Example: a pattern enforcing classification with sys id P, classifiedPatterns = {Q},
            // returns IRRELEVANT without running; an empty or absent set lets it run.
            // executePatterns treats IRRELEVANT as not successful and moves on.
            Set classifiedPatterns =  (Set)executionContext.getAttribute("classifiedPatterns");
            // Skip the pattern if it doesn't classify but classification exists on the process. 
            if(pattern.isEnforceProcessClassification() && classifiedPatterns!=null && classifiedPatterns.size() > 0
                    && !classifiedPatterns.contains(pattern.getSysId())){
                log.debugex("Pattern:  "+ pattern.getName() +" is not included in classified pattern/s for process ");
                return  new OperationStatus(OperationStatusType.IRRELEVANT);    
            }
                 

            log.debug("Start Executing pattern: id=" + pattern.getId() + ",name=" + pattern.getName());

            long start = System.currentTimeMillis();
            // Set the produced CI type id
            executionContext.setAttribute("pattern_cit_id", pattern.getProducedCITypeIdentifier());
            executionContext.getWork().getTempAttributes().put("patternName", pattern.getName());
            addMainCiTable(executionContext, pattern.getProducedCITypeIdentifier());


            OperationStatus status = execute(executionContext, pattern);
            log.debug("Finished Execution of pattern (took " + (System.currentTimeMillis() - start) + " ms) [" + pattern.getName() + " : "
                    + pattern.getId() + "]  ");

            return status;

        } catch (TaskTimeoutException e) {
            throw e;
        } catch (CategorizedException e) {
            return new OperationStatus(OperationStatusType.FAILURE, e);
        } catch (Exception e) {
            // Unexpected exceptions are wrapped as PATTERN_FAILED with the pattern name and the
            // cause, and logged at error level because they were not categorized.
            UnknownException exception = new UnknownException(ExceptionCode.PATTERN_FAILED, new Object[]{"Pattern " + pattern.getName() + " failed", e});
            log.error(exception.getMessage(), e);
            return new OperationStatus(OperationStatusType.FAILURE, exception);
        }
    }

    /**
     * Seeds an attribute named after the CI type with a one-row table holding an empty map, so
     * steps can write main CI fields into row 0. Skipped for horizontal discovery and for a nil
     * type.
     */
    private void addMainCiTable(ExecutionContext executionContext, String cit) {

        if ("horizontal".equals(executionContext.getWork().getDiscoveryType()))
            return;

        if (StringUtil.nil(cit))
            return;

        ArrayList<Map<String, Serializable>> table = new ArrayList<Map<String, Serializable>>();
        table.add(new HashMap<String, Serializable>());

        executionContext.setAttribute(cit, table);
    }

    /**
     * Execute the given identification to discover the application represented by the pattern
     * 
     * @param context - the execution context
     * @param identification - The identification to be executed
     * @param ciType - the produced CI type
     * @param skipListeningPort - whether listening port based identifications are skipped
     * @return the OperationStatus of execution of the identification
     */
    protected OperationStatus executeIdentification(ExecutionContext context, Identification identification, CIType ciType, boolean skipListeningPort) {
        log.newLogNode(null, 2, identification.getName(), DiscoveryLogNodeType.IDENTIFICATION_SECTION_TYPE, "");
        if (skipListeningPort && identification.getFindProcessStrategy().equals(FindProcessStrategy.LISTENING_PORT)) {
            // No "pre_cmdb_running_process" attribute means the process was not found in the CMDB;
            // the process is then looked up on the device, and if found,
            // RUNNING_PROCESS_NOT_FOUND_IN_CMDB is recorded as candidate root cause for later
            // failure analysis.
            if (context.getAttributes().get("pre_cmdb_running_process") == null) {
                context.initializeEntryPointProcess(identification.getFindProcessStrategy());
                if (context.getRunningProcess() != null) {
                    log.info("The current process was not found in the [{0}] process table. Run horizontal discovery on this host to synchronization the processes.", new Object[]{context.getManagementIP()});
                    context.setCandidateRootCause(new CommandFailureException(ExceptionCode.RUNNING_PROCESS_NOT_FOUND_IN_CMDB, new Object[0]),false);
                }
                else 
                    log.debugex("Entry point's process was not found in CMDB and wasn't retrieved from device, skipping process based id section.");
            }
            else {
                log.debugex("Pattern has classification entry but it was not returned for entry point's process, skipping process based id section.");
            }
            return new OperationStatus(OperationStatusType.IRRELEVANT);
        }

        log.debug("Executing identification: " + identification + " [" + identification.getName() + "]");

        long start = System.currentTimeMillis();
        OperationStatus status;
        try {
        	// The process matching the section's find-process strategy must be resolved before the
        	// steps run, since steps read the running process from the context.
        	context.initializeEntryPointProcess(identification.getFindProcessStrategy());
        	
            status = executeSteps(context, identification.getSteps());
            logExecution(status, start, identification.getName(), "identification");
            if (status.isSuccessful()){
            	// May throw ConfigurationException, a CategorizedException, which the handler
            	// below turns into FAILURE, so a success can be reversed here and handleTests is
            	// then skipped.
            	failSectionAfterCredentialLessSection(context, identification.getName(), ciType);
                handleTests(context, ciType);
            }
        } catch (TaskTimeoutException e) {
            throw e;
        } catch (CategorizedException e) {
            status = new OperationStatus(OperationStatusType.FAILURE, e);
            log.debug("Step failed: " + e.getMessage());
        } catch (Exception e) {
        	// The full stack trace is put into the UnknownException message itself, so the status
        	// keeps the trace after the exception leaves this method.
        	String stackTrace = ExceptionUtils.getFullStackTrace(e);
            log.error(e.getMessage() + "\n" + stackTrace);
            status = new OperationStatus(OperationStatusType.FAILURE, new UnknownException(e.getMessage() + "\n" + stackTrace));
        }
        
        // Statuses that do not name a step get the context's current step, so a failure points at
        // the step that was running when it stopped.
        if (StringUtil.nil(status.getStepName())) {
        	status.setStepName(context.getCurrentStep());
        }
        
        return status;
    }

    /**
     * In scenarios of running credential less discovery after credential based discovery,
     * the identification section fails if the current run is credentialless while the CI
     * in the CMDB was previously discovered with credentials.
     */
    private void failSectionAfterCredentialLessSection(ExecutionContext context, String idenName, CIType ciType) {
        String ciTypeId = ciType == null ? null : ciType.getId();
        if (StringUtil.nil(ciTypeId)) return;
        String discoverySource = getDiscoverySourceFromContext(context, ciTypeId);
        if (StringUtil.nil(discoverySource)) return;
        if (!"CredentiallessDiscovery".equals(discoverySource)) return; // the current pattern is not credentialless
        
        // the current pattern is credentialless. Check if the previous run discovered the CI using credentials
        Object prevCiObj = context.getAttribute("pre_prev_discovered_ci");
        // The "pre_prev_discovered_ci" attribute must be a List holding exactly one Map row; zero
        // rows or two or more rows are logged and ignored.
        if (prevCiObj == null) return; // no previously discovered CI
        
        // the packet exists.
        if (!(prevCiObj instanceof List)) {
            log.debug("pre_prev_discovered_ci is not a List as expected");
            return;
        }
        @SuppressWarnings("unchecked")
        List<Object> prevCiObjList = (List<Object>)prevCiObj;
        if (prevCiObjList.size() != 1) {
            log.debug("pre_prev_discovered_ci contains " + prevCiObjList.size() + " rows. one row is expected");
            return;
        }
        Object prevCi = prevCiObjList.get(0);
        if (!(prevCi instanceof Map)) {
            log.debug("Row in pre_prev_discovered_ci is not a map as expected");
            return;
        }
        
        @SuppressWarnings("unchecked")
        Map<String, Object> prevCiMap = (Map<String, Object>)prevCi;
        String previousDiscoverySource = (String)prevCiMap.get("discovery_source");
        if (StringUtil.nil(previousDiscoverySource)) {
            log.debug("Row in pre_prev_discovered_ci does not contain discovery_source field");
            return;
        }
        // Example: current source "CredentiallessDiscovery", previous source any other non-empty
        // value, gives IDEN_SECTION_ABORTED naming this identification section.
        if (!"CredentiallessDiscovery".equals(previousDiscoverySource)) {
            //the CI has been previously discovered with credentials and we could no discover using credentials
            log.debugex("Identification section failed because the CI from the CMDB was discovered with credentials, while the current run could not use credentials");

        	throw new ConfigurationException(ExceptionCode.IDEN_SECTION_ABORTED, new Object[]{idenName});
        }
    }
    
    /**
     * Reads discovery_source from the main CI attributes for the given type; returns null when
     * those attributes are absent or the value is not a String.
     */
    private String getDiscoverySourceFromContext(ExecutionContext context, String ciType) {
        Map<String, Serializable> discoveredAttributes = LanguagePattern.getMainCiAttributes(ciType, context);
        if (discoveredAttributes == null) return null;
        Object attrVal = discoveredAttributes.get("discovery_source");
        if (attrVal == null || !(attrVal instanceof String)) return null;
        return (String)attrVal;
    }

    /**
     * Active only when mid.sa.provider.use_test_framework is true: the CI type is stored as JSON
     * under the "type" temp attribute before observers run, so they can read it in onDone.
     */
    private void handleTests(ExecutionContext context, CIType ciType) {
        if(Config.get().getBooleanProperty("mid.sa.provider.use_test_framework")){
            String ciTypeJSON = JSONUtil.toJSON(ciType);
            context.getWork().getTempAttributes().put("type",
                    ciTypeJSON);
            for (PatternObserver observer : fPatternTestingObservers) {
                observer.onDone(context);
            }
            clearObservers();
        }
    }

    /**
     * Execute the given pattern to discover the represented application
     *
     * @param context - the execution context
     * @param pattern - the pattern
     * @return the OperationStatus of execution of the pattern
     *
     */
    protected OperationStatus execute(ExecutionContext context, LanguagePattern pattern) {
        CIType ciType = context.getKnowledgeBase().findCIType(pattern.getProducedCITypeIdentifier());
        OperationStatus identificationsStatus = executeIdentifications(context, pattern.getIdentifications(), ciType , pattern.isEnforceProcessClassification(),pattern.getSysId());

        // Builds the pattern status from the identification result; the exception is set
        // explicitly on the new status.
        OperationStatus status = new OperationStatus(identificationsStatus);
        status.setException(identificationsStatus.getException());
        status.addIdentificationsStatus(identificationsStatus);
        if (identificationsStatus.isSuccessful()) {
            OperationStatus extensionsStatus = extensionsExecutor.executeExtensions(context, pattern);
            // Extension status is attached only when at least one extension produced a child
            // status, so patterns without extensions leave no empty node.
            if (extensionsStatus.getChildren().size() > 0) {
                status.addExtensionsStatus(extensionsStatus);
            }
            // The CI is created before connections run, so the entry point connector already
            // targets the new CI when connection steps execute.
            createCI(context, ciType, status);
            status.addConnectionsStatus(executeConnections(pattern.getConnections(), context, pattern));
        }
        return status;
    }

    /**
     * Create the CI object describing the represented CI
     *
     * @param context - the execution context
     * @param ciType - the CI type that is to be created
     * @param status - the operation status bound to the identification section
     */
    protected void createCI(ExecutionContext context, CIType ciType, OperationStatus status) {
        log.newLogNode(null, 2, "Creating CI", DiscoveryLogNodeType.NONE, "");

        CiDTO ci = LanguagePattern.createCI(context, ciType, context.getKnowledgeBase());
		// Clearing permission problems is on by default when the property is absent, so permission
		// errors seen during identification do not outlive a created CI.
		if (Config.get().getBooleanProperty("mid.sa.clear_permission_error_after_ci_created", true)) {
			context.clearPermissionProblems();
		}
		context.getDiscoveryResult().setCi(ci);

		ConnectionDTO sourceConnector = context.getEntryPoint();
        sourceConnector.setTargetCI(ci);
        context.getDiscoveryResult().setSourceConnector(sourceConnector);
        sourceConnector.setTargetCiType(ci.getTypeID());
		status.getIdentificationsStatus().setIdentificationSectionId(sourceConnector.getType());
    }

    /**
     * Execute the given list of connections and return the overall success or failure of the execution
     * 
     * @param connections - the connection sections to execute
     * @param context - the execution context
     * @param pattern - the pattern containing the connection sections
     * @return the aggregated OperationStatus of the connection sections
     */
    protected OperationStatus executeConnections(List<ConnectionSection> connections, ExecutionContext context, LanguagePattern pattern) {
        OperationStatus aggr = new OperationStatus(OperationStatusType.MIXED);

        for (ConnectionSection connectionSection : connections) {
            log.newLogNode(null, 2, connectionSection.getName(), DiscoveryLogNodeType.CONNECTION_SECTION_TYPE, "");
            log.debug("Executing connectionSection: " + connectionSection);
            long start = System.currentTimeMillis();
            DiscoveryResultDTO result = context.getDiscoveryResult();
            // Success is judged by growth of the result's connector list, so the count is taken
            // before the steps run.
            int connectionsBefore = (result.getConnectors() == null) ? 0 : result.getConnectors().size();
            try {
                OperationStatus status = executeSteps(context, connectionSection.getSteps());
                
                // Example: a section whose steps return SUCCESS but add no connector gets a
                // FAILURE log node, although its success status is still added to the aggregate;
                // any added connector marks the section succeeded.
                if (result.getConnectors() != null && result.getConnectors().size() != connectionsBefore) {
                    result.getSucceededConnectionSections().add(connectionSection.getName());
                    DiscoLog.setStatus(DiscoveryLogNodeStatus.SUCCESS, 2);

                } else if(status.isSuccessful()) {
                    DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 2);
                } else {
                    DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 2);
                }

                logExecution(status, start, connectionSection.getName(), "connectionSection");
                if (status.isSuccessful()) {
                    // Only successful statuses carry the connection section id.
                    status.setConnectionSectionId(connectionSection.getName());
                }
                aggr.addStatus(connectionSection.getName(), status);

                log.debug("Execution of connectionSection (took " + (System.currentTimeMillis() - start) + " ms) [" + connectionSection + "] ");

            } catch (TaskTimeoutException e) {
                throw e;
            } catch (CategorizedException e) {
                log.debugex("Pattern execution failed on connection (categorized). Pattern=" + pattern.getName() + ", con=" + connectionSection.getName() + ". " + e.getMessage());
                // A categorized failure after connectors were already added still counts as
                // success: the name is recorded as succeeded and a fresh SUCCESS status replaces
                // the failure.
                if (result != null) {
                    if (result.getConnectors() != null && result.getConnectors().size() != connectionsBefore) {
                        log.debug("In Pattern=" + pattern.getName() + ", section " + connectionSection.getName()
                                + " marked as successful because connections were created.");
                        result.getSucceededConnectionSections().add(connectionSection.getName());
                        OperationStatus stat = new OperationStatus(OperationStatusType.SUCCESS);
                        DiscoLog.setStatus(DiscoveryLogNodeStatus.SUCCESS, 2);
                        stat.setPatternId(pattern.getId());
                        aggr.addStatus(connectionSection.getName(), stat);
                        continue;
                    }

                }
                OperationStatus stat = new OperationStatus(OperationStatusType.FAILURE, e);
                stat.setPatternId(pattern.getId());
                aggr.addStatus(connectionSection.getName(), stat);
                // Both the section node (level 2) and the node below it (level 3) take the failure
                // status.
                DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(stat.getType().toString()), 2);
                DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(stat.getType().toString()), 3);

            } catch (Exception e) {
                log.error("Pattern execution failed on connection. Pattern=" + pattern.getName() + ", con=" + connectionSection.getName(), e);
                OperationStatus stat = new OperationStatus(OperationStatusType.FAILURE, new UnknownException(e.getMessage()));
                stat.setPatternId(pattern.getId());
                aggr.addStatus(connectionSection.getName(), stat);
                DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 2);
                DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 3);
                
            }

        }
        return aggr;
    }

    /**
     * Execute the list of identifications and return the overall success of the list.
     *
     * @param context - the execution context
     * @param identifications - the identifications sections
     * @param producedCIType - the CI Type to be created by the pattern
     * @param isEnforceProcessClassification - whether the pattern enforces process classification
     * @param patternSysId - the pattern id used for the classification check
     * @return - the OperationStatus
     */
    @Override
    public OperationStatus executeIdentifications(ExecutionContext context, List<Identification> identifications, CIType producedCIType, boolean isEnforceProcessClassification, String patternSysId) {
        Set patternsWithClassifiers = (Set)context.getAttribute("patternsWithClassifiers");
        Set classifiedPatterns =  (Set)context.getAttribute("classifiedPatterns");

        boolean skipListeningPort  = PrePostUtil.skipListeningPort(isEnforceProcessClassification, patternsWithClassifiers, patternSysId, classifiedPatterns)   ;
        
        OperationStatus aggr = new OperationStatus(OperationStatusType.IRRELEVANT);
        String entryPointType = context.getEntryPoint().getType();
        
        for (Identification identification : identifications) {
            String currentDiscoveryType = context.getWork().getDiscoveryType();
            // Horizontal discovery runs every section; other discovery types run only sections
            // that match the entry point type.
            if ("horizontal".equals(currentDiscoveryType) || identification.match(entryPointType)) {
                OperationStatus status = executeIdentification(context, identification, producedCIType , skipListeningPort);
                DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 2);
                if (status.isSuccessful()) {
                    return status;
                }
                aggr.addStatus(identification.getName(), status);
            }
        }
        return aggr;
    }

    /**
     * Logs the duration and outcome of a section at debug level; a status that matches none of the
     * four checks is not logged.
     */
    protected void logExecution(OperationStatus status, long start, Object executedObject, String description) {
        String buf = description + " (took " + (System.currentTimeMillis() - start) + " ms) [" + executedObject + "] ";
        if (status.isSuccessful()) {
            log.debug("Successful " + buf);
        } else if (status.failed()) {
            if (status.getException() == null) {
                log.debug("Failed " + buf);
            } else {
                log.debug("Failed " + buf + ". " + status.getException());
            }
        } else if (status.terminated()) {
            log.debugex("Terminated " + buf);
        } else if (status.isGracefulTerminated()) {
            log.debugex("Graceful Terminated " + buf);
        }
    }

    /**
     * The method execute given pattern. Method executes represented application discovery
     * and connections sections that can be used to discover connections from/to represented
     * application to another applications.<br>
     *
     * @param pattern - the Pattern object to be executed
     * @param identificationEntryPointType - type name/id of entry point to run given disco pattern on,
     *            the name is used to find identification section that must be executed and related
     *            connections
     * @param connectionNames - names of connections sections that must be executed
     * @param executionContext - the execution context
     * @return the OperationStatus of the execution
     */
    @Override
    public OperationStatus executePattern(LanguagePattern pattern, String identificationEntryPointType, List<String> connectionNames,
            ExecutionContext executionContext) {
        try {

            // A null pattern becomes a ConfigurationException, caught by the categorized handler
            // below, so the caller gets FAILURE with that exception.
            if (pattern == null) {
                throw new ConfigurationException("Pattern is not Language pattern instance");
            }

            executionContext.initAttributes();

            List<Identification> identificationsToRun = getIdentificationSection(identificationEntryPointType, pattern.getIdentifications());
            List<ConnectionSection> connectionsToRun = getConnectionSections(connectionNames, pattern);

            log.newLogNode(null, 1, pattern.getName(), DiscoveryLogNodeType.PATTERN_TYPE, pattern.getSysId());
            log.debug("Start Executing pattern: id=" + pattern.getId() + ",name=" + pattern.getName());

            long start = System.currentTimeMillis();
            OperationStatus status = execute(identificationsToRun, connectionsToRun, executionContext, pattern);
            status.setPatternId(pattern.getId());
            log.debug("Finished Execution of pattern (took " + (System.currentTimeMillis() - start) + " ms) [" + pattern.getName() + "]  ");
            // A failed run without an exception gets one: ALL_PATTERNS_FAILED naming the entry
            // point, possibly replaced by the analysis, thrown and then caught below to be
            // returned as FAILURE.
            if(!status.isSuccessful()){
                if(status.getException() == null){
                    ConfigurationException configEx = new ConfigurationException(ExceptionCode.ALL_PATTERNS_FAILED, new Object[]{"All patterns failed. Entry point name is " +getEPname(executionContext)});
                    if (executionContext.getRunningProcess() != null)
                        configEx.setExecutableName(executionContext.getRunningProcess().getExecutable());
                    CategorizedException e = analyzeFailedToIdentifyCi(executionContext, status, configEx);
                    logAnalysisResult(e);
                    throw e;
                }
            }
            return status;

        } catch (TaskTimeoutException e) {
            throw e;
        } catch (CategorizedException e) {
            return new OperationStatus(OperationStatusType.FAILURE, e);
        } catch (Exception e) {
            UnknownException exception = new UnknownException(ExceptionCode.PATTERN_FAILED, new Object[]{"Pattern " + pattern.getName() + " failed", e});
            log.error(exception.getMessage(), e);
            return new OperationStatus(OperationStatusType.FAILURE, exception);
        }
    }

    /**
     * Get list of identification sections that matches the given entry point type
     *
     * @param identificationEntryPointType - the entry point type the identification sections should match
     * @param identificationSections - the set of all identification sections
     * @return the list of identification sections that matches the given entry point type
     */
    protected List<Identification> getIdentificationSection(String identificationEntryPointType, List<Identification> identificationSections) {
        List<Identification> identifications = new ArrayList<>();
        for (Identification identification : identificationSections) {
            if (identification.match(identificationEntryPointType)) {
                identifications.add(identification);
            }
        }
        return identifications;
    }

    /**
     * Find and return the list of ConnectionSections to be executed
     *
     * @param connectionNames - the names of the connections
     * @param langPattern - the pattern containing the connectionSection sections
     * @return the list of the connectionSections to be executed
     */
    protected List<ConnectionSection> getConnectionSections(List<String> connectionNames, LanguagePattern langPattern) {
        List<ConnectionSection> connectionsToRun = new ArrayList<>();
        for (ConnectionSection connectionSection : langPattern.getConnections()) {
            for (String connectionName : connectionNames) {
                if (connectionName.equals(connectionSection.getName())) {
                    connectionsToRun.add(connectionSection);
                }
            }
        }
        return connectionsToRun;
    }

    /**
     * The method executes the list of identifications and, if one of them succeeds,
     * the list of connection sections. If no identification section succeeds the
     * connection sections are not executed.
     *
     * @param identifications - the Identification section to be executed
     * @param connections - the ConnectionsSection to be executed
     * @param context - discovery information which is passed to all the steps
     * @param pattern - the pattern to be executed
     * @return the OperationStatus of the execution
     */
    @Override
    public OperationStatus execute(List<Identification> identifications, List<ConnectionSection> connections, ExecutionContext context,
            LanguagePattern pattern) {

        OperationStatus  identificationsStatus = executeIdentifications(context, identifications, context.getKnowledgeBase().findCIType(pattern.getProducedCITypeIdentifier()) , pattern.isEnforceProcessClassification(),pattern.getSysId());
        OperationStatus status = new OperationStatus(identificationsStatus);

        status.addIdentificationsStatus(identificationsStatus);
        if (identificationsStatus.isSuccessful()) {
            status.addConnectionsStatus(executeConnections(connections, context, pattern));
        }

        return status;
    }

    /**
     * Final so every section goes through library loading and flattening before reaching the
     * subclass's executeStepsImpl.
     */
    @Override
    public final OperationStatus executeSteps(ExecutionContext context, List<Step> steps) {
        loadPatternDisabledLibraries(context);
        List<Step> flattenedSteps = flattenSteps(context, steps);
        return executeStepsImpl(context, flattenedSteps);
    }

    protected List<Step> flattenSteps(ExecutionContext context, List<Step> steps) {
        List<Step> flattenedSteps = new ArrayList<>();
        recursiveFlattenSteps(context, steps, flattenedSteps);
        return flattenedSteps;
    }

    /**
     * Depth-first: each library reference is replaced in place by its steps. Example: [A, L1 ->
     * [B, L2 -> [C]], D] with L2 disabled gives [A, B, D]; references with a blank id are also
     * dropped.
     */
    private void recursiveFlattenSteps(ExecutionContext context, List<Step> stepsToFlatten, List<Step> flattenedSteps) {
        if (flattenedSteps == null){
            return;
        }
        for (Step step : stepsToFlatten) {
            if (step.getFunctor() instanceof LibraryReferenceClosure) {
                String libId = ((LibraryReferenceClosure) step.getFunctor()).getRefid();
                if (StringUtil.notNil(libId) && isLibriaryEnabled(libId)) {
                    recursiveFlattenSteps(context, ((LibraryReferenceClosure) step.getFunctor()).getSteps(context), flattenedSteps);
                }
            }
            else {
                flattenedSteps.add(step);
            }
        }
    }

    /**
     * Adds the disabled ids for the current discovery type; a null or empty set leaves the field
     * unchanged.
     */
    protected void loadPatternDisabledLibraries(ExecutionContext context) {
        Set<String> disabledLibs = getDisabledLibs(context);
        if (CollectionUtil.isNotEmpty(disabledLibs)) {
            fPatternDisabledLibriares.addAll(disabledLibs);
        }
    }

    /**
     * "service_mapping" uses the disabled application libraries. Other types choose by the work's
     * pattern type: Infrastructure uses device-info libraries, any other type application
     * libraries, and a null pattern type returns null.
     */
    protected Set<String> getDisabledLibs(ExecutionContext context) {
        Set<String> disabledLibs = null;
        if ("service_mapping".equals(context.getWork().getDiscoveryType())) {
            disabledLibs = context.getKnowledgeBase().getDisabledApplLibs();
        } else {
            if (context.getWork().getPatternType() != null) {
                if (context.getWork().getPatternType().equals(SaPatternModel.CpatternTypeEnum.Infrastructure))
                    disabledLibs = context.getKnowledgeBase().getDisabledDeviceInfoLibs();
                else
                    disabledLibs = context.getKnowledgeBase().getDisabledApplLibs();
            }
        }
        return disabledLibs;
    }

    protected boolean isLibriaryEnabled(String libId) {
        return !fPatternDisabledLibriares.contains(libId);
    }

    /**
     * Receives steps already flattened, so implementations never see library reference closures.
     */
    protected abstract OperationStatus executeStepsImpl(ExecutionContext context, List<Step> steps);

    /**
     * Runs one step's functor and casts its result to OperationStatus. GroovyPatternException
     * becomes FAILURE; other exceptions propagate. The cache flag is always reset to false
     * afterwards, so a step's flag never carries over to the next step.
     */
    protected OperationStatus executeStep(ExecutionContext context, Step step) {

        try {
            handleCacheFlag(context, step);

            return (OperationStatus) step.getFunctor().function(context);
        } catch (GroovyPatternException e) {
            log.debugex(e.getMessage(), e);
            return new OperationStatus(OperationStatusType.FAILURE, e);
        } finally {
            context.getWork().setCacheFlag(false);
        }
    }

    /**
     * A step's "cacheFlag" local attribute must be an Integer; the flag is set to true only when
     * it maps to CacheFlagType.ON, any other value sets false, and a missing attribute leaves the
     * flag unchanged.
     */
    private void handleCacheFlag(ExecutionContext context, Step step) {
        if(step.getFunctor()!=null){
            Object cacheFlagObject = step.getFunctor().getLocalAttribute("cacheFlag");
            if(cacheFlagObject != null ) {
                int cacheFlag = (Integer)cacheFlagObject;
                PatternFileCacheProvider.CacheFlagType cacheFlagType = PatternFileCacheProvider.CacheFlagType.getValueOf(cacheFlag);
                context.getWork().setCacheFlag(cacheFlagType == PatternFileCacheProvider.CacheFlagType.ON);
            }
        }
    }

    /**
     * Picks the most specific exception for a failed identification. Only WINDOWS and UNIX hosts
     * are analysed; the checks run in order, closed management port, missing credentials, entry
     * point port, candidate root cause, and fallbackException is returned whenever nothing more
     * specific applies.
     */
    protected CategorizedException analyzeFailedToIdentifyCi(ExecutionContext context, OperationStatus aggr, CategorizedException fallbackException) {
        if (!"WINDOWS".equals(context.getOsFamily()) && !"UNIX".equals(context.getOsFamily())) {
            return fallbackException;
        }

        log.newLogNode(null, 1, "Analyzing error", DiscoveryLogNodeType.PATTERN_TYPE, "");
        // Closed SSH port on UNIX: ping true gives PORT_NOT_REACHABLE, ping false gives an uncoded
        // message that also mentions ping, and a null ping result gives the fallback.
        if ("UNIX".equals(context.getOsFamily()) && context.isPortClosed(context.getPort(ProviderType.SSH))) {
            Boolean ping = LocalPingHelper.ping(context.getManagementIP());
            if (Boolean.TRUE.equals(ping)) {
                return new ConfigurationException(ExceptionCode.PORT_NOT_REACHABLE, new Object[]{"SSH port " + context.getPort(ProviderType.SSH) + " is not reachanble on " + context.getManagementIP()});
            } else if (Boolean.FALSE.equals(ping)) {
                return new ConfigurationException("SSH port " + context.getPort(ProviderType.SSH) + " is not reachable on " + context.getManagementIP()
                        + " and host is not responding to ping");
            } else {
                return fallbackException;
            }
        } else if ("WINDOWS".equals(context.getOsFamily()) && (context.isPortClosed(context.getPort(ProviderType.WMI))) ) {
            Boolean ping = LocalPingHelper.ping(context.getManagementIP());
            if (Boolean.TRUE.equals(ping)) {
                return new ConfigurationException(ExceptionCode.PORT_NOT_REACHABLE, new Object[]{"WMI (port " + context.getPort(ProviderType.WMI) + ") is unreeachable on " + context.getManagementIP()});
            } else if (Boolean.FALSE.equals(ping)) {
                return new ConfigurationException(ExceptionCode.PORT_NOT_REACHABLE_NO_PING, new Object[]{"WMI (port " + context.getPort(ProviderType.WMI) + ") is unreachable on " + context.getManagementIP() + " and is not responding to ping"});
            } else {
                return fallbackException;
            }
        } else if ("WINDOWS".equals(context.getOsFamily()) &&
                (context.getDiscoveryProvider(ProviderType.WMI) == null || ((MIDServerDiscoveryProvider)context.getDiscoveryProvider(ProviderType.WMI)).getSuccessCred() == null)) {
            if (context.getCandidateRootCause() != null) {
                return context.getCandidateRootCause();
            }
        } else if ("UNIX".equals(context.getOsFamily())) {
            if ((context.getDiscoveryProvider(ProviderType.SSH) == null || ((MIDServerDiscoveryProvider)context.getDiscoveryProvider(ProviderType.SSH)).getSuccessCred() == null )) {
        	if (context.getCandidateRootCause() != null)
        	    return context.getCandidateRootCause();
            }
            
            // NEED_GLOBAL_ZONE_ADDRESS is returned even when SSH credentials worked.
            if (context.getCandidateRootCause() != null && 
        	    ExceptionCode.NEED_GLOBAL_ZONE_ADDRESS.equals(context.getCandidateRootCause().getCode())){
        	log.debugex(context.getCandidateRootCause().getMessage());
        	return context.getCandidateRootCause();   
            }
        }

        ConnectionDTO entryPoint = context.getEntryPoint();
        if (entryPoint == null) {
            return fallbackException;
        }
        String portStr = entryPoint.getParameter("port");
        if (portStr == null) {
            return fallbackException;
        }
        Integer port = null;

        try {
            // A non-numeric port gives NO_MATCHING_PATTERNS only when the entry point has a type
            // name and exactly one pattern, named "Generic Application", failed; otherwise the
            // fallback.
            port = Integer.valueOf(portStr);
        } catch (Exception e) {
            if ((StringUtil.notNil(context.getEntryPoint().getTypeName()))
                    && aggr != null && aggr.getChildren() != null && aggr.getChildren().size() == 1) {
                String patternId = aggr.getChildren().keySet().iterator().next();
                LanguagePattern kbEntity = context.getKnowledgeBase().findPattern(patternId);

                if (kbEntity != null && "Generic Application".equals(kbEntity.getName())) {
                    return new ConfigurationException(ExceptionCode.NO_MATCHING_PATTERNS, new Object[] {context.getEntryPoint().getTypeName()});
                } else {
                    return fallbackException;
                }
            }
            return fallbackException;
        }
        // Example: port "8080" closed on the management IP during initial discovery gives
        // APP_MIGHT_BE_DOWN with the IP and "8080"; on rediscovery a longer message under
        // APP_MIGHT_BE_DOWN_DURING_REDISCOVERY.
        if (StringUtil.notNil(context.getManagementIP())) {
            boolean checkPort = context.getCommandManager().checkPort(context, context.getManagementIP(), port);
            if (!checkPort) {
            	if (context.isInitialDiscovery())
                    return new ConfigurationException(ExceptionCode.APP_MIGHT_BE_DOWN, new Object[]{context.getManagementIP(), portStr});
            	else {
            	    return new ConfigurationException(ExceptionCode.APP_MIGHT_BE_DOWN_DURING_REDISCOVERY, new Object[]{"Failed to identify CI on host " + context.getManagementIP() + " during rediscovery. The application port " + portStr + " is closed. Application might be down"});
            	}
            }
        }
        if (context.getCandidateRootCause() != null) {
            return context.getCandidateRootCause();
        }

        return fallbackException;
    }

    /**
     * Logs the chosen exception's message; null exceptions and nil messages are skipped.
     */
    private void logAnalysisResult(CategorizedException ex) {
        if (ex == null)
            return;

        if (StringUtil.nil(ex.getMessage()))
            return;

        log.debugex(ex.getMessage());
    }

    protected PatternExtensionsExecutor getExtentonsExecutor() {
        return extensionsExecutor;
    }

}
