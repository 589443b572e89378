/*
 * Collects installer settings one by one through setters into a map keyed by Fields. The two
 * passwords are kept in their own fields, while the map holds only a mask for them. The collected
 * values are used to test connectivity, to save configuration through a ConfigHandler and to
 * launch the start script. testConfiguration moves the config file aside, loads the values into
 * the freshly restarted Config and Instances, runs StartupSequencer tests, then puts the file
 * back. The summary methods render labels and values in matching line order. The remaining methods
 * read config, wrapper and log data, logging any failure before rethrowing it wrapped.
 */
package com.quavonia.mid.installer;

import static com.quavonia.mid.installer.InstallerController.Fields.*;

import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.services.StartupSequencer;
import com.draritra.commons.MIDConfigParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InstallerController
{
	/**
	 * Keys for both maps; their declaration order is the order getAccessibleConfigurationSummary
	 * walks them.
	 */
	enum Fields {
		INSTANCE_URL,
		INSTANCE_USER,
		INSTANCE_PASS,
		USE_PROXY,
		PROXY_HOST,
		PROXY_PORT,
		PROXY_USER,
		PROXY_PASS,
		MID_NAME,
		MID_WRAPPER,
		MID_WRAPPER_DISPLAY;
	}
	private static final OutputHandler OUTPUT_HANDLER = OutputHandler.getInstance();
	public static final String BACKUP_CONFIG_FILE_PREFIX = "BACKUP_";

	/**
	 * Display labels per field, filled once in initializeMaps and never changed afterwards.
	 */
	private Map<Fields, String> fNameMap;
	/**
	 * User-entered values; the two password keys hold only the mask, while the real passwords live
	 * in fInstancePassword and fProxyPassword.
	 */
	private Map<Fields, String> fValueMap;
	private String fInstancePassword;
	private String fProxyPassword;
	private ConfigHandler fConfigHandler;
	private String fConfigFilesPath;
	private File fMidLogFile;
	private File fInstallerLogFile;
	private File fConfigFile;
	/**
	 * Decides whether proxy lines are shown and saved; only setUseProxy changes it.
	 */
	private Boolean fUseProxyBool = false;
	private PropertiesHandler fPropertiesHandler = PropertiesHandler.getInstance();

	/**
	 * Logger properties are loaded first so that later logging uses them; the log and config files
	 * are resolved under configFilesPath with names taken from PropertiesHandler.
	 */
	public InstallerController(String configFilesPath) {
		OutputHandler.getInstance().loadLoggerProperties(configFilesPath);
		fConfigFilesPath = configFilesPath;
		fConfigHandler = new XmlConfigHandler(configFilesPath);
		PropertiesHandler propertiesHandler = PropertiesHandler.getInstance();
		fMidLogFile = new File(configFilesPath, propertiesHandler.getMidLogFileName());
		fInstallerLogFile = new File(configFilesPath, propertiesHandler.getInstallerLogFileName());
		fConfigFile = new File(configFilesPath, propertiesHandler.getConfigFileName());
		initializeMaps();
	}

	private void initializeMaps() {
		fNameMap = new HashMap<Fields, String>();
        fValueMap = new HashMap<Fields, String>();

        fNameMap.put(INSTANCE_URL, "ServiceNow instance URL");
		fNameMap.put(INSTANCE_USER, "ServiceNow MID Server username");
		fNameMap.put(INSTANCE_PASS, "ServiceNow MID Server password");
		fNameMap.put(USE_PROXY, "Use proxy");
		fNameMap.put(PROXY_HOST, "Proxy host");
		fNameMap.put(PROXY_PORT, "Proxy port");
		fNameMap.put(PROXY_USER, "Proxy username");
		fNameMap.put(PROXY_PASS, "Proxy password");
		fNameMap.put(MID_NAME, "MID Server name");
		fNameMap.put(MID_WRAPPER, "MID service wrapper name");
		fNameMap.put(MID_WRAPPER_DISPLAY, "MID service wrapper display name");

		// One mask for both passwords, so value summaries show stars whatever was entered, even
		// before any password is set.
		final String passwordString = "*****************";
		fValueMap.put(INSTANCE_PASS, passwordString);
		fValueMap.put(PROXY_PASS, passwordString);
	}

	/**
	 * Replaces the XmlConfigHandler built in the constructor; save, reset and every read through
	 * the handler use whichever handler was set last.
	 */
	public void setConfigHandler(ConfigHandler configHandler) {
		this.fConfigHandler = configHandler;
	}

	/**
	 * The config file is moved aside while the tests run and restored in finally, whether they
	 * pass or throw; a failure is logged and rethrown unchanged.
	 */
	public void testConfiguration() throws Exception {
		// A leftover backup is deleted first so the rename below has a free target name.
		File backupConfigFile = new File(fConfigFilesPath, BACKUP_CONFIG_FILE_PREFIX+ fPropertiesHandler.getConfigFileName());
		if (backupConfigFile.exists()) {
			backupConfigFile.delete();
		}
		fConfigFile.renameTo(backupConfigFile);

		try {
			runConnectionTests();
		} catch (Exception e) {
			OUTPUT_HANDLER.error(e.getMessage());
			throw e;
		} finally {
			// Any config file that appeared during the tests is deleted so the backup can be
			// renamed back into its place.
			if (fConfigFile.exists()) {
				fConfigFile.delete();
			}
			backupConfigFile.renameTo(fConfigFile);
		}

	}

	/**
	 * Restarting Config and Instances before init keeps state from an earlier run out of the
	 * tests. The real passwords are passed here rather than the masked map entries, and unset
	 * fields go in as null.
	 */
	private void runConnectionTests() {
		Config.restart();
		Instances.restart();
		Config config = Config.get();
		Config.get().init();
		config.setProperty(MIDConfigParameter.URL, fValueMap.get(Fields.INSTANCE_URL));
		config.setProperty(MIDConfigParameter.MID_INSTANCE_USERNAME, fValueMap.get(Fields.INSTANCE_USER));
		config.setProperty(MIDConfigParameter.MID_INSTANCE_PASSWORD, fInstancePassword);
		config.setProperty(MIDConfigParameter.MID_PROXY_USE_PROXY, fValueMap.get(Fields.USE_PROXY));
		config.setProperty(MIDConfigParameter.MID_PROXY_HOST, fValueMap.get(Fields.PROXY_HOST));
		config.setProperty(MIDConfigParameter.MID_PROXY_PORT, fValueMap.get(Fields.PROXY_PORT));
		config.setProperty(MIDConfigParameter.MID_PROXY_USERNAME, fValueMap.get(Fields.PROXY_USER));
		config.setProperty(MIDConfigParameter.MID_PROXY_PASSWORD, fProxyPassword);
		StartupSequencer.runTests();
	}

	public String getConfigurationNames() {
		return buildConfigurationSummary(fNameMap);
	}

	public String getConfigurationValues() {
		return buildConfigurationSummary(fValueMap);
	}

	/**
	 * Writes the same fixed order for either map, so label and value lines correspond one to one,
	 * with blank lines between the instance, proxy and MID groups. With proxy off the lines are:
	 * URL, user, password, blank, use-proxy, blank, name, wrapper, wrapper display, with no
	 * trailing newline.
	 */
	private String buildConfigurationSummary(Map<Fields, String> displayedStrings) {
		StringBuilder textBuilder = new StringBuilder();
		textBuilder.append(displayedStrings.get(INSTANCE_URL));
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(INSTANCE_USER));
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(INSTANCE_PASS));
		textBuilder.append("\n");
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(USE_PROXY));
		textBuilder.append("\n");
		// The use-proxy line is always written, but host, port, user and password only when
		// fUseProxyBool is true.
		if (fUseProxyBool) {
			textBuilder.append(displayedStrings.get(PROXY_HOST));
			textBuilder.append("\n");
			textBuilder.append(displayedStrings.get(PROXY_PORT));
			textBuilder.append("\n");
			textBuilder.append(displayedStrings.get(PROXY_USER));
			textBuilder.append("\n");
			textBuilder.append(displayedStrings.get(PROXY_PASS));
			textBuilder.append("\n");
		}
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(MID_NAME));
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(MID_WRAPPER));
		textBuilder.append("\n");
		textBuilder.append(displayedStrings.get(MID_WRAPPER_DISPLAY));
		return textBuilder.toString();
	}

	/**
	 * Appends "label value " for every Fields entry in declaration order, so an unset field prints
	 * "null", passwords print the mask, and proxy entries appear even when proxy is off.
	 */
	public String getAccessibleConfigurationSummary() {
		StringBuilder textBuilder = new StringBuilder();
		for (Fields fds : Fields.values()) {
			textBuilder.append(fNameMap.get(fds) + " " + fValueMap.get(fds) + " ");
		}
		return textBuilder.toString();
	}

	public void startMID() {
		OUTPUT_HANDLER.info("calling MID server starting script....");
		// os.name is lowercased and matched by substring, with "win" checked first; "nix", "nux",
		// "aix" or "mac" select the Linux suffix, so "Mac OS X" becomes "mac os x" and gets the
		// Linux suffix. A null or unmatched name throws.
		String osName = System.getProperty("os.name");
		// Base name plus a dot, with the suffix appended below; a base "start" and a suffix "sh"
		// give "start.sh".
		String scriptName = fPropertiesHandler.getStartMidScriptName() + ".";
		if (osName == null) {
			OUTPUT_HANDLER.error("OS is not recognizable, so mid can not be started");
			throw new IllegalStateException("OS is not recognizable, so mid can not be started");		
		}
		osName = osName.toLowerCase();
		if (osName.indexOf("win") >= 0) {
			scriptName += fPropertiesHandler.getWindowsScriptSuffix();
		} else if ((osName.indexOf("nix") >= 0) ||
				(osName.indexOf("nux") >= 0) ||
				(osName.indexOf("aix") >= 0) ||
				(osName.indexOf("mac") >= 0)) {
			scriptName += fPropertiesHandler.getLinuxScriptSuffix();
		} else {
			OUTPUT_HANDLER.error("OS " + osName + " is not supported");
			throw new IllegalStateException("OS " + osName + " is not supported");		
		}
		File scriptPathAndName = new File(fConfigFilesPath, scriptName);
		OUTPUT_HANDLER.info("the script is " + scriptPathAndName.getAbsolutePath());
		if (!scriptPathAndName.isFile()) {
			OUTPUT_HANDLER.error("can not find starting script " + scriptPathAndName);
			throw new IllegalStateException("can not find starting script " + scriptPathAndName);
		}
		OUTPUT_HANDLER.info("Only one wrapper service is allowed for a MID server. Make sure that there is not another service under a different name for this MID server.");
		// The script is launched without waiting for it, and its output and errors go to this
		// process's console through INHERIT; only a failure to launch is caught and wrapped.
		ProcessBuilder processBuilder = new ProcessBuilder(scriptPathAndName.getAbsolutePath());
		processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			processBuilder.start();
		} catch (Exception e) {
			OUTPUT_HANDLER.error("could not complete MID server starting script", e);
			throw new IllegalStateException(e);
		}
	}

	public void setUrl(String instanceUrl) {
		fValueMap.put(Fields.INSTANCE_URL, instanceUrl);
	}

	public void setUser(String instanceUser) {
		fValueMap.put(INSTANCE_USER, instanceUser);
	}

	/**
	 * Kept outside fValueMap so the map keeps its mask for display.
	 */
	public void setPassword(String instancePassword) {
		fInstancePassword = instancePassword;
	}

	public void setMidServerName(String midServerName) {
		fValueMap.put(MID_NAME, midServerName);
	}

	public void setMidServiceWrapperName(String midServiceWrapperName) {
		fValueMap.put(MID_WRAPPER, midServiceWrapperName);
	}

	public void setMidServiceWrapperDisplayName(String midServiceWrapperDisplayName) {
		fValueMap.put(MID_WRAPPER_DISPLAY, midServiceWrapperDisplayName);
	}

	/**
	 * Stores the raw text for display and saving, plus its parsed flag for branching;
	 * Boolean.parseBoolean gives true only for "true" in any case, and false for null.
	 */
	public void setUseProxy(String useProxy) {
		fValueMap.put(USE_PROXY, useProxy);
		fUseProxyBool = Boolean.parseBoolean(useProxy);
	}

	public void setProxyHost(String proxyHost) {
		fValueMap.put(PROXY_HOST, proxyHost);
	}

	public void setProxyPort(String proxyPort) {
		fValueMap.put(PROXY_PORT, proxyPort);
	}

	public void setProxyUser(String proxyUser) {
		fValueMap.put(PROXY_USER, proxyUser);
	}

	public void setProxyPassword(String proxyPassword) {
		fProxyPassword = proxyPassword;
	}

	/**
	 * With proxy on, all proxy values and the real proxy password are passed; otherwise the
	 * six-argument constructor leaves proxy settings out even if proxy setters were called. Any
	 * failure is logged and rethrown as IllegalStateException.
	 */
	public void saveConfigurationFiles() {
		OUTPUT_HANDLER.info("saving configuration files !");
		try {
			ConfigurationDataHolder dataHolder;
			if (fUseProxyBool) {
				dataHolder = new ConfigurationDataHolder(fValueMap.get(Fields.INSTANCE_URL), fValueMap.get(INSTANCE_USER), fInstancePassword, fValueMap.get(MID_NAME),
						fValueMap.get(MID_WRAPPER), fValueMap.get(MID_WRAPPER_DISPLAY), fValueMap.get(USE_PROXY),
						fValueMap.get(PROXY_HOST), fValueMap.get(PROXY_PORT), fValueMap.get(PROXY_USER), fProxyPassword);
			} else {
				dataHolder = new ConfigurationDataHolder(fValueMap.get(Fields.INSTANCE_URL), fValueMap.get(INSTANCE_USER), fInstancePassword, fValueMap.get(MID_NAME),
						fValueMap.get(MID_WRAPPER), fValueMap.get(MID_WRAPPER_DISPLAY));
			}
			fConfigHandler.saveConfigFiles(dataHolder);
			OUTPUT_HANDLER.info("configuration files were saved");
		} catch (Exception e) {
			OUTPUT_HANDLER.error("could not save config files", e);
			throw new IllegalStateException("could not save config files", e);
		}
	}

	/**
	 * Delegates to the current handler; failures are logged, then wrapped in
	 * IllegalStateException.
	 */
	public void resetConfigFiles() {
		OUTPUT_HANDLER.info("reseting configuration files !!!!!!!");
		try {
			fConfigHandler.resetConfigFile();
		}catch (Exception e) {
			OUTPUT_HANDLER.error("could not reset config files", e);
			throw new IllegalStateException("could not reset config files", e);		
		}
	}

	public String getConfigFileData() {
		OUTPUT_HANDLER.info("retriving config.xml file data.");
		try {
			return fConfigHandler.readConfigFile();
		}catch (Exception e) {
			OUTPUT_HANDLER.error("could not read config file data", e);
			throw new IllegalStateException("could not read config file", e);		
		}
	}

	public String getWrapperFileData() {
		OUTPUT_HANDLER.info("retriving wrapper file data.");
		try {
			return fConfigHandler.getWrapperFileDataAsString();
		}catch (Exception e) {
			OUTPUT_HANDLER.error("could not read wrapper file", e);
			throw new IllegalStateException("could not read wrapper file", e);		
		}
	}

	/**
	 * A missing file throws IllegalArgumentException before reading, while read errors become
	 * IllegalStateException. The file is decoded with the platform default charset and lines are
	 * rejoined with "\n", so "\r\n" endings become "\n" and each line, the last one too, ends with
	 * "\n". The reader is closed in finally, and a close failure is only logged.
	 */
	public String getMidLogFileData() {
		if(!fMidLogFile.isFile()) {
			OUTPUT_HANDLER.error("MID log file " + fMidLogFile + " can not be located");
			throw new IllegalArgumentException("could not find log file " + fMidLogFile);
		}
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fMidLogFile));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				builder.append(line);
				builder.append("\n");				
			}
		} catch (IOException e) {
			OUTPUT_HANDLER.error("could not read MID log file", e);
			throw new IllegalStateException("could not read mid log file", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					OUTPUT_HANDLER.error("error while closing the " + fMidLogFile + " file", e);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Same steps as getMidLogFileData, applied to the installer log file.
	 */
	public String getInstallerLogFileData() {
		if(!fInstallerLogFile.isFile()) {
			OUTPUT_HANDLER.error("installer log file " + fInstallerLogFile + " can not be located");
			throw new IllegalArgumentException("could not find log file " + fInstallerLogFile);
		}
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fInstallerLogFile));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				builder.append(line);
				builder.append("\n");				
			}
		} catch (IOException e) {
			OUTPUT_HANDLER.error("could not read installer log file", e);
			throw new IllegalStateException("could not read installer log file", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					OUTPUT_HANDLER.error("error while closing the " + fInstallerLogFile + " file", e);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Reads the stored configuration through the current handler, not the values set on this
	 * controller.
	 */
	public ConfigurationDataHolder getDataHolder() {
		try {
			return fConfigHandler.getConfigurationData();
		} catch (Exception e) {
			OUTPUT_HANDLER.error("could not retrieve configuration data", e);
			throw new IllegalStateException("could not read installer log file", e);
		}
	}

	/**
	 * Returns the entered URL, or null until setUrl has been called.
	 */
	public String getInstanceUrl() {
		return fValueMap.get(INSTANCE_URL);
	}

	public String getMidServerName() {
		return fValueMap.get(MID_NAME);
	}
}
