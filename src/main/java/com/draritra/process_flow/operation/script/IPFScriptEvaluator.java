/*
 * Evaluates a flow script; returns the script's result, its outputs object, or the exception the
 * evaluation ended with.
 */
package com.draritra.process_flow.operation.script;

import com.draritra.process_flow.engine.OpDatum;

public interface IPFScriptEvaluator {
    Object runScript(Script script, OpDatum opDatum);
}
