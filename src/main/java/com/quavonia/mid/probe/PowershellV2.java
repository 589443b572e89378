/*
 * Topic class for PowerShell runs (reached through PowershellProbe when the payload sets
 * rba_powershell_v2): runs the given scripts through PowerShellScriptExecutor and reports, per
 * script attempt, its status, user, timing and authentication error, plus any run errors.
 */
package com.quavonia.mid.probe;

import com.quavonia.mid.probe.powershell.PowerShellExecutionContext;
import com.quavonia.mid.probe.powershell.PowerShellScriptExecutor;

import java.util.Map;

import org.w3c.dom.Element;

public class PowershellV2 extends AProbe {

	public PowershellV2(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() {
		PowerShellExecutionContext context = new PowerShellScriptExecutor(fParameters).execute(false);
		Element result = newResult();
		for (Map<String, Object> run : context.getResults()) {
			setCurrent(result);
			setCurrent(createElement("script"));
			for (String key : new String[] { "script", "user", "status", "auth_error", "start_time", "end_time" })
				if (run.get(key) != null)
					createElement(key, String.valueOf(run.get(key)));
			if (!Integer.valueOf(0).equals(run.get("status")))
				appendWarning("Script " + run.get("script") + " failed with status " + run.get("status"));
		}
		setCurrent(result);
		for (Map<String, Object> error : context.getErrors())
			setError(String.valueOf(error.get("error")));
	}
}
