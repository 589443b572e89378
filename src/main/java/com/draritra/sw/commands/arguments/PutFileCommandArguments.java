/*
 * Arguments of PUT_FILE: the MID-side file to copy to the target.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class PutFileCommandArguments extends BaseCommandArguments {

    private final String filePath;

    public PutFileCommandArguments(ExecutionContext context, String filePath) {
        super(context);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
