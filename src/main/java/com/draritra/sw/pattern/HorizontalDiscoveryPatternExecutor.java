/*
 * Runs a discovery pattern's identification sections and turns the data they leave in the
 * execution context into CI, relation, reference, lookup and related records. executePattern first
 * prepares the context and stores the produced CI type id under "pattern_cit_id". It then
 * dispatches on the pattern type to host or application discovery, and both try identification
 * sections in order and stop at the first success. Only after a successful identification do the
 * extensions run and prepareDataFromContext build a result transformer, which is stored on the
 * discovery result and echoed into discovery log nodes. Section failures are collected into one
 * status, while TaskTimeoutException is always rethrown rather than turned into a status.
 */
package com.draritra.sw.pattern;

import com.glide.collections.StringMap;
import com.glide.util.StringUtil;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.discovery.HorizontalDiscoveryResultTransformer;
import com.draritra.sw.dto.CiDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.horizontal.ReferenceDTO;
import com.draritra.sw.dto.horizontal.RelationDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.exception.TaskTimeoutException;
import com.draritra.sw.exception.UnknownException;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.IPatternLibraryRemote;
import com.draritra.sw.kb.PatternLibraryRemote;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.FindProcessStrategy;
import com.draritra.sw.kb.pattern.Identification;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.SaPatternModel;
import com.draritra.sw.tracked_file.process.FileTrackingExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;

public class HorizontalDiscoveryPatternExecutor extends DefaultPatternExecutor {

    protected static DiscoLog fLogger = DiscoLog.getLogger(HorizontalDiscoveryPatternExecutor.class);
	/**
	 * Runs in prepareDataFromContext before the result transformer is built, so any file tracking
	 * it does happens before CIs are created.
	 */
	private FileTrackingExecutor fFileTrackingExecutor = new FileTrackingExecutor();
	/**
	 * Context attribute key whose value is cast to String and handed to the transformer, so if the
	 * attribute is set it must hold a String.
	 */
	private static String HOSTED_RELATION_TYPE = "hosted_relation_type";

    /**
     * The pattern must carry a pattern type string that fromString accepts, because the switch in
     * executeIdentifications depends on it.
     */
    @Override
	public OperationStatus executePattern(LanguagePattern pattern, ExecutionContext executionContext) {
		fLogger.debug("discovery type is: {}",executionContext.getWork().getDiscoveryType());
		if (pattern == null ) {
			fLogger.error("Pattern is not Language pattern instance");
			return new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException("Pattern is not Language pattern instance"));
		}

		try {
			// Attributes are initialized before "pattern_cit_id" is written, so the id set below
			// survives until needsBackwardCompatibility reads it.
			executionContext.initAttributes();
			exculdeSSHNoneInteractivePatterns(pattern.getName(), executionContext);
			SaPatternModel.CpatternTypeEnum patternType = SaPatternModel.CpatternTypeEnum.fromString(pattern.getPatternType());
			executionContext.getWork().setPatternType(patternType);
			String ciIdentifier = pattern.getProducedCITypeIdentifier();
			executionContext.setAttribute("pattern_cit_id", ciIdentifier);
			fLogger.debug("Start Executing pattern: id={}, name={}", pattern.getId(), pattern.getName());
			long start = System.currentTimeMillis();
			CIType ciType = executionContext.getKnowledgeBase().findCIType(ciIdentifier);
			OperationStatus identificationsStatus =  executeIdentifications(executionContext, pattern.getIdentifications(), ciType, patternType);
			// The result copies the identification status and also keeps it as its identifications
			// child.
			OperationStatus status = new OperationStatus(identificationsStatus);
			status.addIdentificationsStatus(identificationsStatus);
			// Extensions and data preparation run only after an identification succeeded; a failed
			// or gracefully terminated run returns without a result transformer.
			if (status.isSuccessful()) {
				OperationStatus extensionsStatus = getExtentonsExecutor().executeExtensions(executionContext, pattern);
				// An extension status with no children is not attached, so patterns without
				// extensions add no empty node.
				if (extensionsStatus.getChildren().size() > 0) {
					status.addExtensionsStatus(extensionsStatus);
				}
                prepareDataFromContext(executionContext, ciType, patternType);
			}
			fLogger.debug("Finished Execution of pattern (took {} ms) [{}]", (System.currentTimeMillis() - start), pattern.getName());
			// Observers are notified only when execution reaches this point; a thrown exception
			// skips both the notification and clearObservers.
			for (PatternObserver observer : fPatternTestingObservers) {
				observer.onDone(executionContext);
			}
			clearObservers();

			return status;
		} catch (TaskTimeoutException e) {
            throw e;
		} catch (CategorizedException e) {
			return new OperationStatus(OperationStatusType.FAILURE, e);
		} catch (Exception e) {
			fLogger.error(ExceptionCode.PATTERN_FAILED.getMessage(), e);
			return new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.PATTERN_FAILED, pattern.getName()));
		}
	}
	
	/**
	 * A non-empty PID is tried first and wins only if it yields a running process. Otherwise an
	 * entry point selects LISTENING_PORT even if no process is found. With neither, the strategy
	 * is left unchanged.
	 */
	public void getProcess(ExecutionContext context) {
		if(StringUtil.notNil(context.getPID())){
			context.initializeEntryPointProcess(FindProcessStrategy.PID);
			if(context.getRunningProcess() != null){
				context.setFindProcessStrategy(FindProcessStrategy.PID);
				return;
			}
		}
		if(context.getEntryPoint() != null){
			context.initializeEntryPointProcess(FindProcessStrategy.LISTENING_PORT);
			context.setFindProcessStrategy(FindProcessStrategy.LISTENING_PORT);
			return;
		}
	}

	
	/**
	 * Horizontal discovery execution arch
	 * 
	 * run identifications in order
	 * 		- if one succeeds terminate the loop
	 * 
	 * 
	 * @param identifications
	 */

	 
	public OperationStatus executeIdentifications(ExecutionContext context, List<Identification> identifications, CIType producedCIType, SaPatternModel.CpatternTypeEnum patternType) {
		OperationStatus status ;

		// Infrastructure runs every section. Application first looks up the process, unless the
		// strategy is NONE, and then filters sections by entry point. Any other type fails with
		// IRRELEVANT_PATTERN_TYPE without running a section.
		switch(patternType) {
			case Infrastructure:
				status =  runHostDiscovery(context, identifications, producedCIType, patternType);
				break;
			case Application:
				if(context.getFindProcessStrategy() != FindProcessStrategy.NONE) {
					getProcess(context);
				}
				status =	runApplicationDiscovery(context, identifications, producedCIType, patternType);
				break;
			default:
				status = new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.IRRELEVANT_PATTERN_TYPE, patternType));
				fLogger.error(ExceptionCode.IRRELEVANT_PATTERN_TYPE.getMessage());
		}
		return status;
	}

	private OperationStatus runApplicationDiscovery(ExecutionContext context, List<Identification> identifications, CIType producedCIType, SaPatternModel.CpatternTypeEnum patternType) {
		// Application discovery cannot pick sections without an entry point, so it fails before
		// any section runs.
		if(context.getEntryPoint() == null) {
			fLogger.error(ExceptionCode.NO_PID_IN_APPLICATION_DISCOVERY.getMessage());
			return new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.NO_PID_IN_APPLICATION_DISCOVERY));
		}
		OperationStatus status = new OperationStatus();
		String entryPointType = context.getEntryPoint().getType();

		// Cloud discovery is assumed only when both "ldc" and "service_account" are set. In that
		// case every section runs regardless of the entry point type.
		boolean isCloudDiscovery = context.getAttribute("ldc") != null && context.getAttribute("service_account") != null;
		for (Identification identification : identifications)  {
			if(!isCloudDiscovery && !identification.match(entryPointType)) {
				continue;
			}
			status = runIdentificationSection(context, identification, producedCIType, patternType, status);
			if(status.isSuccessful()){
				return status;
			}
		}
		// Failed sections are added as children in runIdentificationSection, so no children means
		// no section ran. For example, if none of three sections matches the entry point type, the
		// result is NO_MATCHING_IDENTIFICATION_SECTIONS.
		if(status.getChildren().size() == 0){
			fLogger.newLogNode(ExceptionCode.NO_MATCHING_IDENTIFICATION_SECTIONS.getMessage(), 2, "Bad Pattern", DiscoveryLogNodeType.NONE, "", DiscoveryLogNodeStatus.FAILURE);
			fLogger.error(ExceptionCode.NO_MATCHING_IDENTIFICATION_SECTIONS.getMessage());
			status = new OperationStatus(OperationStatusType.FAILURE, new ConfigurationException(ExceptionCode.NO_MATCHING_IDENTIFICATION_SECTIONS));
			status.addIdentificationsStatus(status);
		}
		return status;
	}


	/**
	 * Sections are tried in order and the first success is returned. Otherwise the aggregate of
	 * all failures comes back, and for an empty list that is a fresh OperationStatus.
	 */
	private OperationStatus runHostDiscovery(ExecutionContext context, List<Identification> identifications, CIType producedCIType, SaPatternModel.CpatternTypeEnum patternType) {
		OperationStatus status = new OperationStatus();
		for (Identification identification : identifications)  {
			status = runIdentificationSection(context, identification, producedCIType, patternType, status);
			if(status.isSuccessful()) {
				return status;
			}
		}
		return status;
	}


	/**
	 * A success is returned on its own, which drops the failures gathered from earlier sections. A
	 * failure is added to the aggregate under the section's name and the aggregate is returned.
	 */
	private OperationStatus runIdentificationSection(ExecutionContext context,Identification identification, CIType producedCIType, SaPatternModel.CpatternTypeEnum patternType, OperationStatus aggregatedStatus) {
		OperationStatus status = executeIdentification(context, identification, producedCIType,patternType);
		// The log status is looked up by the status type's name, so every OperationStatusType that
		// reaches here needs a DiscoveryLogNodeStatus constant of the same name. Level 2 matches
		// the section node opened in executeIdentification.
		DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()),2);
		if (status.isSuccessful()) {
			return status;
		}
		aggregatedStatus.addStatus(identification.getName(), status);

		// Graceful termination is copied onto the aggregate, type and exception, so the caller
		// sees why the run stopped instead of a plain failure.
		if (status.getType().equals(OperationStatusType.GRACEFUL_TERMINATION)) {
			aggregatedStatus.setType(OperationStatusType.GRACEFUL_TERMINATION);
			aggregatedStatus.setException(status.getException());
		}

		return aggregatedStatus;
	}

	protected OperationStatus executeIdentification(ExecutionContext context, Identification identification, CIType ciType, SaPatternModel.CpatternTypeEnum patternType) {

		// The level-2 node opened here is the one whose status runIdentificationSection sets after
		// the steps finish.
		fLogger.newLogNode(null, 2, identification.getName(), DiscoveryLogNodeType.IDENTIFICATION_SECTION_TYPE, "");
		fLogger.debug("Executing identification: {0} [{1}]", identification, identification.getName());
		OperationStatus status;
		try {
			status = executeSteps(context, identification.getSteps());
		} catch (TaskTimeoutException e) {
			throw e;
		} catch (CategorizedException e) {
			status = new OperationStatus(OperationStatusType.FAILURE, e);
			fLogger.debug("Step failed: " + e.getMessage());
		} catch (Exception e) {
			String stackTrace = ExceptionUtils.getFullStackTrace(e);
			fLogger.error(e.getMessage() + "\n" + stackTrace);
			status = new OperationStatus(OperationStatusType.FAILURE, new UnknownException(e.getMessage() + "\n" + stackTrace));
		}
		// If the steps gave no step name, the context's current step is used, so a failure points
		// at the step that was running.
		if (StringUtil.nil(status.getStepName())) {
			status.setStepName(context.getCurrentStep());
		}

		return status;

	}


	protected void prepareDataFromContext(ExecutionContext context, CIType ciType, SaPatternModel.CpatternTypeEnum patternType) {

		// Before records are built, an empty main CI table is replaced by one CI made from the
		// metadata's first CI type.
		if (needsBackwardCompatibility(context)) {
			makeBackwardCompatible(context);
		}
		fFileTrackingExecutor.execute(context);

		HorizontalDiscoveryResultTransformer hdResultTransformer = new HorizontalDiscoveryResultTransformer(patternType,ciType.getId(),(String)context.getAttribute(HOSTED_RELATION_TYPE) ,context.getKnowledgeBase());

        // CIs are created first, then relations and references, which use the same transformer.
        LanguagePattern.createMultipleCI(context,context.getKnowledgeBase(),hdResultTransformer);
		LanguagePattern.createRelations(context,context.getKnowledgeBase(),hdResultTransformer);
		LanguagePattern.createReferences(context,context.getKnowledgeBase(),hdResultTransformer);

		IPatternLibraryRemote remote = new PatternLibraryRemote();
		// Creating the lookup dtos needs the attributes of the lookup tables, so they are fetched remotely
		List<String> lookupTables = context.getWork().getLookupTableFromServer();
		// The remote lookup of table attributes is skipped when no tables are listed, and an empty
		// map is passed instead.
		Map<String, List<String>> lookUpTablesAttributes = lookupTables.isEmpty() ? new HashMap<>() :  remote.getNonCITypesAttributes(lookupTables);
		LanguagePattern.createLookupObjects(context, hdResultTransformer,lookUpTablesAttributes);
        LanguagePattern.createLookup(context, hdResultTransformer);

		List<String> relatedTable = context.getWork().getRelatedTableFromServer();
		Map<String, List<String>> relatedTablesAttributes = relatedTable.isEmpty() ? new HashMap<>() :  remote.getNonCITypesAttributes(relatedTable);
		LanguagePattern.createRelatedObjects(context, hdResultTransformer,relatedTablesAttributes);
		LanguagePattern.createRelated(context, hdResultTransformer);

        // The transformer is stored on the discovery result so that later stages can read the
        // produced records.
        context.getDiscoveryResult().setHdResultTransformer(hdResultTransformer);
		addDataToDiscoLogs(hdResultTransformer.getCisAsList(),hdResultTransformer.getReferences(),hdResultTransformer.getRelations());
	}

	protected void makeBackwardCompatible(ExecutionContext context) {

		// Only the first CI type in the pattern metadata is used, so that list must not be empty.
		CIType ciType = (CIType)context.getKnowledgeBase().getCITypes().get(fMetadata.getCiTypes().get(0));
		CiDTO ci = LanguagePattern.createCI(context, ciType, context.getKnowledgeBase());
		ci.buildGlideRecordMap();
		StringMap ciMap = ci.getGlideRecordMap();
		// A CI with no name gets the CI type's display name. The single CI is then stored as a
		// one-element list under the type's name.
		if(StringUtil.nil((String) ciMap.get("name"))) {
			ciMap.put("name", ciType.getDisplayName());
		}
		ArrayList<HashMap> cis = new ArrayList<HashMap>();
		cis.add(ciMap);
		context.setAttribute(ciType.getName(),cis );
	}

	/**
	 * Returns false when "pattern_cit_id" is missing or the main table holds a non-empty map. It
	 * returns true when the table is absent, is not an ArrayList or is an empty list. For example,
	 * [{}] resets the attribute to an empty list and returns true, and ["x"] returns true because
	 * only Map entries are checked.
	 */
	protected boolean needsBackwardCompatibility(ExecutionContext context) {
		Map<String, Serializable> attributes = context.getAttributes();

		if(!attributes.containsKey("pattern_cit_id")) {
			return false;
		}

		String mainCiType = String.valueOf(attributes.get("pattern_cit_id"));
		Serializable mainTable = null;
		if(attributes.containsKey(mainCiType)) {
			mainTable = attributes.get(mainCiType);
		}

		if(mainTable instanceof  ArrayList){
			List list = (ArrayList)mainTable;

			if(list.size() == 0) {
				return true;
			}
		 	boolean hasEmptyMap = false;
		 	for(int i = 0; i < ((ArrayList) mainTable).size(); i++) {
		 		Object object = list.get(i);
		 		if(object instanceof Map) {
		 			Map map = (Map)object;

		 			if(map.size() != 0) {
		 				return false;
					}
					hasEmptyMap = true;
				}
			}
			if(hasEmptyMap) {
				context.setAttribute(mainCiType, new ArrayList<>());
			}
		}

		return true;
	}

	/**
	 * Log nodes are written in the order CIs, relations, references, whatever the order of the
	 * arguments.
	 */
	protected void addDataToDiscoLogs(List<SingleEntryDTO> list,List<ReferenceDTO> references,List<RelationDTO> relations){
		makeDiscoLog("Creating CI",list);
		makeDiscoLog("Creating Relations",relations);
		makeDiscoLog("Creating References",references);
	}

	private void makeDiscoLog(String stepName, List<?> list) {
		String s = getListAsString(list);
		// An empty list joins to an empty string, so no node is created for it.
		if(StringUtil.notNil(s)){
			fLogger.newLogNode(s, 1, stepName, DiscoveryLogNodeType.NONE, "");
		}
	}

	private String getListAsString(List<?> list){
		// Each element's toString becomes one line of the log node.
		return list.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	@Override
	public void waitForFileSync(ExecutionContext context) {
		super.waitForFileSync(context);
	}
}
