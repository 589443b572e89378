/*
 * Relates the rows of a parent table to the rows of a child table whose key fields hold equal
 * values, writing one row per pair into a relation table of the context. In "remove" mode child
 * rows that match no parent row are dropped from the child table.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeTableRelationClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    /** Keys of the rows written to relation tables. */
    public static final String PARENT_TABLE = "parentTableName";
    public static final String PARENT_INDEX = "parentTableIndex";
    public static final String CHILD_TABLE = "childTableName";
    public static final String CHILD_INDEX = "childTableIndex";
    public static final String RELATION_TYPE = "relationType";

    private String parentTable;
    private String parentField;
    private String childTable;
    private String childField;
    private String relationTable;
    private String mode;
    private String condition;
    private String relationType;

    public MergeTableRelationClosure() {
    }

    public MergeTableRelationClosure(String parentTable, String parentField, String childTable, String childField,
            String relationTable, String mode, String condition, String relationType) {
        this.parentTable = parentTable;
        this.parentField = parentField;
        this.childTable = childTable;
        this.childField = childField;
        this.relationTable = relationTable;
        this.mode = mode;
        this.condition = condition;
        this.relationType = relationType;
    }

    @Override
    public Object function(ExecutionContext ctx) {
        List<Map<String, Serializable>> parents = table(ctx, parentTable);
        List<Map<String, Serializable>> children = table(ctx, childTable);
        List<Map<String, String>> relations = ctx.getRelationTables().get(relationTable);
        if (relations == null) {
            relations = new ArrayList<Map<String, String>>();
            ctx.getRelationTables().put(relationTable, relations);
        }
        List<Map<String, Serializable>> kept = new ArrayList<Map<String, Serializable>>();
        for (Map<String, Serializable> child : children) {
            Object key = child.get(childField);
            boolean matched = false;
            for (int p = 0; key != null && p < parents.size(); p++) {
                if (key.equals(parents.get(p).get(parentField))) {
                    matched = true;
                    Map<String, String> rel = new HashMap<String, String>();
                    rel.put(PARENT_TABLE, parentTable);
                    rel.put(PARENT_INDEX, String.valueOf(p));
                    rel.put(CHILD_TABLE, childTable);
                    rel.put(CHILD_INDEX, String.valueOf(kept.size()));
                    rel.put(RELATION_TYPE, relationType);
                    relations.add(rel);
                }
            }
            if (matched || !"remove".equals(mode))
                kept.add(child);
        }
        ctx.setAttribute(childTable, new ArrayList<Map<String, Serializable>>(kept));
        return new OperationStatus(OperationStatusType.SUCCESS);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Serializable>> table(ExecutionContext ctx, String name) {
        List<Map<String, Serializable>> rows = new ArrayList<Map<String, Serializable>>();
        Object t = ctx.getAttribute(name);
        if (t instanceof List) {
            for (Object row : (List<Object>) t) {
                if (row instanceof Map)
                    rows.add((Map<String, Serializable>) row);
            }
        }
        return rows;
    }
}
