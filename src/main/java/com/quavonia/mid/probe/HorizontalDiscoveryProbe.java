/*
 * Runs one horizontal discovery pattern on a MID probe and sends its results to the ECC queue,
 * split into pages when the result is too large. runProbe decodes the target computer system,
 * entry point and credential affinity from probe parameters into an ExecutionContext. It then
 * loads pattern metadata, the PID, the pre-execution flag and file tracking into that context, and
 * runPattern executes the pattern. Whatever the outcome, runPattern ends by calling sendResults,
 * which serializes the result and, when it exceeds the configured size or CI count, splits it
 * through a MID script include or PayloadGrapher and queues one output per page. afterProbe
 * releases the session limit slot held for the source IP.
 */
package com.quavonia.mid.probe;

import com.glide.collections.StringMap;
import com.glide.util.StringUtil;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.script.MIDScriptType;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.ExecutionContextFactory;
import com.draritra.sw.discovery.HorizontalDiscoveryResult;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.horizontal.PatternMetadataDTO;
import com.draritra.sw.dto.horizontal.PayloadWrapper;
import com.draritra.sw.dto.horizontal.ResultsDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.IncorrectInputException;
import com.draritra.sw.exception.UnknownException;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.SaPatternModel;
import com.draritra.sw.pattern.DefaultPatternExecutor;
import com.draritra.sw.pattern.HorizontalDiscoveryPatternExecutor;
import com.draritra.sw.pattern.HorizontalDiscoveryResultBuilder;
import com.draritra.sw.payload.PayloadGrapher;
import com.draritra.sw.providers.CredenentialAffinityHelper;
import com.draritra.sw.session_limit.SessionLimitHandler;
import com.draritra.sw.tracked_file.dto.FileTrackingInfoDTO;
import com.draritra.sw.util.GzipUtil;
import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalDiscoveryProbe extends ServiceWatchProbe {
	private static DiscoLog fLogger = DiscoLog.getLogger(HorizontalDiscoveryProbe.class);
	private ExecutionContextFactory fExecutionContextFactory = new ExecutionContextFactory();
	private DefaultPatternExecutor fPatternExecutor = new HorizontalDiscoveryPatternExecutor();

	private static final String PID = "pid";

	private static final String PATTERN_METADATA = "patternMetadata";
	private static final String SET_ATTRIBUTE = "Selecting Pattern for Execution";

	/**
	 * Replaces the executor runPattern uses both to wait for file sync and to run the pattern, so
	 * it must be set before runProbe.
	 */
	public void setPatternExecutor(DefaultPatternExecutor executor) {
		fPatternExecutor = executor;
	}

	/**
	 * Replaces the factory runProbe uses to build its ExecutionContext, so it must be set before
	 * runProbe.
	 */
	public void setExecutionContextFactory(ExecutionContextFactory ecf) {
		fExecutionContextFactory = ecf;
	}

	public HorizontalDiscoveryProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void runProbe() {
		String patternName = getParameter("pattern");

		// Throws IncorrectInputException when "computerSystem" is empty; that happens before the
		// try block, so no context exists and nothing is sent or terminated.
		ComputerSystemDTO cs = getComputerSystem();
		// Uses the "endpointAttributes" JSON when present, otherwise the computer system's
		// management IP.
		ConnectionDTO entryPoint = buildEntryPoint(cs);

		Map<String, String> credAffinity = getCredentialsAffinity();
		String excludePatternsSSHInteractive = getParameter("excludeSshInteractivePatterns");
		String portAffinity = getParameter("portAffinity");
		ExecutionContext context = fExecutionContextFactory.createAppDiscovery(getComputerIP(cs), cs, entryPoint,
				credAffinity, getPrivCommandAffinity(), excludePatternsSSHInteractive, portAffinity);


		// The finally block records credential affinity and terminates the context even if a step
		// before runPattern throws.
		try {
			context.setProbeParams(getParameters());
			context.getWork().getTempAttributes().put("patternName", patternName);

			// Must run before the pattern so CI types and lookup and related tables are registered
			// on the context; null when no metadata parameter is given.
			PatternMetadataDTO metadata = createTableMetadata(context);

			setProcessPID(context);

			// A false flag does not stop sendResults: runPattern records a CANCELED status and the
			// result is still sent.
			boolean execute = setPreExecutionParams(context);

			addFileTrackingInfo(context);

			runPattern(patternName, context, metadata, execute);

			fLogger.debug("Completed running Horizontal Pattern: {}", patternName);
		} finally {
			CredenentialAffinityHelper.updateCredentialAffinityTable(context);
			context.terminate();
		}
	}

	@Override
	public void afterProbe() {
		// getSource holds the target IP; nothing is released when it is empty.
		String ipAddress = getSource();
		if (StringUtil.notNil(ipAddress)) {
			SessionLimitHandler.get().release(ipAddress);
		}
	}

	/**
	 * Optional: without a "fileTracking" parameter the context keeps no file tracking info.
	 */
	private void addFileTrackingInfo(ExecutionContext ctx) {
		String jsonStr = getParameter("fileTracking");
		if (StringUtil.nil(jsonStr)) {
			return;
		}
		FileTrackingInfoDTO fileTrackingInfoDto = FileTrackingInfoDTO.fromJSON(jsonStr);
		ctx.setFileTrackingInfo(fileTrackingInfoDto);
	}

	private void setProcessPID(ExecutionContext context){
		String pid = getParameter(PID);
		if (StringUtil.notNil(pid)){
			context.setPID(pid);
		}
	}

	private ConnectionDTO buildEntryPoint(ComputerSystemDTO cs) {
		StringMap endpointAttributesMap = new StringMap();

		if (StringUtil.nil(getParameter("endpointAttributes"))){
			if (cs == null)
				return null;
			ConnectionDTO connectionDTO = new ConnectionDTO();
			connectionDTO.setHostName(cs.getManagementIP());
			connectionDTO.setIp(cs.getManagementIP());
			return connectionDTO;
		}

		// The empty map is only used to supply the target class for JSON parsing.
		endpointAttributesMap = JSONUtil.fromJSON(getParameter("endpointAttributes"), endpointAttributesMap.getClass());

		return ConnectionDTO.fromStringMap(endpointAttributesMap);
	}

	private ComputerSystemDTO getComputerSystem() {
		String hostJSON = getParameter("computerSystem");
		if (StringUtil.nil(hostJSON)) {
			throw new IncorrectInputException(ExceptionCode.INTERNAL_ERROR,
					"No computer system found on HorizontalDiscoveryProbe");
		}
		return ComputerSystemDTO.fromJSON(hostJSON);
	}

	/**
	 * Returns null when "credAffinity" is absent, and that null is passed unchanged to
	 * createAppDiscovery.
	 */
	private Map<String, String> getCredentialsAffinity() {
		String credAffinityParam = getParameter("credAffinity");
		Map<String, String> credAffinity = null;
		if (StringUtil.notNil(credAffinityParam)) {
			credAffinity = JSONUtil.fromJSON(credAffinityParam, HashMap.class);
		}
		return credAffinity;
	}

	/**
	 * Lookup and related tables go through the same addCiType call as CI types; a null list is
	 * ignored.
	 */
	private void setNonCITables(ExecutionContext context, List<String> nonCITables) {
		if (nonCITables != null) {
			for (String noneCiTable : nonCITables) {
				context.addCiType(noneCiTable);
			}
		}
	}

	/**
	 * Returns null when "patternMetadata" is empty. Otherwise it parses the metadata, registers
	 * lookup and related tables on both the context and its work object, and adds each CI type to
	 * the context.
	 */
	private PatternMetadataDTO createTableMetadata(ExecutionContext context) {
		PatternMetadataDTO metadataDTO = null;

		String patternMetaDataJSON = getParameter(PATTERN_METADATA);
		if (StringUtil.notNil(patternMetaDataJSON)) {
			if (StringUtil.notNil(patternMetaDataJSON)) {
				metadataDTO = PatternMetadataDTO.fromJSON(patternMetaDataJSON);

				List<String> lookupTables = metadataDTO.getLookupTables();
				setNonCITables(context, lookupTables);
				context.getWork().setLookupTableFromServer(lookupTables);

				List<String> relatedTables = metadataDTO.getRelatedTables();
				setNonCITables(context, relatedTables);
				context.getWork().setRelatedTableFromServer(relatedTables);

				if (metadataDTO.getCiTypes() != null) {
					for (String ciType : metadataDTO.getCiTypes()) {
						context.addCiType(ciType);
					}
				}
			}

			if (metadataDTO != null && metadataDTO.getCiTypes() != null) {
				for (String ciType : metadataDTO.getCiTypes()) {
					context.addCiType(ciType);
				}
			}

			return metadataDTO;
		}

		return null;
	}

	/**
	 * Every path, including the early returns, reaches the finally block, so a result is always
	 * sent: FAILURE when the pattern is missing or an exception occurs, CANCELED when execute is
	 * false, or the executor's own status.
	 */
	private void runPattern(String patternName, ExecutionContext context, PatternMetadataDTO metadataDTO,
			boolean execute) {
		DiscoveryResultDTO result = context.getDiscoveryResult();

		try {
			context.getWork().setDiscoveryType("horizontal");
			context.getAttributes().put("pattern_runtime_mode", "horizontal");

			result.setHost(context.getSystem());
			context.setDiscoveryResult(result);

			// The pattern lookup below needs a synced knowledge base, so the executor is made to
			// wait when none exists or its files are not synced yet.
			if (context.getKnowledgeBase() == null || !context.getKnowledgeBase().filesSynced()) {
				fPatternExecutor.waitForFileSync(context);
			}

			LanguagePattern pattern = context.getKnowledgeBase().findPattern(patternName);
			if (pattern != null) {

				OperationStatus status;
				if (!execute) {
					fLogger.debugex("Pattern execution canceled due to pre execution script");
					status = new OperationStatus(OperationStatusType.CANCELED, new ConfigurationException(
							ExceptionCode.CANCELED_BY_PRE_PATTERN_EXECUTION));
					result.setStatus(status);
					// Returning here still runs sendResults in the finally block, so the canceled
					// status reaches the instance.
					return;
				}

				fLogger.newLogNode("Pattern: " + patternName, 2, SET_ATTRIBUTE, DiscoveryLogNodeType.NONE,
						"set_pattern_name");

				context.setAttribute("pattern", patternName);
				context.getCommandManager().patternPreLaunchInitialize(context);
				status = fPatternExecutor.executePattern(pattern, context, metadataDTO);
				// A failed status is stored and returns before empty CI attributes are pruned or
				// process info is added.
				if (!status.isSuccessful()) {
					result.setStatus(status);
					return;
				}

				// explicitly handle if HD table wasn't populated
				handleUnpopulatedTables(metadataDTO, context);

				handleProcessInfo(result);

				// Maps the status type onto the log node status by constant name; a name without a
				// match makes valueOf throw IllegalArgumentException, which the generic catch
				// turns into a FAILURE status.
				DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 1);
				status.setPatternId(pattern.getId());
				if (status.isSuccessful()) {
					result.setStatus(status);
				}
				if (result.getStatus() != null && context != null) {
					// Permission problems collected during execution are attached whether the run
					// succeeded or not.
					result.getStatus().setPermissionProblemsEx(context.getPermissionProblems());
					if (!result.getStatus().isSuccessful()) {
						fLogger.debug(
								"==== Service horizontal discovery failed:" + result.getStatus().getRootReason());
					} else {
						fLogger.debug(String.format(
								"==== Service horizontal discovery completed successfully for Pattern [%s]",
								pattern.getId()));
					}
				}
			} else {
				ConfigurationException exception = new ConfigurationException(ExceptionCode.NO_HD_PATTERN_FOUND,
						patternName);
				result.setStatus(new OperationStatus(OperationStatusType.FAILURE, exception));
				fLogger.error(exception.getMessage());
			}

		} catch (CategorizedException e) {
			fLogger.debugex("==== Service horizontal discovery failed due to categorized exception. " + e.getMessage(),
					e);
			result.setStatus(new OperationStatus(OperationStatusType.FAILURE, e));
		} catch (Exception unexpected) {
			UnknownException exception = new UnknownException(unexpected, ExceptionCode.PATTERN_FAILED,
					HorizontalDiscoveryProbe.class.getName(), unexpected.getMessage());
			result.setStatus(new OperationStatus(OperationStatusType.FAILURE, exception));
			fLogger.error(exception.getMessage(), exception);
		} finally {
			sendResults(context);
		}

	}

	/**
	 * The limit is compared with the JSON string's character count. Example: a property of 0 or a
	 * negative value falls back to 5 * 1024 * 1024 = 5242880.
	 */
	public int calculatePayloadSize() {

		int maxDiscoveryPayloadSize = Config.get().getIntProperty(MIDConfigParameter.MAX_DISCOVERY_PAYLOAD_SIZE,
				5 * 1024 * 1024);
		if (maxDiscoveryPayloadSize <= 0) {
			maxDiscoveryPayloadSize = 5 * 1024 * 1024;
		} // default of 5 MB if unspecified

		return maxDiscoveryPayloadSize;
	}

	// sends result to ecc queue, splits too long discovery results
	private void sendResults(ExecutionContext context) {

		List<String> jsonResults = new ArrayList<>();
		String jsonResult = buildResultAsJsonString(context);

		PayloadWrapper payload = extractPayloadResults(jsonResult);

		int maxDiscoveryPayloadSize = calculatePayloadSize();

		// Default page limit is 500 CIs.
		int maxCICount = Config.get().getIntProperty(MIDConfigParameter.MAX_CI_COUNT_PER_PAGE, 500);

		jsonResults.add(jsonResult);

		// Because && binds tighter, the length check only guards the size test. Example: 3 MB with
		// 600 items splits by count, and 6 MB with 10 items splits by size.
		if (jsonResult.length() > 0 && jsonResult.length() > maxDiscoveryPayloadSize || payload != null && payload.getResults().getItems().size() > maxCICount) {
			if (Config.get().getBooleanProperty(MIDConfigParameter.USE_JAVASCRIPT_SPLIT, false)) {
				// The script's pages replace the single result; runJavaScriptSplit falls back to
				// the unsplit JSON when the script yields nothing.
				jsonResults = runJavaScriptSplit(jsonResult);
			} else {
				PayloadGrapher pg = new PayloadGrapher();
				long startTime = System.currentTimeMillis();
				// The node size is the average characters per item, e.g. 1,000,000 characters over
				// 2,000 items gives 500.
				List<ResultsDTO> results = pg.getAutonomousResults(payload.getResults(),
						setNodeSize(jsonResult, payload.getResults()));

				String msg = String.format(
						"Pagination took %s milliseconds to create %s pages for payload of length %s",
						System.currentTimeMillis() - startTime, results.size(),
						jsonResult.length());
				fLogger.newLogNode(msg, 3, "Paging Results", DiscoveryLogNodeType.STEP_TYPE, "");

				// Host entries are found once here and re-added to every page by
				// createJSONResults.
				List<SingleEntryDTO> hosts = findHostsInResults(payload.getResults(), context);

				jsonResults = createJSONResults(payload, results, hosts);
			}
		}

		int payloadPages = jsonResults.size();
		// payload_paged is set even for a single page, where it is "false".
		boolean payloadSplit = payloadPages > 1;
		setParameter("payload_paged", String.valueOf(payloadSplit));

		String baseName = getParameter("name");

		for (int i = 0; i < jsonResults.size(); i++) {
			createOutputResult(jsonResults.get(i));
			// Example: for three pages the names run "X - MultiPage 1 of 3" to "3 of 3", while
			// payload_page is zero-based, 0 to 2.
			if (payloadSplit) {
				// some parameters have to be updated for each page...
				setParameter("name", String.format("%s - MultiPage %d of %d", baseName, i + 1, payloadPages));
				setParameter("payload_page", String.valueOf(i));
				setParameter("payload_pages", String.valueOf(payloadPages));
				setParameter("repeat_interval", String.valueOf(payloadPages));

				queue();
			}
		}

		// Each page was already queued on its own, so the regular single response is cancelled.
		if (payloadSplit) {
			fLogger.info("finish to insert to ECC queue all pages for pattern : "+getParameter("pattern"));
			cancelResponse();
		}
		CredenentialAffinityHelper.updateCredentialAffinityTable(context);
	}

	/**
	 * Only Infrastructure patterns collect hosts: items whose class name equals the
	 * "pattern_cit_id" attribute. Any other pattern type yields an empty list.
	 */
	private List<SingleEntryDTO> findHostsInResults(ResultsDTO resultsDTO, ExecutionContext ctx){
		List<SingleEntryDTO> hosts = new ArrayList<>();

		if(ctx.getWork().getPatternType() == SaPatternModel.CpatternTypeEnum.Infrastructure) {
			for (SingleEntryDTO singleEntryDTO : resultsDTO.getItems()) {
				if (singleEntryDTO.getClassName().equals(ctx.getAttribute("pattern_cit_id"))) {
					hosts.add(singleEntryDTO);
				}
			}
		}

		return hosts;
	}


	/**
	 * Entries match by their toString text, not by object identity.
	 */
	private boolean isHostExistInPayload(SingleEntryDTO host, ResultsDTO resultsDTO){
		if(host != null && resultsDTO.getItems() != null) {
			for (SingleEntryDTO dto : resultsDTO.getItems()) {
				if(dto.toString().equals(host.toString())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each page copies host, status, message and main CI type from the original payload and gets
	 * any host entries it lacks. An item seen on an earlier page has its related data cleared, so
	 * relations travel once. The gzipped discovery log goes only on the first page; the rest get
	 * an empty log.
	 */
	public List<String> createJSONResults(PayloadWrapper originalPayload,
										  List<ResultsDTO> results, List<SingleEntryDTO> hosts) {

		boolean handledLog = false;

		Map<String, Boolean> relatedTakeCareMap = new HashMap<>();

		List<String> jsonResults = new ArrayList<>();

		for (ResultsDTO result : results) {
			PayloadWrapper payload = new PayloadWrapper();

			payload.setResults(result);
			payload.setHost(originalPayload.getHost());
			payload.setStatus(originalPayload.getStatus());
			payload.setMessage(originalPayload.getMessage());

			if (originalPayload.getResults().getMainCiType() != null) {
				payload.getResults().setMainCiType(originalPayload.getResults().getMainCiType());
			}

			for(SingleEntryDTO host: hosts) {
				if (!isHostExistInPayload(host, result)) {
					result.addItem(host);
				}
			}

			for(SingleEntryDTO item: result.getItems()) {
				// Example: an item on pages 1 and 2 keeps its related data on page 1, and its page
				// 2 copy gets null.
				Boolean isItemHandled = relatedTakeCareMap.get(item.toString());
				if(isItemHandled != null && isItemHandled == true){
					item.setRelated(null);
				} else {
					relatedTakeCareMap.put(item.toString(), true);
				}
			}

			if (!handledLog && DiscoLog.getDiscoveryLog() != null) {
				String json = JSONUtil.toJSONForDiscoveryLog(DiscoLog.getDiscoveryLog());
				payload.setLog(GzipUtil.zipString(json));
				handledLog = true;
			} else {
				payload.setLog("");
			}

			jsonResults.add(JSONUtil.toJSON(payload));
		}

		return jsonResults;
	}


		/**
		 * Optional "process_info" JSON map, attached to the main CIs through the result's
		 * transformer.
		 */
		private void handleProcessInfo(DiscoveryResultDTO result) {
		String processInfo = getParameter("process_info");
		if (StringUtil.notNil(processInfo)) {
			StringMap processMap = JSONUtil.fromJSON(processInfo, StringMap.class);
			result.getHdResultTransformer().addMainCIsProcessInfo(processMap);
		}
	}

	/**
	 * Assumes every CI type attribute holds an ArrayList; types whose list is empty are removed
	 * from the context attributes.
	 */
	private void handleUnpopulatedTables(PatternMetadataDTO metadataDTO, ExecutionContext context) {
		if (metadataDTO != null && metadataDTO.getCiTypes() != null) {
			for (String ciType : metadataDTO.getCiTypes()) {
				@SuppressWarnings("unchecked")
				ArrayList<Map<String, Serializable>> attributeTypeList = (ArrayList<Map<String, Serializable>>) context
						.getAttribute(ciType);
				if (attributeTypeList.isEmpty()) {
					context.getAttributes().remove(ciType);
				}
			}
		}
	}

	/**
	 * Always returns at least one entry: the unsplit JSON when no script name is set or the script
	 * produced no pages.
	 */
	private List<String> runJavaScriptSplit(String jsonResult) {
		List<String> jsonResults = new ArrayList<>();
		String scriptName = getParameter("payload_split_script");

		if (StringUtil.notNil(scriptName)) {
			List<String> splitResults = runSplitScript(jsonResult, scriptName);

			if(splitResults.size() > 0) {
				jsonResults.addAll(splitResults);
			}
		}

		if (jsonResults.size() == 0){
			jsonResults.add(jsonResult);
		}

		return jsonResults;
	}
	/**
	 * Evaluates the named script include with globals "output" (the full JSON) and "page" (the
	 * PAYLOAD_BREAKING_CHUNKS setting). It expects a String holding a JSON array of pages. A
	 * missing include, an evaluation error or a null result calls setError; in those cases, and
	 * for a non-String result, it returns an empty list.
	 */
	private List<String> runSplitScript(String jsonResult, String scriptName) {

		MIDScriptIncludes midScriptIncludes = new MIDScriptIncludes();
		if (!midScriptIncludes.isScriptInclude(scriptName)) {
			setError(String.format("Mid script include %s was not found!", scriptName));
		} else {
			String script = midScriptIncludes.getScriptInclude(scriptName);

			MIDScript ms = new MIDScript(MIDScriptType.PROBE, getParameter("name"), script);
			ms.setGlobal("output", jsonResult);

			ms.setGlobal("page", Config.get().getProperty(MIDConfigParameter.PAYLOAD_BREAKING_CHUNKS));

			Object evaluated = ms.evaluate();

			if (ms.isEvaluateError()) {
				setError(ms.getLogMessage());
			} else {
				if (evaluated == null) {
					setError("Split of results returned null!");
				} else {
					if (evaluated instanceof String) {
						return JSONUtil.fromJSON(String.valueOf(evaluated), ArrayList.class);
					}
				}
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Integer division gives the average characters per item.
	 */
	private int setNodeSize(String jsonResults, ResultsDTO results) {
		return jsonResults.length() / Math.max(1, results.getItems().size());
	}

	/**
	 * Returns null when the JSON is empty, has no wrapper, or the wrapper has no results.
	 */
	private PayloadWrapper extractPayloadResults(String jsonResults) {
		if (StringUtil.nil(jsonResults)) {
			return null;
		}

		HorizontalDiscoveryResult horizontalDiscoveryResult = HorizontalDiscoveryResult.fromJson(jsonResults);

		if (horizontalDiscoveryResult.getWrapper() == null) {
			return null;
		}

		PayloadWrapper originalPayload = horizontalDiscoveryResult.getWrapper();

		if (originalPayload.getResults() == null) {
			return null;
		}

		return originalPayload;
	}

	/**
	 * Both builders pass this probe and the context to HorizontalDiscoveryResultBuilder; this one
	 * returns the serialized form that sendResults pages.
	 */
	protected String buildResultAsJsonString(ExecutionContext context) {
		HorizontalDiscoveryResultBuilder builder = new HorizontalDiscoveryResultBuilder(this, context);
		return builder.getDiscoveryResultForServer();
	}

	protected HorizontalDiscoveryResult buildResultAsObject(ExecutionContext context) {
		HorizontalDiscoveryResultBuilder builder = new HorizontalDiscoveryResultBuilder(this, context);
		return builder.getDiscoveryResultObjectForServer();
	}

	public void setSource(String source) {
		fSource = source;
	}
}
