/*
 * Parses line-oriented process text into the current directory, bitness, executable file, command
 * line and a map of environment variables. The constructor runs the whole parse, so the getters
 * only read its results. Fields not found in the text keep their defaults: imageType 32, the
 * strings null, and an empty map.
 */
package com.draritra.sw.commands.wmi;

import com.glide.util.StringUtil;
import com.draritra.sw.dto.EnvironmentVariableDTO;
import com.draritra.sw.log.DiscoLog;

import java.util.HashMap;
import java.util.Map;

public class ProcessInfoParser {

	DiscoLog log = DiscoLog.getLogger(ProcessInfoParser.class);
	private final String ENVIRONMENT_HEADER = "START_ENVIRONMENT";
	private final String ENVIRONMENT_FOOTER = "END_ENVIRONMENT";
	private final String CURRENT_DIR = "CURRENT_DIR";
	private String curDir;
	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	private int imageType = 32;
	private String executableFile;
	private String commandLine;

	public String getExecutableFile() {
		return executableFile;
	}

	public void setExecutableFile(String executableFile) {
		this.executableFile = executableFile;
	}

	public ProcessInfoParser(String text) {
		parse(text);
	}

	public Map<String, EnvironmentVariableDTO> getEnvMap() {
		return envMap;
	}

	public String getCurDir() {
		return curDir;
	}

	public int getImageType() {
		return imageType;
	}

	private Map<String, EnvironmentVariableDTO> envMap = new HashMap<>();

	private boolean parse(String text) {
		if (StringUtil.nil(text))
			return false;

		// Lines are split on \n and then trimmed, so a trailing \r from CRLF input is also
		// removed.
		String[] lines = text.split("\n");
		if (lines.length == 0)
			return false;

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();

			log.debug("Parsing line: " + line);
			// Only the first line is checked, and only for CURRENT_DIR=; any other first line is
			// ignored rather than read as an environment variable.
			if (i == 0) {
				String[] parts = line.split("=");
				// split drops trailing empty strings, so CURRENT_DIR= with no value leaves curDir
				// null; a value that itself contains '=' is kept whole.
				if (parts.length >= 2 && parts[0].equals(CURRENT_DIR)){
					// the text after the first '=' is the current directory
					curDir = line.substring(line.indexOf('=') + 1);
				}
			}
			else if (line.contains("BITNESS=")) {
				// Branch order decides: a line containing BITNESS= is read as bitness even if it
				// also contains another marker, and a non-integer value makes parseInt throw out
				// of the constructor.
				String[] parts = line.split("=");
				if (parts.length == 2)
					imageType = Integer.parseInt(parts[1]);
			} else if (line.contains("EXECUTABLE_FILE=")) {
				log.debugex("Parsing executable file line: " + line);
				String[] parts = line.split("=");
				if (parts != null && parts.length >= 2){
					executableFile = line.substring(line.indexOf('=') + 1);
					log.debugex("Executable file found: " + executableFile);
				}
			} else if (line.contains("COMMAND_LINE=")) {
				String[] parts = line.split("=");
				if (parts != null && parts.length >= 2)
					commandLine = line.substring(line.indexOf('=') + 1);
			} else if (!line.equals(ENVIRONMENT_HEADER) && !line.equals(ENVIRONMENT_FOOTER)) {
				addEnvironmentVar(line);
			}
		}

		return true;
	}

	private void addEnvironmentVar(String line) {
		if (!line.contains("="))
			return;

		// Filter drive specific entry line e.g.
		// =C:=C:\some\dir
		if (line.startsWith("="))
			return;

		// The name is the text before the first '=' and the value is the rest; a repeated name
		// replaces the earlier entry in the map.
		String varName = line.substring(0, line.indexOf("="));
		String varValue = line.substring(line.indexOf("=") + 1);

		EnvironmentVariableDTO envVar = new EnvironmentVariableDTO();
		envVar.setName(varName);
		envVar.setFullName(varName);
		envVar.setValue(varValue);
		envMap.put(varName, envVar);
	}
}
