/*
 * Lets a MIDScript act as an IMidScript factory, building ad hoc scripts that carry the execution
 * context and the caller's variables as globals.
 */
package com.quavonia.mid.util;

import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptType;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.closure.IMidScript;

import java.util.Map;

public class MidScriptWrapper  extends MIDScript  implements IMidScript {
	public MidScriptWrapper(MIDScriptType type, String name, String script) {
		super(type, name, script);
	}

	@Override
	public IMidScript getScript(ExecutionContext ctx, String script,
			Map<String, Object> variables) 
	{
		// The script name is EvalClosure- plus the current step, or bare EvalClosure- when there
		// is none. The variables are set after CTX.
		String scriptNameSuffix = ctx.getCurrentStep() == null ? "" : ctx.getCurrentStep(); 
		MidScriptWrapper ms = new MidScriptWrapper(MIDScriptType.AD_HOC, "EvalClosure-" + scriptNameSuffix, script);
		ms.setGlobal("CTX", ctx);
		
		for (Map.Entry<String, Object> entry : variables.entrySet())
			ms.setGlobal(entry.getKey(), entry.getValue());
		
		return ms;
	}
}
