/*
 * A pattern of the pattern language: identification, connection and library steps, the CI type
 * it produces and the OS it applies to. The static methods turn the tables a pattern filled in the
 * execution context into the discovery result (CIs, relations, references, lookups, related).
 */
package com.draritra.sw.kb.pattern;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.discovery.HorizontalDiscoveryResultTransformer;
import com.draritra.sw.dto.CiDTO;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.kb.lang.closure.MergeTableRelationClosure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanguagePattern implements Pattern, Serializable {

    private static final long serialVersionUID = 1L;

    /** Relation-table rows with this key are references (the key holds the reference field). */
    public static final String REFERENCE_FIELD = "referenceField";

    private String id;
    private String sysId;
    private String name;
    private String patternType;
    private String producedCITypeIdentifier;
    private boolean enforceProcessClassification;
    private List<String> osFamilies = new ArrayList<String>();
    private List<String> osTypes = new ArrayList<String>();
    private List<Identification> identifications = new ArrayList<Identification>();
    private List<ConnectionSection> connections = new ArrayList<ConnectionSection>();
    private List<Step> steps = new ArrayList<Step>();
    private Map<String, List<TrackedFileDefinition>> trackedFileDefinitions = new LinkedHashMap<String, List<TrackedFileDefinition>>();

    @Override
    public String getId() { return id != null ? id : sysId; }
    public String getSysId() { return sysId; }
    public String getName() { return name; }
    public String getPatternType() { return patternType; }
    public String getProducedCITypeIdentifier() { return producedCITypeIdentifier; }
    public boolean isEnforceProcessClassification() { return enforceProcessClassification; }
    public List<Identification> getIdentifications() { return identifications; }
    public List<ConnectionSection> getConnections() { return connections; }
    /** Steps of a library pattern (extensions and referenced libraries). */
    public List<Step> getSteps() { return steps; }

    public List<TrackedFileDefinition> getTrackedFileDefinitions(String ciType) {
        List<TrackedFileDefinition> defs = trackedFileDefinitions.get(ciType);
        return defs == null ? new ArrayList<TrackedFileDefinition>() : defs;
    }

    /** True when the pattern lists no OS family/type or lists one of the given values. */
    public boolean appliesToOs(String osFamily, String osType, String osClass, String os) {
        boolean family = osFamilies.isEmpty() || osFamilies.contains(osFamily);
        boolean type = osTypes.isEmpty() || osTypes.contains(osType) || osTypes.contains(osClass) || osTypes.contains(os);
        return family && type;
    }

    public boolean hasIdentificationFor(String entryPointType) {
        for (Identification i : identifications) {
            if (i.match(entryPointType))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    // ---- building results from the context tables ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Serializable>> table(ExecutionContext ctx, String name) {
        List<Map<String, Serializable>> rows = new ArrayList<Map<String, Serializable>>();
        Object t = name == null ? null : ctx.getAttribute(name);
        if (t instanceof List) {
            for (Object row : (List<Object>) t) {
                if (row instanceof Map)
                    rows.add((Map<String, Serializable>) row);
            }
        }
        return rows;
    }

    /** The first row of the table of the given CI type, or null. */
    public static Map<String, Serializable> getMainCiAttributes(String ciType, ExecutionContext ctx) {
        List<Map<String, Serializable>> rows = table(ctx, ciType);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The main CI: the first row of the produced CI type's table. */
    public static CiDTO createCI(ExecutionContext ctx, CIType ciType, PatternLibrary kb) {
        String type = ciType != null ? ciType.getName() : (String) ctx.getAttribute("pattern_cit_id");
        return new CiDTO(type, getMainCiAttributes(type, ctx));
    }

    private static boolean isCiTable(String table, ExecutionContext ctx, PatternLibrary kb) {
        return table.equals(ctx.getAttribute("pattern_cit_id")) || (kb != null && kb.findCIType(table) != null);
    }

    /** Every row of every CI type table becomes a result item. */
    public static void createMultipleCI(ExecutionContext ctx, PatternLibrary kb, HorizontalDiscoveryResultTransformer t) {
        for (Map.Entry<String, List<Map<String, Serializable>>> e : ctx.getCis().entrySet()) {
            if (!isCiTable(e.getKey(), ctx, kb))
                continue;
            for (int i = 0; i < e.getValue().size(); i++)
                t.addCi(e.getKey(), i, e.getValue().get(i));
        }
    }

    public static void createRelations(ExecutionContext ctx, PatternLibrary kb, HorizontalDiscoveryResultTransformer t) {
        addAssociations(ctx, t, false);
    }

    public static void createReferences(ExecutionContext ctx, PatternLibrary kb, HorizontalDiscoveryResultTransformer t) {
        addAssociations(ctx, t, true);
    }

    private static void addAssociations(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t, boolean references) {
        for (List<Map<String, String>> rows : ctx.getRelationTables().values()) {
            for (Map<String, String> r : rows) {
                String field = r.get(REFERENCE_FIELD);
                if (references != (field != null))
                    continue;
                String parent = r.get(MergeTableRelationClosure.PARENT_TABLE);
                String child = r.get(MergeTableRelationClosure.CHILD_TABLE);
                int pi = Integer.parseInt(r.get(MergeTableRelationClosure.PARENT_INDEX));
                int ci = Integer.parseInt(r.get(MergeTableRelationClosure.CHILD_INDEX));
                if (references)
                    t.addReference(parent, pi, child, ci, field);
                else
                    t.addRelation(parent, pi, child, ci, r.get(MergeTableRelationClosure.RELATION_TYPE));
            }
        }
    }

    /** Keeps only the attributes the instance knows for each lookup table. */
    public static void createLookupObjects(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t, Map<String, List<String>> attributes) {
        filterTables(ctx, ctx.getWork().getLookupTableFromServer(), attributes);
    }

    /** Attaches the lookup table rows to the main CIs. */
    public static void createLookup(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t) {
        attach(ctx, t, ctx.getWork().getLookupTableFromServer());
    }

    public static void createRelatedObjects(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t, Map<String, List<String>> attributes) {
        filterTables(ctx, ctx.getWork().getRelatedTableFromServer(), attributes);
    }

    public static void createRelated(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t) {
        attach(ctx, t, ctx.getWork().getRelatedTableFromServer());
    }

    private static void filterTables(ExecutionContext ctx, List<String> tables, Map<String, List<String>> attributes) {
        if (tables == null || attributes == null)
            return;
        for (String name : tables) {
            List<String> allowed = attributes.get(name);
            if (allowed == null)
                continue;
            ArrayList<Map<String, Serializable>> filtered = new ArrayList<Map<String, Serializable>>();
            for (Map<String, Serializable> row : table(ctx, name)) {
                Map<String, Serializable> f = new LinkedHashMap<String, Serializable>();
                for (Map.Entry<String, Serializable> e : row.entrySet()) {
                    if (allowed.contains(e.getKey()))
                        f.put(e.getKey(), e.getValue());
                }
                filtered.add(f);
            }
            ctx.setAttribute(name, filtered);
        }
    }

    private static void attach(ExecutionContext ctx, HorizontalDiscoveryResultTransformer t, List<String> tables) {
        if (tables == null)
            return;
        for (String name : tables) {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, Serializable> row : table(ctx, name)) {
                Map<String, String> r = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Serializable> e : row.entrySet())
                    r.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                rows.add(r);
            }
            if (!rows.isEmpty())
                t.addRelated(name, rows);
        }
    }
}
