/*
 * Row predicate that holds when the value read by a parameter closure is neither null nor blank.
 */
package com.draritra.sw.kb.lang.predicate;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.closure.GetParameterValueClosure;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class IsNotEmptyPredicate implements Serializable {

    private static final long serialVersionUID = 1L;

    private GetParameterValueClosure value;

    public IsNotEmptyPredicate() {
    }

    public IsNotEmptyPredicate(GetParameterValueClosure value) {
        this.value = value;
    }

    public boolean test(ExecutionContext ctx, Map<String, Serializable> row) {
        Object v = value.valueOf(ctx, row);
        if (v == null)
            return false;
        if (v instanceof Collection)
            return !((Collection<?>) v).isEmpty();
        return !String.valueOf(v).trim().isEmpty();
    }
}
