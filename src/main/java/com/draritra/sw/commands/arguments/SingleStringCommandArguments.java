/*
 * Command arguments made of one string (a path, host, OID, key...).
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class SingleStringCommandArguments extends BaseCommandArguments {

    private final String value;

    public SingleStringCommandArguments(ExecutionContext context, String value) {
        super(context);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
