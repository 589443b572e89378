/*
 * Runs one command line to completion and keeps everything it writes to standard output in a
 * buffer (standard error is kept separately), for helpers that parse a tool's output afterwards.
 */
package com.quavonia.mid.probe.winexec.util;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BufferedStreamProcessRunner {
    private final StringBuilder fOutput = new StringBuilder();
    private final StringBuilder fError = new StringBuilder();

    /** Returns the process exit code, or -1 if the process could not be started. */
    public int runCommand(String commandLine) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(out, err));
        int code;
        try {
            code = executor.execute(CommandLine.parse(commandLine));
        } catch (ExecuteException e) {
            code = e.getExitValue();
        } catch (IOException e) {
            fError.append(e.getMessage());
            code = -1;
        }
        fOutput.append(out.toString());
        fError.append(err.toString());
        return code;
    }

    public StringBuilder getOutputStringBuilder() {
        return fOutput;
    }

    public StringBuilder getErrorStringBuilder() {
        return fError;
    }
}
