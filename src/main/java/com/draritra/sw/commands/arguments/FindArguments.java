/*
 * Arguments of FIND_IN_FILES / FIND_IN_REGISTRY.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.FindParametersDTO;

public class FindArguments extends BaseCommandArguments {

    private FindParametersDTO params;

    public FindArguments(ExecutionContext context) {
        super(context);
    }

    public FindParametersDTO getParams() { return params; }
    public void setParams(FindParametersDTO params) { this.params = params; }
}
