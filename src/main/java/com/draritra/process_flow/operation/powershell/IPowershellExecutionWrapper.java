/*
 * Runs a PowerShell command with variables and returns its standard output.
 */
package com.draritra.process_flow.operation.powershell;

import com.draritra.process_flow.exception.OpException;

import java.util.Map;

public interface IPowershellExecutionWrapper {
    String execute(String command, Map<String, String> variables, long timeoutMs) throws OpException;
}
