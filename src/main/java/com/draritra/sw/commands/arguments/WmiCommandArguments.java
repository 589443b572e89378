/*
 * Arguments of WMI_QUERY: namespace (null for the default) and query.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class WmiCommandArguments extends BaseCommandArguments {

    private final String namespace;
    private final String query;

    public WmiCommandArguments(ExecutionContext context, String namespace, String query) {
        super(context);
        this.namespace = namespace;
        this.query = query;
    }

    public String getNamespace() { return namespace; }
    public String getQuery() { return query; }
}
