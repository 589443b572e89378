/*
 * Runs a flow script on the MID script engine. The script's input and output maps are copied into
 * fresh Rhino NativeObjects and bound as the globals "inputs" and "outputs" before evaluation. The
 * result is the evaluation exception when evaluation fails. It is the outputs object, holding
 * whatever the script wrote into it, when the script returns nothing. Otherwise it is the script's
 * own return value.
 */
package com.draritra.process_flow.script;

import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptType;
import com.draritra.process_flow.engine.OpDatum;
import com.draritra.process_flow.operation.script.IPFScriptEvaluator;
import com.draritra.process_flow.operation.script.Script;

import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Undefined;

public class MidPFScriptEvaluator implements IPFScriptEvaluator
{
  /**
   *
   * Public API *
   *
   */

  public Object runScript(Script script, OpDatum opDatum)
  {
    // The script inputs, exposed to the script as the "inputs" map.
    NativeObject inputsObject = convertToJsMap(script.getScriptInputs());

    // The script outputs, exposed to the script as the "outputs" map.
    NativeObject outputsObject = convertToJsMap(script.getScriptOutputs());

    MIDScript midScript = newMIDScript(script.getScript());

    midScript.setGlobal("inputs", inputsObject);
    midScript.setGlobal("outputs", outputsObject);

    // evaluate the script and return the result
    Object scriptResponse = midScript.evaluate();
    if (midScript.isEvaluateError()) {
      // The exception is returned rather than thrown, so callers must inspect the result's type to
      // tell a failure from a value.
      return midScript.getEvaluateException();
    }
    //script response would be Undefined.instance if script does not have return statement
    if(scriptResponse instanceof Undefined) {
      // Rhino yields Undefined when the script has no return statement, so the populated outputs
      // map becomes the result.
      return outputsObject;
    }
    else{
      return scriptResponse;
    }
  }

  /**
   *
   * Private methods *
   *
   */

  private NativeObject convertToJsMap(Map map)
  {
    NativeObject answer = new NativeObject();
    Set<Map.Entry> mapEntries = map.entrySet();
    for (Map.Entry entry : mapEntries) {
      // Keys are converted with toString, so two keys with the same string form collapse into one
      // property, and the later entry in iteration order wins.
      String key = entry.getKey().toString();
      Object value = entry.getValue();
      answer.put(key, answer, value);
    }
    return answer;
  }

  MIDScript newMIDScript(String script){
    // A new MIDScript is built for every run, with the AD_HOC type and the "Flow Designer" label.
    return new MIDScript(MIDScriptType.AD_HOC, "Flow Designer", script);
  }
}
