/*
 * Runs PowerShell on the MID host (powershell on Windows, pwsh elsewhere). Variables are passed
 * as environment variables and read by the command as $env:NAME; a non-zero exit, a timeout or
 * a start failure fails the operation with the error output.
 */
package com.draritra.process_flow.operation.powershell;

import com.draritra.process_flow.exception.OpException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MidPowershellExecutionWrapper implements IPowershellExecutionWrapper {
    public String execute(String command, Map<String, String> variables, long timeoutMs) throws OpException {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        File out = null;
        File err = null;
        try {
            out = File.createTempFile("ps-out", ".txt");
            err = File.createTempFile("ps-err", ".txt");
            ProcessBuilder pb = new ProcessBuilder(windows ? "powershell.exe" : "pwsh", "-NoProfile",
                    "-NonInteractive", "-Command", command);
            if (variables != null)
                pb.environment().putAll(variables);
            pb.redirectOutput(out).redirectError(err);
            Process p = pb.start();
            if (!p.waitFor(timeoutMs > 0 ? timeoutMs : Long.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new OpException("PowerShell command timed out after " + timeoutMs + " ms");
            }
            String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            if (p.exitValue() != 0)
                throw new OpException("PowerShell exited with " + p.exitValue() + ": "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
            return stdout;
        } catch (IOException e) {
            throw new OpException("Unable to run PowerShell: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpException("Interrupted while running PowerShell");
        } finally {
            if (out != null)
                out.delete();
            if (err != null)
                err.delete();
        }
    }
}
