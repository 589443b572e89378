/*
 * The pattern library REST resources of the instance.
 */
package com.draritra.sw.kb;

import com.draritra.sw.dto.CmdbMetadataRulesDTO;
import com.draritra.sw.pd.dto.CustomOperationDTO;
import com.draritra.sw.pd.dto.CustomParsingStrategyDTO;
import com.glide.collections.StringMap;
import org.w3c.dom.Document;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IPatternLibraryRemote {
    Document getCITypes();

    Map<String, StringMap> getPatternFields();

    List<CustomOperationDTO> getCustomOperations();

    List<CustomParsingStrategyDTO> getCustomParsingStrategies();

    CmdbMetadataRulesDTO getMetaDataRules();

    List<LinkedHashMap<String, String>> getAllTrackedFileDefinitions(StringMap params);

    Document getAllUploadedFiles();

    Map<String, List<String>> getNonCITypesAttributes(List<String> tableNames);

    Set<String> getDisabledDeviceInfoLibs();

    Set<String> getDisabledApplLibs();

    Map<String, List<String>> getExtensions();
}
