/*
 * Copies the rows of a context table that satisfy a predicate into a target table (which may be
 * the same table).
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.predicate.IsNotEmptyPredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterTableClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    private String sourceTable;
    private String targetTable;
    private IsNotEmptyPredicate predicate;

    public FilterTableClosure() {
    }

    public FilterTableClosure(String sourceTable, String targetTable, IsNotEmptyPredicate predicate) {
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.predicate = predicate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object function(ExecutionContext ctx) {
        ArrayList<Map<String, Serializable>> filtered = new ArrayList<Map<String, Serializable>>();
        Object table = ctx.getAttribute(sourceTable);
        if (table instanceof List) {
            for (Object row : (List<Object>) table) {
                if (row instanceof Map && predicate.test(ctx, (Map<String, Serializable>) row))
                    filtered.add((Map<String, Serializable>) row);
            }
        }
        ctx.setAttribute(targetTable, filtered);
        return new OperationStatus(OperationStatusType.SUCCESS);
    }
}
