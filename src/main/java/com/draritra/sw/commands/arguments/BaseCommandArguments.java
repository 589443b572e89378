/*
 * Arguments of a discovery command; every command gets the execution context it runs in.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class BaseCommandArguments {

    private final transient ExecutionContext context;

    public BaseCommandArguments(ExecutionContext context) {
        this.context = context;
    }

    @JsonIgnore
    public ExecutionContext getContext() {
        return context;
    }
}
