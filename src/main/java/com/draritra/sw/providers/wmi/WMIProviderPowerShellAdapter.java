/*
 * Runs PowerShell work for a WMI provider through the provider's session handler, in one of two
 * modes: a remote PowerShell session addressed as $ps, or a local script that targets $computer,
 * using $cred for credentials. Each public operation first calls initSession, then builds a
 * command string for the current mode, executes it with the shared timeout, and returns raw text
 * or passes it to WMIPowerShellResultParser. Failures inside the operations are logged and turned
 * into null, empty or default results instead of being thrown. Registry value lookups try a remote
 * Get-ItemProperty query, then the Get-RegistryValues script, then the provider's WMI probe.
 */
package com.draritra.sw.providers.wmi;

import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.draritra.sw.commands.CommandResultTableImpl;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.util.XmlUtil;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class WMIProviderPowerShellAdapter {
	private static final DiscoLog logger = DiscoLog.getLogger(WMIProviderPowerShellAdapter.class);
	/**
	 * The constructor casts the given WMIProvider to this implementation, so any other
	 * implementation fails at construction with ClassCastException.
	 */
	private WMIProviderImpl fProvider;
	/**
	 * Passed unchanged to initSession and to every execute call.
	 */
	private long fTimeout;


	public WMIProviderPowerShellAdapter(WMIProvider wmiProvider, long timeout) {
		this.fProvider = (WMIProviderImpl) wmiProvider;
		this.fTimeout = timeout;
	}

	/**
	 * A failure here is only logged, so callers go on to execute and any resulting exception is
	 * caught there.
	 */
	public void initSession() {
		try {
			this.fProvider.getSessionHandler().initSession(this.fProvider.getHostName(), fProvider.getCredAffinity(), fTimeout);
		} catch (Exception e) {
			logger.info("failed to init powershell session", e);
		}
	}

	/**
	 * In remote mode, a command starting with "powershell " or "powershell.exe "
	 * (case-insensitive) loses that prefix and runs inline in invoke-command. For example,
	 * "PowerShell Get-Date" becomes "invoke-command -session $ps -scriptblock {Get-Date}". Other
	 * remote commands go to launchProcessRemotePS, and local ones go to launchProcess.
	 */
	public String executePowershellCommand(String commandToExecute) {
		String result = null;
		try {
			initSession();
			if (this.fProvider.getSessionHandler().isRemote()) {
				String psCommand = null;
				if (commandToExecute.toLowerCase().startsWith("powershell ")) {
					psCommand = commandToExecute.substring("powershell ".length()).trim();
				} else if (commandToExecute.toLowerCase().startsWith("powershell.exe ")) {
					psCommand = commandToExecute.substring("powershell.exe ".length()).trim();
				}
				if (StringUtil.notNil(psCommand)) {
					// Quotes are stripped, not escaped, because this text is placed straight into
					// the script block rather than inside a quoted argument.
					commandToExecute = psCommand.replace("\"", "");
					result = this.fProvider.getSessionHandler().execute("invoke-command -session $ps -scriptblock {" + commandToExecute + "}", fTimeout);
				} else {
					// The backtick is PowerShell's escape character, so each quote survives inside
					// the "..." -command argument.
					commandToExecute = commandToExecute.replace("\"", "`\"");
					result = this.fProvider.getSessionHandler().execute("launchProcessRemotePS -ps $ps -command \"" + commandToExecute + "\"", fTimeout);
				}
			} else {
				commandToExecute = commandToExecute.replace("\"", "`\"");
				result = this.fProvider.getSessionHandler().execute("launchProcess -computer $computer -cred $cred -command \"" + commandToExecute + "\"", fTimeout);
			}
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		if (result != null) {
			// The debug log is always masked, while the returned text is masked only when the
			// provider's hide-passwords flag is set.
			logger.debugex(this.fProvider.hideCommandStrings(logger.buildCommandResultMessage(result)));
			if (this.fProvider.isHidePasswordsInCommandResponse()) {
				result = this.fProvider.hideCommandStrings(result);
			}
			return result;
		}
		return null;
	}

	public String executeQuery(String namespace, String query, String formatResult) {
		return executeQuery(namespace, query, formatResult, null);
	}

	private String buildCommonQuery(String namespace, String query, String formatResult, String changeWql, boolean isRemote) {
		StringBuilder querybuilder = new StringBuilder();

		// Add query with wql or gwmi query. ChangeWql is the format that support wql.
		if (StringUtil.notNil(changeWql)) {
			// When changeWql is given it replaces the gwmi -query text, so query is ignored, but
			// namespace, credential and format parts are still appended after it.
			querybuilder.append(changeWql);
		} else {
			querybuilder.append("gwmi -query \"" + query + "\"");
		}

		// Add namespace if needed. Remove the leading slash from the namespace.
		if (StringUtil.notNil(namespace)) {
			namespace = namespace.substring(1);
			// The first character of the namespace is dropped, so "\root\cimv2" becomes -namespace
			// "root\cimv2".
			querybuilder.append(" -namespace \"" + namespace + "\"");
		}

		// Add credentials, computer name and format result if needed.
		if (!isRemote) {
			// Only the local form adds -credential and -computername. The remote form runs inside
			// the $ps session and adds only the format pipe. Example, local with credentials: gwmi
			// -query "SELECT Name FROM Win32_Service" -namespace "root\cimv2" -credential $cred
			// -computername $computer | format-list, ending with a newline.
			if (this.fProvider.getSessionHandler().isUseCred()) {
				querybuilder.append(" -credential $cred");
			}
			if (StringUtil.notNil(formatResult)) {
				querybuilder.append(" -computername $computer");
				querybuilder.append(" | " + formatResult + "\n");
			} else {
				querybuilder.append(" -computername $computer" + "\n");
			}
		} else {
			if (StringUtil.notNil(formatResult)) {
				querybuilder.append(" | " + formatResult + "\n");
			}
		}
		return querybuilder.toString();
	}

	private String buildPSRemoteQuery(String namespace, String query, String formatResult, String changeWql) {
		StringBuilder querybuilder = new StringBuilder();
		// Wraps the remote form of the common query in a script block run on the $ps session.
		querybuilder.append("invoke-command -session $ps -scriptblock {");
		String commonQuery = buildCommonQuery(namespace, query, formatResult, changeWql, true);
		querybuilder.append(commonQuery);
		querybuilder.append("}\n");
		return querybuilder.toString();
	}

	private String buildQuery(String namespace, String query, String formatResult, String changeWql) {
		StringBuilder querybuilder = new StringBuilder();
		String commonQuery = buildCommonQuery(namespace, query, formatResult, changeWql, false);
		querybuilder.append(commonQuery);
		return querybuilder.toString();
	}

	public String executeQuery(String namespace, String query, String formatResult, String changeWql) {
		// Starts as an empty string, so a failure before execute returns "" rather than null.
		String result = "";
		try {
			initSession();

			// Escape quotes.
			query = query.replace("\"", "`\"");

			// The quotes in query were escaped with a backtick just above so they survive the gwmi
			// -query "..." wrapper. changeWql is not escaped.
			String queryRequest;
			if (this.fProvider.getSessionHandler().isRemote()) {

				// Build the query for powershell remote.
				queryRequest = buildPSRemoteQuery(namespace, query, formatResult, changeWql);
			} else {

				// Build the query.
				queryRequest = buildQuery(namespace, query, formatResult, changeWql);
			}
			result = this.fProvider.getSessionHandler().execute(queryRequest, fTimeout);
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		return result;
	}

	public String executeQuery(String namespace, String query) {
		// Defaults the output format to format-list.
		return executeQuery(namespace, query, "format-list");
	}

	public CommandResultTable executeQueryAndParseResult(String namespace, String query) {
		String result = executeQuery(namespace, query);
		// An empty or failed query gives a nil string, which prepareResultTable turns into null.
		return prepareResultTable(result, null);
	}

	public CommandResultTable prepareResultTable(String powerShellResults, String arrayDelimiter) {
		// Both null and empty input return null without creating a parser.
		if (StringUtil.nil(powerShellResults)) {
			return null;
		}

		final WMIPowerShellResultParser powerShelResultParser = new WMIPowerShellResultParser(fProvider);
		final CommandResultTable powerShellTableResults = powerShelResultParser.parsePowerShellResults(powerShellResults, arrayDelimiter);

		return powerShellTableResults;
	}

	/**
	 * Get registry value
	 *
	 * @param allValues  - true or false
	 * @param baseKey    - registry hive, e.g. HKEY_LOCAL_MACHINE
	 * @param key        - Will be SOFTWARE\abc or SYSTEM\{ControlSetNumber}
	 * @param valueNames - abc, def, ghi...
	 * @param valueTypes - DWORD, SZ, BINARY
	 * @param fallback   - when the remote session finds nothing, go on with the script and the wmi probe
	 * @return Serializable (CommandResultTableImpl) or null
	 */
	public Serializable getRegistryValue(boolean allValues, String baseKey, String key, String[] valueNames, String[] valueTypes, boolean fallback) {
		// Remote mode queries Get-ItemProperty first. Local mode, or a remote miss with fallback
		// set, uses the Get-RegistryValues script when allValues is true. Every other path reaches
		// the WMI probe.
		try {
			this.initSession();

			// Get list of seek registry values from powershell
			if (this.fProvider.getSessionHandler().isRemote()) {
				String normalizedKey = baseKey + "\\" + key;
				// Collapses doubled separators, so baseKey "HKEY_LOCAL_MACHINE" with key
				// "\SOFTWARE\abc" gives HKEY_LOCAL_MACHINE\SOFTWARE\abc.
				normalizedKey = normalizedKey.replace("\\\\", "\\");
				// The names are joined with commas to form the PowerShell array given to -name.
				String valueNamesAsString = String.join(",", valueNames);

				WMIPowerShellResultParser powerShelResultParser = new WMIPowerShellResultParser(this.fProvider);

				// Get all registry values
				String powerShellCommand = "Invoke-Command -session $ps -ScriptBlock { Get-ItemProperty -Path 'Registry::" + normalizedKey + "'";
				if (allValues) {
					String allValuesCommand = powerShellCommand + " | format-list} -ErrorAction SilentlyContinue";
					String powershellCommandResults = this.fProvider.getSessionHandler().execute(allValuesCommand, fTimeout);

					Serializable powerShellTableResults = powerShelResultParser.parseRegistryValuesForAll(valueNames, key, powershellCommandResults);
					// A null parse of all values falls through to the by-name query below rather
					// than returning.
					if (powerShellTableResults != null) {
						return powerShellTableResults;
					}
				}

				// Get register values by list of value names
				powerShellCommand += " -name " + valueNamesAsString + " | format-list} -ErrorAction SilentlyContinue";
				// Reuses the same Get-ItemProperty prefix, now limited to the requested names.
				String powershellCommandResults = this.fProvider.getSessionHandler().execute(powerShellCommand, fTimeout);

				Serializable powerShellTableResults = powerShelResultParser.parseRegistryValuesForNames(valueNames, powershellCommandResults);
				if (powerShellTableResults != null) {
					return powerShellTableResults;
				} else if (!fallback) {
					return null;
				}
			}

			// Local discovery, or remote discovery falling back to the registry script.
			if (allValues) {
				// Only forward slashes are converted here; doubled backslashes are not collapsed
				// as in the remote branch.
				String normalizedKey = baseKey + "\\" + key.replace("/", "\\");
				String powerShellCommand = "Get-RegistryValues '" + normalizedKey + "' -computer $computer -cred $cred";
				String result = enumValues(powerShellCommand);
				if (StringUtil.notNil(result)) {
					Document doc = XmlUtil.loadXml(result);
					PowerShellRegistryResponseParser parser = new PowerShellRegistryResponseParser(doc);
					// Error entries are checked first, and warnings only when there are none.
					// Either one throws, and the catch below logs it and returns null, so the WMI
					// probe is not tried.
					String powershellErrors = parser.getPowershelErrors("error");
					if (StringUtil.nil(powershellErrors)) {
						powershellErrors = parser.getPowershelErrors("Warning");
					}

					if (StringUtil.notNil(powershellErrors)) {
						throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, this.fProvider.getHostName(), "Unable to get registry values: " + powershellErrors);
					}

					Serializable values = parser.parseRegistryDoc(valueNames, key.contains("*"), true);
					if (values instanceof CommandResultTableImpl) {
						// Each row gets Data and Name columns filled from its own fields, and Key
						// is set to the requested key plus "\*".
						for (ObjectReference row : ((CommandResultTableImpl) values).getRows()) {
							for (String fieldsKey : row.getFields().keySet()) {
								row.setFieldValue("Data", row.getFields().get(fieldsKey));
								row.setFieldValue("Name", fieldsKey);
								row.setFieldValue("Key", key + "\\*");
							}
						}
						return values;
					}
				}
			}

			// Do wmi probe
			return this.fProvider.getRegistryValueWithProbe(baseKey, key, valueNames, valueTypes);
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}
		return null;
	}


	/**
	 * Get registry value
	 *
	 * @param parameters - WMI_FetchData
	 * @return XMLDocument
	 */
	public XMLDocument getRegistryValue(Map<String, String> parameters) {
		// parameters must hold WMI_FetchData, because this runs before the try. The value "a,b"
		// yields addFetch('a'); and addFetch('b'); on separate lines, then fetch -computer
		// $computer.
		String fields = parameters.get("WMI_FetchData");
		String[] wmiFields = fields.split(",");
		String scriptValue = "";
		for (int i = 0; i < wmiFields.length; i++) {
			scriptValue += "addFetch('" + wmiFields[i] + "');\n";
		}
		scriptValue += "fetch -computer $computer";

		XMLDocument doc;
		try {
			initSession();
			if (this.fProvider.getSessionHandler().isUseCred()) {
				// The trailing ";\n" is appended only when credentials are used.
				scriptValue += " -cred $cred;\n";
			}
			String result = this.fProvider.getSessionHandler().execute(scriptValue, fTimeout);

			//Reset the Registry Variables.
			this.fProvider.getSessionHandler().execute("initRegistryVariables", fTimeout);

			//Convert the result to XMLDocument.
			Document document = XmlUtil.loadXml(result);
			// If the result is not valid XML, the exception is caught and null is returned.
			doc = new XMLDocument(document);
			return doc;
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		return null;
	}


	/**
	 * Enums keys in the normalizedKey
	 *
	 * @param normalizedKey
	 * @return a string split by , contains all keys in the normalizedKey
	 */
	public String enumKeys(String normalizedKey) {
		String result = null;
		try {
			initSession();
			if (this.fProvider.getSessionHandler().isRemote()) {
				normalizedKey = normalizedKey.replace("\\\\", "\\");
				// In remote mode, Get-ChildItem output is parsed, and each child's full path has
				// the parent path removed from it. For example, HKEY_LOCAL_MACHINE\SOFTWARE\abc
				// under HKEY_LOCAL_MACHINE\SOFTWARE becomes \abc and then abc. Note that replace
				// removes every backslash, not only the leading one.
				String command = "invoke-command -session $ps -scriptBlock {Get-ChildItem 'Registry::" + normalizedKey + "' | format-list}-ErrorAction SilentlyContinue";
				String keysResults = this.fProvider.getSessionHandler().execute(command, fTimeout);

				final WMIPowerShellResultParser powerShelResultParser = new WMIPowerShellResultParser(fProvider);
				final CommandResultTable powerShellTableResults = powerShelResultParser.parsePowerShellResults(keysResults, null);
				// A HashSet removes duplicate names, and the sorted list gives a stable
				// comma-separated order.
				Set<String> names = new HashSet<>();
				for (ObjectReference Row : powerShellTableResults.getRows()) {
					Serializable fieldValue = Row.getFieldValue("Name");
					String fixedName = fieldValue.toString().replace(normalizedKey, "");
					if (fixedName.startsWith("\\")) {
						fixedName = fixedName.replace("\\", "");
					}
					names.add(fixedName);
				}
				List<String> sortedList = new ArrayList<>(names);
				Collections.sort(sortedList);
				String valueNamesAsString = String.join(",", sortedList);
				valueNamesAsString = valueNamesAsString.replace("\n", "");
				return valueNamesAsString;
			}
			
			else {
				// In local mode, the key is passed unquoted to the Get-RegistryKeys script. The
				// result has its newlines removed, or stays null if execution failed.
				String command = "Get-RegistryKeys " + normalizedKey + " -computer $computer";
				if (this.fProvider.getSessionHandler().isUseCred()) {
					command += " -cred $cred;\n";
				}

				result = this.fProvider.getSessionHandler().execute(command, fTimeout);
				result = result.replace("\n", "");
			}
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		return result;
	}

	/**
	 * Enums all registry values for key
	 *
	 * @param powerShellCommand is a string with valid properties for the get command in powershell
	 * @return registry values as XML
	 */
	public String enumValues(String powerShellCommand) {
		String result = null;
		try {
			initSession();
			// Returns the raw script output, which getRegistryValue parses as XML. It is null on
			// failure.
			result = this.fProvider.getSessionHandler().execute(powerShellCommand, fTimeout);
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		return result;
	}

	public String putFile(String fullPathSrcFileRelativePath, Path fileName) {
		try {
			initSession();
			String fileSrcPath = fullPathSrcFileRelativePath;

			// Run the putFileRemotePS function in the remote session.
			if (this.fProvider.getSessionHandler().isRemote()) {
				String folderPath = "C:\\temp";
				this.fProvider.getSessionHandler().execute("putFileRemotePS -ps $ps -srcPath " + fileSrcPath + " -folderPath " + folderPath, fTimeout);
				return folderPath + "\\" + fileName.getFileName().toString();
			}

			//Run the putFile function into the temp folder of the first share.
			CommandResultTable result = executeQueryAndParseResult("\\root\\cimv2", "SELECT * FROM Win32_Share WHERE Name != 'ADMIN$' AND Name != 'IPC$'");
			if (result != null) {
				String defaultShare = ((ObjectReference) result.get(0)).getFieldValue("Name").toString();
				String defaultShareDir = ((ObjectReference) result.get(0)).getFieldValue("Path").toString();
				String folderPath = "\\\\" + this.fProvider.getHostName() + "\\" + defaultShare + "\\temp";

				String script = String.format("putFile -computer $computer -cred $cred -srcPath %s -folderPath %s -fileName %s", fileSrcPath, folderPath, fileName.getFileName());
				this.fProvider.getSessionHandler().execute(script, fTimeout);
				String fileLocation = defaultShareDir + (defaultShareDir.endsWith("\\") ? "" : "\\") + "temp\\";
				return fileLocation + fileName.getFileName().toString();
			}
		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		// Returned when no share was found or an exception occurred: the absolute local path of
		// fileName.
		return fileName.toAbsolutePath().toString();
	}

	public String getProcessInfo(String pid) {
		String result = null;
		try {
			initSession();
			// Only remote sessions are queried, so local mode always returns null.
			if (this.fProvider.getSessionHandler().isRemote()) {
				result = this.fProvider.getSessionHandler().execute("getProcessInfo -ps $ps -pid " + pid, fTimeout);
			}

		} catch (Exception e) {
			logger.info("failed to retrieve data from powershell", e);
		}

		return result;
	}
}
