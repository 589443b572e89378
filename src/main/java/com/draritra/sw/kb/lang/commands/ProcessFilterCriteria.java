/*
 * Process attribute a process list filter applies to.
 */
package com.draritra.sw.kb.lang.commands;

public enum ProcessFilterCriteria {
    PROCESS_ID, PARENT_PROCESS_ID, EXECUTABLE, EXECUTABLE_PATH, COMMAND_LINE, WORKING_DIR, LISTENS_ON_PORT;

    public boolean equals(ProcessFilterCriteria other) {
        return this == other;
    }
}
