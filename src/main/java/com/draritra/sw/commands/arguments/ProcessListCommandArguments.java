/*
 * Arguments of PROCESS_LIST: the process filters.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.commands.FilterArguments;

import java.util.List;

public class ProcessListCommandArguments extends BaseCommandArguments {

    private final List<FilterArguments> filter;

    public ProcessListCommandArguments(List<FilterArguments> filter, ExecutionContext context) {
        super(context);
        this.filter = filter;
    }

    public List<FilterArguments> getFilter() { return filter; }
}
