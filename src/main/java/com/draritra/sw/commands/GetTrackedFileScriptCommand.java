/*
 * Runs the GET_TRACKED_FILE command through a configured script: CommandScriptRunner receives the
 * script, the arguments' context and the arguments themselves, and is asked for a List result.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.TrackedFileCommandArguments;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This class implements the GetTrackedFile command type when an
 * extended command script is specified for it.
 */
public class GetTrackedFileScriptCommand implements IExtCommand<List<Map<String, Serializable>>,
        TrackedFileCommandArguments> {

    /**
     * Stays empty until setScript is called, so setScript must run before execute.
     */
    private String script = "";

    @Override
    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public List<Map<String, Serializable>> execute(TrackedFileCommandArguments input) {

        return CommandScriptRunner.runScript(this.script, input.getContext(), input, List.class);
    }

    @Override
    public CommandType<List<Map<String, Serializable>>, TrackedFileCommandArguments> getCommandType() {
        return CommandType.GET_TRACKED_FILE;
    }
}
