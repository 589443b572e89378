/*
 * Builds the remote getFileProperties call from the file path and the configured Windows
 * management protocol (default "wmi"). Each value is escaped and placed inside the single quotes
 * of the template.
 */
package com.quavonia.mid.win.powershell.api.commands;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

public class GetFileProperties extends APowerConsoleCommand {
	private static final String PARAM_PATH = "filePath";
	private static final String PARAM_METHOD = "method";
	private static final String CMD_STRING = "getFileProperties '${" + PARAM_PATH + "}' '${" + PARAM_METHOD + "}'";

	public GetFileProperties(String path) {
		super(CMD_STRING);
		fCmd.setParameter(PARAM_PATH, quoteLiteral(path));
		fCmd.setParameter(PARAM_METHOD, quoteLiteral(Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL, "wmi")));
	}

	// single quotes are doubled to stay inside the quoted PowerShell literal
	private static String quoteLiteral(String value) {
		// Each plain or typographic single quote is doubled, so a'b becomes a''b; null passes
		// through as null.
		return value == null ? null : value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
	}

}
