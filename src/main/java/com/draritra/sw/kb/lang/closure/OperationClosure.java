/*
 * Base of the operations a pattern step runs. Concrete closures are stored in patterns and
 * debugger tasks as JSON, told apart by their "@type" name. Local attributes carry per-step
 * settings such as the cache flag.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = EvalClosure.class, name = "eval"),
        @JsonSubTypes.Type(value = CredentialsClosure.class, name = "credentials"),
        @JsonSubTypes.Type(value = UnchangeUserClosure.class, name = "unchange_user"),
        @JsonSubTypes.Type(value = LibraryReferenceClosure.class, name = "library_reference"),
        @JsonSubTypes.Type(value = FilterTableClosure.class, name = "filter_table"),
        @JsonSubTypes.Type(value = MergeTableRelationClosure.class, name = "merge_table_relation"),
        @JsonSubTypes.Type(value = GetParameterValueClosure.class, name = "get_parameter_value") })
public abstract class OperationClosure implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Serializable> localAttributes = new HashMap<String, Serializable>();

    public Object getLocalAttribute(String name) {
        return localAttributes.get(name);
    }

    public void setLocalAttribute(String name, Serializable value) {
        localAttributes.put(name, value);
    }

    /** Runs the operation; steps return an OperationStatus. */
    public abstract Object function(ExecutionContext ctx);
}
