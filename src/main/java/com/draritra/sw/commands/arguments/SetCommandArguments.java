/*
 * Command arguments made of a set of values.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import java.util.Set;
public class SetCommandArguments<T> extends BaseCommandArguments {

    private final Set<T> values;

    public SetCommandArguments(ExecutionContext context, Set<T> values) {
        super(context);
        this.values = values;
    }

    public Set<T> getValues() {
        return values;
    }
}
