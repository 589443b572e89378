/*
 * For each resolution record, tags the parent CI data with an identifier built from its CI type
 * and index, builds one retrieval property per file path, asks the command manager for the files
 * and tags every returned file map with the same identifier. While building properties it records,
 * per parent CI type, the tracked file CI types requested. After all records are handled, each
 * child table is filtered to rows that carry an identifier, and parent and child rows are related
 * by matching that field. The type map lives on the instance and is never cleared, so it
 * accumulates across calls.
 */
package com.draritra.sw.tracked_file.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.closure.FilterTableClosure;
import com.draritra.sw.kb.lang.closure.GetParameterValueClosure;
import com.draritra.sw.kb.lang.closure.MergeTableRelationClosure;
import com.draritra.sw.kb.lang.predicate.IsNotEmptyPredicate;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.tracked_file.TrackedFileProperties;
import com.draritra.sw.tracked_file.TrackedFilePropertiesImpl;
import com.draritra.sw.tracked_file.dto.TrackedConfigFileDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves the tracked file definitions passed to it, and creates relations to them from the parent CI.
 */
public class TrackedFileRetriever {

	private static DiscoLog fLogger = DiscoLog.getLogger(TrackedFileRetriever.class);
	
	// The data from the resolution result and the retrieved tracked files will be matched according to this identifier
	public static String CI_2_FILE_IDENTIFIER_FIELD = "ci_to_file_identifier";
	
	// We are creating relations of type CI->Tracked file and this map will contain all such  CI types. This allows us to know
	// which table to use when creating relations to tracked files.
	private Map<String, Set<String>> fCiType2TrackedFileTypes = Maps.newHashMap();
	
	/**
	 * The CI classes representing the resolution result and the tracked files have to be related. This method relates freshly retrieved
	 * tracked files to the CI.</br>
	 * Currently it is done by the following pattern:</br>
	 * We mark each parent CI with a unique identifier, which is sent as a property to the scripts handling the tracked files along with the
	 * file path. We mark also every tracked file CI with said identifier. Then we create relations between them.
	 * 
	 * @param resolutionResult the {@link TrackedFileResolutionResult} whose records the tracked files are retrieved for
	 * @param ctx the execution context
	 */
	public void retrieveTrackedFiles(TrackedFileResolutionResult resolutionResult, ExecutionContext ctx){
		// A null or empty result returns before createRelations, so no filtering or relating
		// happens on this call, even for types recorded by earlier calls.
		if (resolutionResult == null || resolutionResult.getResolutionRecords().isEmpty()) {
			return;
		}
		fLogger.debugex(String.format("Retrieving tracked files for the following resolution: %s",resolutionResult));
		List<TrackedFileResolutionRecord> resolutionRecords = resolutionResult.getResolutionRecords(); 
		
		for(TrackedFileResolutionRecord resolutionRecord : resolutionRecords) {
			try {
				fLogger.debugex(String.format("Retrieving files for %s", resolutionRecord));
				//  We mark each parent CI with a unique identifier, which is sent as a property to the scripts handling the tracked files.
				String uniqueIdentifier = String.format("%s_%s", resolutionRecord.getCiType(), resolutionRecord.getCiIndex());
				// For example, CI type "x" at index 3 gives "x_3"; the value is written into the
				// record's own CI data map, which is what the parent rows are matched on later.
				resolutionRecord.getCiData().put(CI_2_FILE_IDENTIFIER_FIELD, uniqueIdentifier);
				// This step also registers the parent-to-file type pairs, so a pair stays
				// registered even if the retrieval call below throws.
				List<TrackedFileProperties> properties = prepareResolutionForRetrieval(resolutionRecord,ctx);
				fLogger.debugex(String.format("Retrieving files with the following properties: %s", properties));
				// The returned maps are tagged in place right after this call.
				List<Map<String, Serializable>> retrievedTrackedFiles = ctx.getCommandManager().getTrackedFile(properties, ctx);
				fLogger.debugex(String.format("Retrieved files: %s", retrievedTrackedFiles));
				// Marking every tracked file CI with the unique identifier
				retrievedTrackedFiles.forEach(f -> f.put(CI_2_FILE_IDENTIFIER_FIELD, uniqueIdentifier));
			} catch(Exception ex) {
				// Failures are only logged at debug level; the loop goes on with the next record
				// and relations are still created afterwards.
				fLogger.debugex(String.format("An error has occured while retrieving files for %s", resolutionRecord),ex);
			}
		}
		
		// Runs once after every record, so relations are built over the fully populated tables.
		createRelations(ctx);
	}
	
	private void createRelations(ExecutionContext ctx) {
		for (Map.Entry<String, Set<String>> entry : fCiType2TrackedFileTypes.entrySet()) {
			String parentType = entry.getKey();
			Set<String> trackedFileCiTypes = entry.getValue();
			for (String childType : trackedFileCiTypes) {
				// For example, parent type "a" and child type "b" give the table name
				// "a_to_b_relations".
				String relationTableName = String.format("%s_to_%s_relations", parentType, childType);
				// Filtering comes before merging so that only file rows with an identifier take
				// part in the match; a child type listed under several parent types is filtered
				// once per parent.
				removeOrphans(childType, ctx);
				fLogger.debugex(String.format("Creating relations to tracked configuration files of type %s", childType));
				//Relating parent and child CIs based on their unique identifiers, using the "remove" mode.
				MergeTableRelationClosure relationClosure = new MergeTableRelationClosure(parentType, CI_2_FILE_IDENTIFIER_FIELD, childType, CI_2_FILE_IDENTIFIER_FIELD, relationTableName, "remove", null, ctx.getFileTrackingInfo().getTrackedFilesRelType());
				relationClosure.function(ctx);
			}
		}
	}
	
	private void removeOrphans(String fileCiType, ExecutionContext ctx) {
		fLogger.debugex(String.format("Filtering for successfully retrieved tracked configuration files of type %s", fileCiType));
		// Filtering the table of file CIs by leaving only CIs with
		//non-empty CI_2_FILE_IDENTIFIER_FIELD 
		FilterTableClosure filterClosure = 
				new FilterTableClosure(fileCiType
									  ,fileCiType
									  ,new IsNotEmptyPredicate(new GetParameterValueClosure(String.format("%s[].%s",fileCiType,CI_2_FILE_IDENTIFIER_FIELD))));
		// Source and target table are both fileCiType, so the filtered rows replace the table's
		// contents under the same name.
		filterClosure.function(ctx);
	}

	private List<TrackedFileProperties> prepareResolutionForRetrieval(TrackedFileResolutionRecord resolutionRecord, ExecutionContext ctx) {
		List<TrackedFileProperties> properties = Lists.newArrayList();
		// Paths missing from this map yield null, which is passed on to loadCurrentFileProperties.
		Map<String, TrackedConfigFileDTO> trackedFiles = ctx.getFileTrackingInfo().getFilePathToDto();
		Set<String> filePaths = resolutionRecord.getFilePaths();
		filePaths.forEach(path -> {
			String ciType = resolutionRecord.getCiType();
			TrackedFileDefinition definition = resolutionRecord.getDefinition(path);
			String trackedFileCiType = definition.getTrackedFileCiType();
			// putIfAbsent followed by get guarantees the set exists; the set drops duplicate file
			// types from many paths or records.
			fCiType2TrackedFileTypes.putIfAbsent(ciType, Sets.newHashSet());
			fCiType2TrackedFileTypes.get(ciType).add(trackedFileCiType);
			// One properties object per path, in the set's iteration order.
			properties.add(toTrackedFileProperties(path, definition, trackedFiles.get(path), ctx));
		});
		return properties;
	}

	private TrackedFileProperties toTrackedFileProperties(String filePath, TrackedFileDefinition definition, TrackedConfigFileDTO trackedFile, ExecutionContext ctx) {
		TrackedFileProperties prop = new TrackedFilePropertiesImpl();
		// CI data comes from the definition for this path, while size limits come from the shared
		// file tracking info rather than the definition.
		prop.setData(definition.convertToCi(filePath, ctx));
		prop.setFilePath(filePath);
		prop.setSaveContent(definition.isSaveContent());
		prop.setMaxFileSize(ctx.getFileTrackingInfo().getMaxFileSize());
		prop.setSimplifiedComparisonMinSize(ctx.getFileTrackingInfo().getSimplifiedComparisonMinSize());
		// Receives the stored DTO for this path, which may be null when the path was not found
		// above.
		prop.loadCurrentFileProperties(trackedFile);
		return prop;
	}
	

}
