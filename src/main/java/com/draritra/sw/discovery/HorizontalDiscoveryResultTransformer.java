/*
 * Collects the items of a horizontal discovery result while the context tables are converted:
 * CIs (by table and row), relations and references between them, related records of the main
 * CIs and, for application patterns, the host CI; transform() builds the payload results.
 */
package com.draritra.sw.discovery;

import com.draritra.sw.dto.horizontal.ReferenceDTO;
import com.draritra.sw.dto.horizontal.RelationDTO;
import com.draritra.sw.dto.horizontal.ResultsDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.model.SaPatternModel;
import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HorizontalDiscoveryResultTransformer {

    private final SaPatternModel.CpatternTypeEnum patternType;
    private final String mainCiType;
    private final String hostedRelationType;
    private final PatternLibrary kb;
    private final List<SingleEntryDTO> cis = new ArrayList<SingleEntryDTO>();
    private final Map<String, Integer> itemIndex = new HashMap<String, Integer>();
    private final List<RelationDTO> relations = new ArrayList<RelationDTO>();
    private final List<ReferenceDTO> references = new ArrayList<ReferenceDTO>();
    private SingleEntryDTO hostCi;

    public HorizontalDiscoveryResultTransformer(SaPatternModel.CpatternTypeEnum patternType, String mainCiType,
            String hostedRelationType, PatternLibrary kb) {
        this.patternType = patternType;
        this.mainCiType = mainCiType;
        this.hostedRelationType = hostedRelationType;
        this.kb = kb;
    }

    public SaPatternModel.CpatternTypeEnum getPatternType() { return patternType; }
    public List<SingleEntryDTO> getCisAsList() { return cis; }
    public List<RelationDTO> getRelations() { return relations; }
    public List<ReferenceDTO> getReferences() { return references; }
    public PatternLibrary getKnowledgeBase() { return kb; }

    public void setHostCi(SingleEntryDTO hostCi) {
        this.hostCi = hostCi;
    }

    public void addCi(String table, int row, Map<String, Serializable> values) {
        StringMap map = new StringMap();
        for (Map.Entry<String, Serializable> e : values.entrySet()) {
            if (e.getValue() != null)
                map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        itemIndex.put(table + "#" + row, cis.size());
        cis.add(new SingleEntryDTO(table, map));
    }

    public void addRelation(String parentTable, int parentRow, String childTable, int childRow, String type) {
        Integer p = itemIndex.get(parentTable + "#" + parentRow);
        Integer c = itemIndex.get(childTable + "#" + childRow);
        if (p != null && c != null)
            relations.add(new RelationDTO(p, c, type));
    }

    public void addReference(String parentTable, int parentRow, String childTable, int childRow, String field) {
        Integer p = itemIndex.get(parentTable + "#" + parentRow);
        Integer c = itemIndex.get(childTable + "#" + childRow);
        if (p != null && c != null)
            references.add(new ReferenceDTO(p, c, field));
    }

    /** Attaches related records of a table to every main CI. */
    public void addRelated(String table, List<Map<String, String>> rows) {
        for (SingleEntryDTO ci : cis) {
            if (!ci.getClassName().equals(mainCiType))
                continue;
            Map<String, List<Map<String, String>>> related = ci.getRelated();
            if (related == null) {
                related = new LinkedHashMap<String, List<Map<String, String>>>();
                ci.setRelated(related);
            }
            related.put(table, rows);
        }
    }

    /** Adds the process information sent by the instance to every main CI. */
    public void addMainCIsProcessInfo(StringMap processInfo) {
        for (SingleEntryDTO ci : cis) {
            if (ci.getClassName().equals(mainCiType)) {
                for (Object key : processInfo.keySet())
                    ci.getValues().put(String.valueOf(key), processInfo.get(String.valueOf(key)));
            }
        }
    }

    /** The payload results; the host CI, when set, is added with a hosted-on relation from each main CI. */
    public ResultsDTO transform() {
        ResultsDTO results = new ResultsDTO();
        results.setMainCiType(mainCiType);
        for (SingleEntryDTO ci : cis)
            results.addItem(ci);
        for (RelationDTO r : relations)
            results.addRelation(r);
        for (ReferenceDTO r : references)
            results.addReference(r);
        if (hostCi != null) {
            int hostIndex = results.getItems().size();
            results.addItem(hostCi);
            for (int i = 0; i < cis.size(); i++) {
                if (cis.get(i).getClassName().equals(mainCiType) && hostedRelationType != null)
                    results.addRelation(new RelationDTO(i, hostIndex, hostedRelationType));
            }
        }
        return results;
    }
}
