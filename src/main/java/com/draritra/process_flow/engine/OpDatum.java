/*
 * What one operation run gets: the operation id, its scope and its inputs with plan-value
 * references resolved.
 */
package com.draritra.process_flow.engine;

import java.util.Map;

public class OpDatum {
    private final String fId;
    private final String fScope;
    private final Map<String, Object> fInputs;

    public OpDatum(String id, String scope, Map<String, Object> inputs) {
        fId = id;
        fScope = scope;
        fInputs = inputs;
    }

    public String id() {
        return fId;
    }

    public String scope() {
        return fScope;
    }

    public Map<String, Object> inputs() {
        return fInputs;
    }
}
