/*
 * Stand-in for the WinExec remote execution tool (started through the script WinExec beside this
 * file): "WinExec \\host -s script -n seconds" runs a script file on a Windows host and prints its
 * output. The hosts are the folders of windows-hosts/, found as by the powershell stand-in; a
 * host without a folder cannot be reached (exit code 1). A .js script runs as the host's script
 * host would run it, with WScript.Echo printing a line; other scripts run
 * with the powershell stand-in.
 */
package windows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WinExecStandIn {

	/** The WScript object of the script host. */
	public static class WScript {
		public void Echo(Object text) {
			System.out.println(Context.toString(text));
		}
	}

	public static void main(String[] args) throws IOException {
		String host = null, script = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("\\")) // \\host, or \host after the agent's sh took one backslash
				host = args[i].replaceFirst("^\\\\+", "");
			else if (args[i].equals("-s") && i + 1 < args.length)
				script = args[++i];
		}
		if (host == null || script == null || !new File(PowerShellStandIn.hosts(), host).isDirectory()) {
			System.err.println("WinExec: could not connect to " + host + " or no script given");
			System.exit(1);
		}
		if (!script.toLowerCase().endsWith(".js")) {
			PowerShellStandIn.main(new String[] { "-command", "& '" + script.replace("'", "''") + "'; exit" });
			return;
		}
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "WScript", Context.javaToJS(new WScript(), scope));
			cx.evaluateString(scope, new String(Files.readAllBytes(new File(script).toPath()), StandardCharsets.UTF_8), script, 1, null);
		} catch (RhinoException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		} finally {
			Context.exit();
		}
	}
}
