/*
 * Fills a ProcessDTO's current directory, environment variables and image type, plus its
 * executable path and command line when those are still empty, by running a probe on the Windows
 * host through a WMIProvider. populateProcessUsingPowerShell runs a script through
 * WMIProviderPowerShellAdapter and falls back to the helper-executable path when the script
 * returns nothing. That path needs putProcessInfo to copy the helper and its two runtime libraries
 * first; populateProcessUsingPutFile then runs the helper and parses its output with
 * ProcessInfoParser.
 */
package com.draritra.sw.commands.wmi;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.EnvironmentVariableDTO;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.wmi.WMIProviderPowerShellAdapter;
import com.draritra.sw.providers.wmi.WindowsPowerShellExecuterUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessWmiCommandUtil {

	private static DiscoLog fLogger = DiscoLog.getLogger(ProcessWmiCommandUtil.class);
	/**
	 * Any failure, including a non-numeric image type, is caught and only logged at info, so
	 * fields already set on proc stay set and the remaining ones are left as they were.
	 */
	public static void populateProcessUsingPowerShell(ExecutionContext context, WMIProvider wmi, ProcessDTO proc) {
		try {
			WMIProviderPowerShellAdapter adpter = new WMIProviderPowerShellAdapter(wmi, wmi.getTimeout());
			fLogger.debugex("Trying to gather process information with Get-PEB");
			String scriptResults = adpter.getProcessInfo(proc.getPid());
            if (StringUtil.nil(scriptResults)) {
                    fLogger.debugex("fallback: Trying to gather process information with Put file");   
                    putProcessInfo(context, wmi);
                    populateProcessUsingPutFile(wmi, proc);
                    return;
            }
            // The output holds sections joined by a marker string, in the order environment table,
            // current directory, image type. At least three sections are needed or proc is left
            // untouched, and an empty section skips only its own field.
            String powerShellResultParts[] = scriptResults.split("SEPARATOR_SEPARATOR_SEPARATOR", -1);
            List<String> powerShellResultList = Arrays.asList(powerShellResultParts);

            if(powerShellResultList.size() > 2) {
                if(StringUtil.notNil(powerShellResultList.get(0))) {
                    CommandResultTable envTablesResults = adpter.prepareResultTable(powerShellResultList.get(0), null);
                    Map<String, EnvironmentVariableDTO> envMap = new HashMap<String, EnvironmentVariableDTO>();

                    for (ObjectReference row : envTablesResults.getRows()) {
                            Serializable fieldKey = row.getFieldValue("Name");
                            Serializable fieldValue = row.getFieldValue("Value");
                            EnvironmentVariableDTO environmentVariableDTO = new EnvironmentVariableDTO();
                            environmentVariableDTO.setName(fieldKey.toString());
                            environmentVariableDTO.setFullName(fieldKey.toString());
                            // A variable without a value is stored as an empty string; Name serves
                            // as name, full name and map key, so a repeated name keeps the last
                            // row.
                            environmentVariableDTO.setValue(fieldValue != null ? fieldValue.toString() : "");
                            envMap.put(fieldKey.toString(), environmentVariableDTO);
                    }
                    proc.setEnvironmentVariables(envMap);
                }
                if(StringUtil.notNil(powerShellResultList.get(1))) {
                    // Line breaks from the script output are stripped, so C:\app followed by a
                    // newline is stored as C:\app.
                    proc.setCurrentDir(powerShellResultList.get(1).replaceAll("\\r\\n|\\r|\\n", ""));
                }
                if(StringUtil.notNil(powerShellResultList.get(2))) {
                    proc.setImageType(Integer.valueOf(powerShellResultList.get(2).replaceAll("\\r\\n|\\r|\\n", "")));
                }
            }
            
        } catch (Exception e) {
            fLogger.info("no relevant data retrieved when running Get-PEB on Process: " + proc.getPid());
        }
	}

	/**
	 * Files come from a folder named after the address width, such as 64/get_process_info.exe,
	 * with 32 used when the command manager reports none. This must run before
	 * populateProcessUsingPutFile executes the helper.
	 */
	public static void putProcessInfo(ExecutionContext context, WMIProvider wmi) {
		String addressWidth = context.getCommandManager().getAddressWidth(context);
		if(StringUtil.nil(addressWidth)) {
			addressWidth = "32";
		}

		wmi.putFile(addressWidth + "/msvcp100.dll", null);
		wmi.putFile(addressWidth + "/msvcr100.dll", null);
		wmi.putFile(addressWidth + "/get_process_info.exe", null);
	}

    public static void populateProcessUsingPutFile(WMIProvider wmi, ProcessDTO proc) {
        String path = "get_process_info.exe";
        boolean usePowerShell =
            Config.get().getBooleanProperty("mid.sa.prefer_powershell", false) &&
                    WindowsPowerShellExecuterUtil.get().usePowerShell();
        // Repeats the PowerShell check made by ProcessOnPortWmiCommand. When it holds, the helper
        // is run from C:\temp; otherwise it runs by bare name, so pid 1234 gives the command
        // get_process_info.exe 1234.
        if (usePowerShell)
        {
            path = "C:\\temp\\" + path;
            // fix path separator
            path = path.replace("/", "\\");
        }

        String response = wmi.executeCommand(path + " " + proc.getPid());

        // Current directory, environment and image type are always overwritten with the parsed
        // values, unlike the two guarded fields below.
        ProcessInfoParser parser = new ProcessInfoParser(response);
        proc.setCurrentDir(parser.getCurDir());
        proc.setEnvironmentVariables(parser.getEnvMap());
        proc.setImageType(parser.getImageType());


        // if executablePath value still not populated then set it with parsed value from output of putfile, otherwise keep the previously set value
        if(StringUtil.nil(proc.getExecutablePath())) {
            String executablePath = parser.getExecutableFile();

            if(!StringUtil.nil(executablePath)) {
                // Double quotes are removed, so a quoted path containing spaces is stored without
                // its surrounding quotes.
                executablePath = executablePath.replace("\"", "");
            }

            proc.setExecutablePath(executablePath);
        }

        // if command line value still not populated then set it with parsed value from output of putfile, otherwise keep the previously set value
        if(StringUtil.nil(proc.getCommandLine())) {
            proc.setCommandLine(parser.getCommandLine());
        }
    }
}
