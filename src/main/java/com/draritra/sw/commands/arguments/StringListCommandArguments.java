/*
 * Command arguments made of a list of strings.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import java.util.List;
public class StringListCommandArguments extends BaseCommandArguments {

    private final List<String> values;

    public StringListCommandArguments(ExecutionContext context, List<String> values) {
        super(context);
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
