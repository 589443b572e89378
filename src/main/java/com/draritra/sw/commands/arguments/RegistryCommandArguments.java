/*
 * Arguments of REGISTRY: base key, key expression and the value names and types to read.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class RegistryCommandArguments extends BaseCommandArguments {

    private final String baseKey;
    private final String keyExpression;
    private final String[] valueNames;
    private final String[] valueTypes;

    public RegistryCommandArguments(ExecutionContext context, String baseKey, String keyExpression, String[] valueNames, String[] valueTypes) {
        super(context);
        this.baseKey = baseKey;
        this.keyExpression = keyExpression;
        this.valueNames = valueNames;
        this.valueTypes = valueTypes;
    }

    public String getBaseKey() { return baseKey; }
    public String getKeyExpression() { return keyExpression; }
    public String[] getValueNames() { return valueNames; }
    public String[] getValueTypes() { return valueTypes; }
}
