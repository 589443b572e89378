/*
 * Fetches pattern library data from the instance's REST API in namespace "now" under
 * "pattern_library", one resource name per lookup. Every call goes through getResult, which issues
 * a GET with the requested Accept type, retries on error and returns the body or null. Each public
 * method then turns that body into XML, a map or a list. JSON lookups fall back to empty
 * collections when the body is null, and list and map lookups also fall back when it is malformed.
 * The XML lookups and getAllTrackedFileDefinitions pass the failure on to the caller.
 */
package com.draritra.sw.kb;

import com.glide.collections.StringMap;
import com.glide.util.CollectionUtil;
import com.glide.util.InstanceRESTClient;
import com.glide.util.Log;
import com.glide.util.XMLUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.dto.CmdbMetadataRulesDTO;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.pd.dto.CustomOperationDTO;
import com.draritra.sw.pd.dto.CustomParsingStrategyDTO;
import com.draritra.sw.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class PatternLibraryRemote implements IPatternLibraryRemote {

	private static DiscoLog fLogger = DiscoLog.getLogger(PatternLibraryRemote.class);
	
	private static final String API_NAMESPACE = "now";
	private static final String API_ID = "pattern_library";
	private static final String GET_CI_TYPES = "GetCITypes";
	private static final String GET_PATTERN_FIELDS = "GetPatternFields";
	private static final String GET_CUSTOM_OPERATIONS = "GetCustomOperations";
	private static final String GET_CUSTOM_PARSING_STRATEGIES = "GetCustomParsingStrategies";
	private static final String GET_DISABLED_APPL_LIBS = "GetDisabledApplLibs";
	private static final String GET_DISABLED_DEVICE_INFO_LIBS = "GetDisabledDeviceInfoLibs";
	private static final String GET_PATTERN_EXTENSIONS = "GetPatternExtensions";
	private static final String GET_ALL_UPLOADED_FILES = "GetAllUploadedFiles";
	private static final String GET_ALL_TRACKED_FILE_DEFINITIONS ="GetAllTrackedFileDefinitions";
	private static final String GET_METADATA_RULES = "GetMetadataRules";
	private static final String GET_NON_CI_TYPE_ATTRIBUTES = "GetNonCITypeAttributes";

	@Override
	public Document getCITypes() {
		String result = getResult(GET_CI_TYPES, "application/xml");
		return XMLUtil.parse(result);
	}

	@Override
	public Map<String, StringMap> getPatternFields() {
		String result = getResult(GET_PATTERN_FIELDS, "application/json");
		if (result == null)
			return Maps.newHashMap();
		// The cast is unchecked: the map's values are whatever JSONUtil builds for each entry, and
		// nothing here checks that they are StringMap.
		return (Map<String, StringMap>)JSONUtil.fromJSON(result, HashMap.class);
	}

	@Override
	public List<CustomOperationDTO> getCustomOperations() {
		return getJSONListResult(GET_CUSTOM_OPERATIONS);
	}
	@Override
	public List<CustomParsingStrategyDTO> getCustomParsingStrategies() {
		return getJSONListResult(GET_CUSTOM_PARSING_STRATEGIES);
	}
	
	@Override
	public CmdbMetadataRulesDTO getMetaDataRules() {
		String result = getResult(GET_METADATA_RULES, "application/json", null);
		if (result == null)
			return new CmdbMetadataRulesDTO();
		else
			return JSONUtil.fromJSON(result, CmdbMetadataRulesDTO.class);
	}

	@Override
	public List<LinkedHashMap<String, String>> getAllTrackedFileDefinitions(StringMap params) {
		String result = getResult(GET_ALL_TRACKED_FILE_DEFINITIONS,  "application/json",  params);
		if (result == null)
			return null;
		// Unlike the other JSON lookups, a failed request yields null here rather than an empty
		// list.
		return (List<LinkedHashMap<String, String>>) JSONUtil.fromJSONPlain(result, ArrayList.class);
	}
	
	/**
	 * The cast to List<T> is unchecked, so this method does not convert elements to T; a null body
	 * or an IllegalArgumentException from parsing both give a new empty list.
	 */
	private <T> List<T> getJSONListResult(String uri, StringMap params) {
		String result = getResult(uri, "application/json",	 params);
		if (result == null) {
			return Lists.newArrayList();
		}
		try {
			return (List<T>) JSONUtil.fromJSON(result, ArrayList.class);
		} catch (IllegalArgumentException e) {
			Log.error("The returned result format is not valid: " + e.getMessage());
			return Lists.newArrayList();
		}
	}
	
	private <T> List<T> getJSONListResult(String uri) {
		return getJSONListResult(uri, null);
	}
	
	private Map<String, List<String>> getJSONMapResult(String uri) {
		String result = getResult(uri, "application/json", null);
		if (result == null) {
			return Maps.newHashMap();
		}
		try {
			Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
			Map<String,String> map = (Map<String, String>) JSONUtil.fromJSON(result, HashMap.class);
			// Each value of the outer map is itself a JSON array string parsed a second time, so
			// {"t":"[\"a\"]"} becomes t mapped to [a].
			for (String table: map.keySet())
				returnMap.put(table, JSONUtil.fromJSON(map.get(table), ArrayList.class));
			return returnMap;
		} catch (IllegalArgumentException e) {
			Log.error("The returned result format is not valid: " + e.getMessage());
			return Maps.newHashMap();
		}
	}

	@Override
	public Document getAllUploadedFiles() {
		String result = getResult(GET_ALL_UPLOADED_FILES, "application/xml");
		return XMLUtil.parse(result);
	}

	@Override
	public Map<String, List<String>> getNonCITypesAttributes(List<String> tableNames) {
		// Table names are joined into one path segment, so [a, b] requests
		// GetNonCITypeAttributes/a,b.
		return getJSONMapResult(GET_NON_CI_TYPE_ATTRIBUTES + "/" + StringUtils.join(tableNames, ','));
	}
	
	private String getResult(String resource, String responseContentType,  StringMap params) {
		InstanceRESTClient client = new InstanceRESTClient(API_NAMESPACE, API_ID, resource);
		// Each entry becomes a request parameter; a null or empty map adds none.
		if (!CollectionUtil.isEmpty(params)){
			for (Map.Entry<String,String> paramEntry: params.entrySet()){
				client.addParameter(paramEntry.getKey(), paramEntry.getValue());
			}
		}
	
		String url = client.getURL();
		int retries = 0;
		// Counts retries after the first GET, so the default of 2 allows up to three GETs in all.
		int RETRY_COUNT = Config.get().getIntProperty(
				MIDConfigParameter.PATTERN_LIBRARY_REMOTE_RETRIES, 2);

		long start = System.currentTimeMillis();

		client.setAccept(responseContentType);
		client.get();

		// retries is incremented in the test, so with RETRY_COUNT 2 the loop runs for retries 1
		// and 2 and stops when 2 < 2 fails.
		while (client.haveError() && retries++ < RETRY_COUNT) {
			long thisAttemptStart = System.currentTimeMillis();
			Log.warn("attempt " + retries + " to " + url + " failed.");

			client.get();
			Log.debug(url + " took " + (System.currentTimeMillis() - thisAttemptStart) + " ms");
		}

		Log.debug(url + " took " + (System.currentTimeMillis() - start) + " ms");

		// Only the last attempt's error decides; a success on any retry returns its body.
		if (client.haveError()) {
			fLogger.warn("All calls to " + url + " failed. " + client.getErrorMessage());
			return null;
		}
		return client.getResponseBody();
	}
	
	private String getResult(String resource, String responseContentType) {
		return getResult(resource,responseContentType, null);
	}

	@Override
	public Set<String> getDisabledDeviceInfoLibs() {
		return new HashSet<String>(this.<String>getJSONListResult(GET_DISABLED_DEVICE_INFO_LIBS));
	}

	@Override
	public Set<String> getDisabledApplLibs() {
		return new HashSet<String>(this.<String>getJSONListResult(GET_DISABLED_APPL_LIBS));
	}
	
	@Override
	public Map<String, List<String>> getExtensions() {
		String result = getResult(GET_PATTERN_EXTENSIONS, "application/json", null);
		if (result == null)
			return Maps.newHashMap();
		Map<String, List<String>> map = null;
		try {
			map = (Map<String, List<String>>) JSONUtil.fromJSON(result, HashMap.class);
		} catch (IllegalArgumentException e) {
			Log.error("The returned result format is not valid: " + e.getMessage());
			return Maps.newHashMap();
		}

		return map;
	}


}
