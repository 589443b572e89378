/*
 * Builds one pre-resolution record per non-empty discovered CI. Each record carries the pattern's
 * tracked file definitions for the CI's type, plus definitions derived from related tracked-file
 * CIs. First, relations whose child is a tracked-file type are collected and removed from the
 * context's relation tables. Those relations are then grouped by parent type and parent index into
 * a table. The CIs are walked by type and position, combining both sources of definitions.
 * Tracked-file CIs themselves never receive records.
 */
package com.draritra.sw.tracked_file.process;

import com.glide.util.CollectionUtil;
import com.google.common.collect.ForwardingTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.ndl.NdlUtils;
import com.draritra.sw.tracked_file.ContextTrackedFileDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Responsible for creating pre tracked resolution records according to the appropriate CI type and tracked file definitions in the pattern, or by CTXTrackedFile CIs
 */
public class PreTrackedFileResolutionHandler {

  private static DiscoLog fLogger = DiscoLog.getLogger(PreTrackedFileResolutionHandler.class);

  /**
   * Tracked-file types are detected through `isInstanceOf` on the knowledge base, so subtypes of
   * this table match too.
   */
  private static String CMDB_CI_CONFIG_FILE_TRACKED = "cmdb_ci_config_file_tracked";

  /**
   * Retrieve tracked files to resolve according to an existing patttern.
   * Standard tracked files are matched by CI type.
   * Context tracked files are matched according to relations.
   * @param pattern - the pattern related to the discovery context
   * @param ctx - Execution context
   * @return a list of records that contain all Tracked file definitions that are relevant to each CI type found in the DCP
   */
  public List<PreTrackedFileResolutionRecord> getPreResolutionRecords(LanguagePattern pattern, ExecutionContext ctx) {
    Map<String, List<Map<String, Serializable>>> ciType2Ci = ctx.getCis();
    // Has a side effect on the context: matching relations are removed from
    // `ctx.getRelationTables()`, so this runs once per context.
    CiTypeToCiToFilesTable ciType2Ci2Files = getCiTypeToCiToFiles(ciType2Ci, ctx);
    return getPreResolutionRecords(pattern, ciType2Ci, ciType2Ci2Files, ctx);
  }

  private List<PreTrackedFileResolutionRecord> getPreResolutionRecords(LanguagePattern pattern, Map<String, List<Map<String, Serializable>>> ciType2Ci, CiTypeToCiToFilesTable ciType2Ci2Files, ExecutionContext ctx) {
    List<PreTrackedFileResolutionRecord> preResolutionRecords = Lists.newArrayList();

    for (String ciType : ciType2Ci.keySet()) {
      // Tracked-file CIs only serve as sources of context definitions and are never resolved
      // themselves.
      if (ctx.getKnowledgeBase().isInstanceOf(ciType, CMDB_CI_CONFIG_FILE_TRACKED)) {
        continue;
      }
      List<Map<String, Serializable>> cis = ciType2Ci.get(ciType);
      if (CollectionUtil.isEmpty(cis)) {
        continue;
      }
      List<TrackedFileDefinition> externalDefinitions = pattern.getTrackedFileDefinitions(ciType);
      Map<Integer, List<TrackedFileDefinition>> ci2ContextDefinitions = ciType2Ci2Files.row(ciType);
      // A type is skipped only when it has neither pattern definitions nor any CI with related
      // tracked files.
      if (CollectionUtil.isEmpty(externalDefinitions) && CollectionUtil.isEmpty(ci2ContextDefinitions)) {
        fLogger.debugex(String.format("No tracked file definitions found for CI Type %s", ciType));
        continue;
      }
      // The loop counter is the CI index that relations refer to via "parentTableIndex", so list
      // order must match the relation data.
      for (int ciIndex = 0; ciIndex < cis.size(); ciIndex++) {
        Map<String, Serializable> ci = cis.get(ciIndex);
        if (CollectionUtil.isEmpty(ci)) {
          fLogger.debugex(String.format("No data for CI of type %s, skipping resolution", ciType));
          continue;
        }

        PreTrackedFileResolutionRecord preResolutionRecord = new PreTrackedFileResolutionRecord();
        preResolutionRecord.setCiType(ciType);
        preResolutionRecord.setCiData(ci);
        preResolutionRecord.setCiIndex(ciIndex);
        // Pattern definitions come first, and context ones are appended after them. The resolver
        // keeps the first definition seen for a path unless a later one saves content.
        if (externalDefinitions != null) {
          preResolutionRecord.getDefinitions().addAll(externalDefinitions);
        }
        List<TrackedFileDefinition> contextDefinitions = ci2ContextDefinitions.get(ciIndex);
        if (contextDefinitions != null) {
          preResolutionRecord.getDefinitions().addAll(contextDefinitions);
        }

        preResolutionRecords.add(preResolutionRecord);
      }
    }

    return preResolutionRecords;
  }

  /*
   * Retrieve CTXTrackedFiles related to CIs
   */
  private CiTypeToCiToFilesTable getCiTypeToCiToFiles(Map<String, List<Map<String, Serializable>>> ciType2Ci, ExecutionContext ctx) {

    Map<String, List<Map<String, String>>> relationTables = ctx.getRelationTables();

    List<Map<String, String>> allTrackedFileRelations = Lists.newArrayList();
    relationTables.values().forEach(relations -> {
      List<Map<String, String>> trackedFileRelations = getTrackedFileRelations(relations, ctx.getKnowledgeBase());
      allTrackedFileRelations.addAll(trackedFileRelations);
      // Removal uses map equality, so duplicate identical relations are all removed at once.
      relations.removeAll(trackedFileRelations);
    });

    CiTypeToCiToFilesTable ciType2Ci2Files = new CiTypeToCiToFilesTable();
    for (Map<String, String> relation : allTrackedFileRelations) {
      String ctxTrackedFileCiType = relation.get("childTableName");
      List<Map<String, Serializable>> ctxTrackedFiles = ciType2Ci.get(ctxTrackedFileCiType);
      //Get related CTXTrackedFile
      int ctxTrackedFileIndex = Integer.parseInt(relation.get("childTableIndex"));
      // Relations pointing past the end of the child list are skipped.
      if (ctxTrackedFiles.size() <= ctxTrackedFileIndex) {
        continue;
      }
      Map<String, Serializable> ctxTrackedFile = ctxTrackedFiles.get(ctxTrackedFileIndex);
      ContextTrackedFileDefinition definition = toContextTrackedFileDefinition(ctxTrackedFileCiType, ctxTrackedFile);

      String ciType = relation.get("parentTableName");
      Integer ciIndex = Integer.parseInt(relation.get("parentTableIndex"));
      // Creates the list on first use. Several tracked files related to one CI accumulate in that
      // CI's list.
      if (!ciType2Ci2Files.contains(ciType, ciIndex)) {
        ciType2Ci2Files.put(ciType, ciIndex, Lists.newArrayList());
      }
      ciType2Ci2Files.get(ciType, ciIndex).add(definition);
    }
    return ciType2Ci2Files;
  }

  private List<Map<String, String>> getTrackedFileRelations(List<Map<String, String>> relations, PatternLibrary kb) {
    List<Map<String, String>> trackedFileRelations = Lists.newArrayList();
    relations.forEach(relation -> {
      if (isValidRelationToTrackedFile(relation, kb)) {
        trackedFileRelations.add(relation);
      }
    });
    return trackedFileRelations;
  }

  private boolean isValidRelationToTrackedFile(Map<String, String> relation, PatternLibrary kb) {
    String child = relation.get("childTableName");
    return kb.isInstanceOf(child, CMDB_CI_CONFIG_FILE_TRACKED);
  }

  /*
   * Convert a CTXTrackedFile to a file definition, to be resolved later
   */
  private ContextTrackedFileDefinition toContextTrackedFileDefinition(String trackedFileCiType, Map<String, Serializable> trackedFile) {
    ContextTrackedFileDefinition definition = new ContextTrackedFileDefinition();
    // The name is escaped with `NdlUtils` and wrapped in double quotes, so it is treated as a
    // quoted literal path expression. For example, /etc/app.conf becomes "/etc/app.conf".
    definition.setFilePath(String.format("\"%s\"", NdlUtils.escapeValue(String.valueOf(trackedFile.get("name")))));
    String saveContentValue = String.valueOf(trackedFile.get("save_content"));
    // Saving content defaults to on. Only a case-insensitive "false" disables it, and a missing
    // value becomes "null", which is not "false", so it saves.
    definition.setSaveContent(!"false".equalsIgnoreCase(saveContentValue));
    definition.setAttributes(trackedFile);
    definition.setTrackedFileCiType(trackedFileCiType);
    return definition;
  }

  /*
   * Maps between CI type and CI, and between the CI and its related file definitions found by CTXTrackedFiles
   */
  private static class CiTypeToCiToFilesTable extends ForwardingTable<String, Integer, List<TrackedFileDefinition>> {

    /**
     * Rows are CI type names, columns are CI indexes, and cells are definitions from related
     * tracked-file CIs. Cells missing from a row read as null.
     */
    private Table<String, Integer, List<TrackedFileDefinition>> fDelegate = HashBasedTable.create();

    @Override
    protected Table<String, Integer, List<TrackedFileDefinition>> delegate() {
      return fDelegate;
    }
  }

}
