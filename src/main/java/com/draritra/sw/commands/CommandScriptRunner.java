/*
 * Runs a command's JavaScript through MIDScript, with the context, command manager, SSH and WMI
 * providers, serialized arguments and a result connector as globals. A result set through the
 * connector takes precedence. Otherwise the script's output global is read back as a string and
 * parsed from JSON into the requested class.
 */
package com.draritra.sw.commands;

import com.glide.script.RhinoHelper;
import com.glide.util.Log;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptType;
import com.draritra.sw.commands.arguments.BaseCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.ValidationException;
import com.draritra.sw.util.JSONUtil;

public class CommandScriptRunner {

	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String MANAGER = "cmd";
	public static final String CTX = "ctx";
	public static final String CONNECTOR = "connector";

	/**
	 * One connector per thread, so scripts running at the same time on different threads never
	 * share a result. The finally block removes it so pooled threads do not keep it.
	 */
	private static ThreadLocal<CommandScriptConnector> fConnectors = new ThreadLocal<CommandScriptConnector>();

	/**
	 * Run the commands action script
	 *
	 * @param script
	 * @param executionContext
	 * @param input
	 *            arguments passed to the script as a JSON string
	 * @param clazz
	 *            the type the script result is converted to
	 * @return the result in the resultClass type
	 */
	public static <T> T runScript(String script, ExecutionContext executionContext, BaseCommandArguments input, Class<T> clazz) {
		// With no arguments the script receives an empty string rather than JSON.
		String in = "";
		if (input != null) {
			in = JSONUtil.toJSONPlain(input);
		}

		fConnectors.set(new CommandScriptConnector(clazz));
		try {
			String result = run(script, executionContext, in, "");
			@SuppressWarnings("unchecked")
			T connectorResult = (T) fConnectors.get().getResult();
			// A value handed back through the connector wins, even if the script also wrote to
			// output.
			if (connectorResult != null)
				return connectorResult;
			if (result == null)
				return null;
			return (T) JSONUtil.fromJSONPlain(result, clazz);

		} finally {
			fConnectors.remove();
		}
	}

	private static String run(String script, ExecutionContext context, String in, String out) {
		// The cache name comes from the script's hash code, so identical script text always maps
		// to the same name.
		String nameForCaching = Integer.toHexString(script.hashCode());
		MIDScript ms = new MIDScript(MIDScriptType.PROBE, nameForCaching, script);

		ms.setGlobal(CTX, context);

		ms.setGlobal(OUTPUT, out); // script output is in out variable
		ms.setGlobal(INPUT, in); // serialized arguments for the script

		ms.setGlobal(MANAGER, context.getCommandManager());
		ms.setGlobal("ssh", context.getDiscoveryProvider(ProviderType.SSH));
		ms.setGlobal("wmi", context.getDiscoveryProvider(ProviderType.WMI));

		ms.setGlobal(CONNECTOR, fConnectors.get());

		ms.evaluate();

		// An evaluation error is raised as a ValidationException carrying the script log message,
		// and no output is read.
		if (ms.isEvaluateError()) {
			Log.debug("Javascript code failure. " + ms.getLogMessage());
			throw new ValidationException("JAVASCRIPT_CODE_FAILURE: " + ms.getLogMessage());
		}

		return RhinoHelper.getNativeStringFromRhino(ms.getGlobal(OUTPUT));
	}

}
