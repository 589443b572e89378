/*
 * Reads a value from the context: "$name" or "name" is a context variable, "table[].field" is a
 * column of a table (evaluated per row when a row is given, else as the list of column values).
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetParameterValueClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    private String expression;

    public GetParameterValueClosure() {
    }

    public GetParameterValueClosure(String expression) {
        this.expression = expression;
    }

    /** The value for one row of the table the expression names. */
    public Object valueOf(ExecutionContext ctx, Map<String, Serializable> row) {
        int i = expression.indexOf("[].");
        if (i < 0 || row == null)
            return function(ctx);
        return row.get(expression.substring(i + 3));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object function(ExecutionContext ctx) {
        String expr = expression.startsWith("$") ? expression.substring(1) : expression;
        int i = expr.indexOf("[].");
        if (i < 0)
            return ctx.getAttribute(expr);
        List<Object> values = new ArrayList<Object>();
        Object table = ctx.getAttribute(expr.substring(0, i));
        if (table instanceof List) {
            for (Object row : (List<Object>) table) {
                if (row instanceof Map)
                    values.add(((Map<String, Object>) row).get(expr.substring(i + 3)));
            }
        }
        return values;
    }
}
