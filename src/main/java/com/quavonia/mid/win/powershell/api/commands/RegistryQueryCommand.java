/*
 * Builds a registry query for one key path and picks the remote function by the configured Windows
 * management protocol. "wmi", in any letter case and also the default, gives the WMI form; any
 * other value gives the WinRM form. The protocol is read once, at construction, and both forms
 * quote the key and pipe the result to format-list.
 */
package com.quavonia.mid.win.powershell.api.commands;

import com.glide.util.ParamString;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RegistryQueryCommand extends APowerConsoleCommand {
	/**
	 * Maps hive names to the numeric strings that the WMI function takes as its first argument;
	 * the WinRM form keeps the hive as text inside the path.
	 */
	private static Map<String, String> REG_HIVE_INT_VALUES = new HashMap<String, String>();
	private static final String REG_QUERY_COMMAND_WMI = "Get-RegistryDataWMI";
	private static final String REG_QUERY_COMMAND_WINRM = "Get-RegistryDataPS";
	static {
		REG_HIVE_INT_VALUES.put("HKEY_LOCAL_MACHINE", "2147483650");
		REG_HIVE_INT_VALUES.put("HKEY_CLASSES_ROOT", "2147483648");
		REG_HIVE_INT_VALUES.put("HKEY_CURRENT_USER", "2147483649");
		REG_HIVE_INT_VALUES.put("HKEY_USERS", "2147483651");
		REG_HIVE_INT_VALUES.put("HKEY_CURRENT_CONFIG", "2147483653");
	}

	public RegistryQueryCommand(String keyPath) {
		// fCmd is assigned below instead of through a template constructor.
		super();

		if (Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL, "wmi").equalsIgnoreCase("wmi")) {
			this.fCmd = new ParamString(getWmiRegistryQueryCommand(keyPath));
		} else {
			this.fCmd = new ParamString(getWinRmRegistryQueryCommand(keyPath));
		}
	}

	private String getWmiRegistryQueryCommand(String keyPath) {
		// The first backslash-separated segment is the hive, so HKEY_USERS\S\Env gives hive
		// HKEY_USERS and key path S\Env.
		ArrayList<String> subPathArr = new ArrayList<String>(Arrays.asList(keyPath.split("\\\\")));
		String regHive = subPathArr.remove(0);
		keyPath = StringUtils.join(subPathArr, "\\");
		// single quotes are doubled to stay inside the quoted PowerShell literal
		return  REG_QUERY_COMMAND_WMI + " " + REG_HIVE_INT_VALUES.get(regHive) + " '" + doubleSingleQuotes(keyPath) + "' | format-list";
	}

	private String getWinRmRegistryQueryCommand(String keyPath) {
		// The full path, hive included, goes as one quoted argument.
		return  REG_QUERY_COMMAND_WINRM + " '" + doubleSingleQuotes(keyPath) + "' | format-list";
	}

	private static String doubleSingleQuotes(String s) {
		return s.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
	}
}
