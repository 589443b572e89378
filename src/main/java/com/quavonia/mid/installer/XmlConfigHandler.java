package com.quavonia.mid.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Implementation of a ConfigHandler in XML format
 * 
 */
public class XmlConfigHandler implements ConfigHandler {
	// Class Members
	private static final OutputHandler outputHandler = OutputHandler
			.getInstance();

	// Instance Members
	private final File fConfigFile;
	private final File fWrapperFile;

	private String fConfigFileData;
	private String fOriginalConfigFileData;

	private List<String> fWrapperFileData;
	private List<String> fOriginalWrapperFileData;
	private PropertiesHandler propertiesHandler = PropertiesHandler
			.getInstance();

	private static final String URL_ATTR = "url";
	private static final String USER_ATTR = "mid.instance.username";
	private static final String PASSWORD_ATTR = "mid.instance.password";
	private static final String NAME_ATTR = "name";
	private static final String USE_PROXY_ATTR = "mid.proxy.use_proxy";
	private static final String PROXY_HOST_ATTR = "mid.proxy.host";
	private static final String PROXY_PORT_ATTR = "mid.proxy.port";
	private static final String PROXY_USER_ATTR = "mid.proxy.username";
	private static final String PROXY_PASSWORD_ATTR = "mid.proxy.password";
	
	private static final String WRAPPER_NAME_PROPERTY = "wrapper.name";
	private static final String WRAPPER_DISPLAY_NAME_PROPERTY = "wrapper.displayname";

	private static final String MID_SYS_ID_ATTR = "mid_sys_id";

	public XmlConfigHandler(String configFilesPath) {
		fConfigFile = new File(configFilesPath,
				propertiesHandler.getConfigFileName());

		if (!fConfigFile.isFile()) {
			throw new IllegalArgumentException("Couldn't find config file "
					+ fConfigFile);
		}

		// The directory is built by plain string concatenation, so no separator is added between
		// configFilesPath and the conf dir path; one of them must supply it.
		fWrapperFile = new File(configFilesPath
				+ propertiesHandler.getConfDirPath(),
				propertiesHandler.getWrapperFileName());
		
		if (!fWrapperFile.isFile()) {
			throw new IllegalArgumentException("Couldn't find wrapper file "
					+ fWrapperFile);
		}
	}

	// Saves the given values into the XML config file and the wrapper file.
	@Override
	public void saveConfigFiles(ConfigurationDataHolder dataHolder)
			throws Exception {
		// Re-read from disk on every save so the update is applied to the current file, not to a
		// cached copy.
		fConfigFileData = readConfigFile();
		String updatedConfigFileData = updateConfigData(dataHolder);
		// The config file is written before the wrapper file is touched, so if the wrapper step
		// throws, the config file has already been rewritten; resetConfigFile restores both.
		writeConfigFile(updatedConfigFileData);

		//
		// update the wrapper config file
		//
		fWrapperFileData = readWrapperFile();
		List<String> updatedWrapperFileData = updateWrapperData(dataHolder);
		writeWrapperFile(updatedWrapperFileData);
	}

	private List<String> updateWrapperData(ConfigurationDataHolder dataHolder) {
		List<String> updatedData = new ArrayList<String>();
		for (String line : fWrapperFileData) {
			// Lines are trimmed here and written back trimmed, so leading and trailing whitespace
			// in the wrapper file is not preserved.
			line = line.trim();

			if (line.startsWith(WRAPPER_NAME_PROPERTY)) {
				line = replacePropertyValue(line, dataHolder
						.getMidServiceWrapperName());
			}

			if (line.startsWith(WRAPPER_DISPLAY_NAME_PROPERTY)) {
				line = replacePropertyValue(line, dataHolder
						.getMidServiceWrapperDisplayName());
			}
			updatedData.add(line);
		}

		// change the first two lines
		updatedData.set(0, "# This file was updated by the MID installer.");
		updatedData.set(1, "# " + new Date());
		return updatedData;
	}

	private static String replacePropertyValue(String propertyLine,
			String propertyValue) {
		StringBuilder result = new StringBuilder();
		// The property line must contain '='. Everything before the first '=' is kept as is, so
		// "wrapper.name = old" with value "mid1" becomes "wrapper.name =mid1".
		result
				.append((propertyLine.substring(0, propertyLine.indexOf("="))));
		result.append("=");
		result.append(propertyValue);

		return result.toString();
	}
	
	public String extractPropertyValue(String propertyLine, String propertyName) {
		// Returns the text between the first and second '=', trimmed, so "wrapper.name = mid1"
		// gives "mid1".
		String[] splitedLine = propertyLine.split("=");
		return splitedLine[1].trim();
	}
	private void writeWrapperFile(List<String> updatedWrapperFileData)
			throws Exception {
		BufferedWriter writer = null;
		try {
			// FileWriter truncates the file first; lines are joined with "\n" whatever the
			// platform.
			writer = new BufferedWriter(new FileWriter(fWrapperFile));

			StringBuilder builder = new StringBuilder();
			for (String line : updatedWrapperFileData) {
				builder.append(line);
				builder.append("\n");
			}

			writer.write(builder.toString());

			// Returning out of the function with the 'finally' closure will
			// make sure the writer
			// and the file handle are closed.
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

	}

	private void writeConfigFile(String updatedConfigFileData) throws Exception {
		BufferedWriter writer = null;
		try {
			// Replaces the whole file with the given text; FileWriter truncates it first.
			writer = new BufferedWriter(new FileWriter(fConfigFile));

			writer.write(updatedConfigFileData);

			// Returning out of the function with the 'finally' closure will
			// make sure the writer
			// and the file handle are closed.
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

	}

	/**
	 * Read the config file into a single string. This is useful for showing the
	 * contents in the GUI.
	 * 
	 */
	@Override
	public String readConfigFile() throws IOException {

		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			// readLine drops line terminators and each line gets "\n", so the result always uses
			// "\n" and ends with one, even if the file did not.
			reader = new BufferedReader(new FileReader(fConfigFile));
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				builder.append("\n");
				line = reader.readLine();
			}

			// Returning out of the function with the 'finally' closure will
			// make sure the reader
			// and the file handle are closed.
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		// Keep an original copy of this file so it is possible to reset the
		// file if for any reason the setup fails
		//
		if (fOriginalConfigFileData == null) {
			fOriginalConfigFileData = builder.toString();
		}

		return builder.toString();
	}

	/**
	 * Get the raw contents of the current XML file.
	 */
	@Override
	public String getConfigFileData() throws Exception {
		if (fConfigFileData == null) {
			fConfigFileData = readConfigFile();
		}

		return fConfigFileData;
	}

	// Builds a SAX parser that does not resolve external entities or DTDs.
	private static SAXBuilder createSafeBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		builder.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		return builder;
	}

	@Override
	public ConfigurationDataHolder getConfigurationData() throws Exception {
		if (fConfigFileData == null) {
			fConfigFileData = readConfigFile();
		}

		if (fWrapperFileData == null) {
			fWrapperFileData = readWrapperFile();
		}

		try {
			SAXBuilder builder = createSafeBuilder();
			Document document = builder.build(new InputSource(
					new StringReader(fConfigFileData)));
			Element rootElement = document.getRootElement();

			String url = null;
			String username = null;
			String password = null;
			String name = null;
			String useProxy = null;
			String proxyHost = null;
			String proxyPort = null;
			String proxyUser = null;
			String proxyPassword = null;
			String wrapperName = null;
			String wrapperDisplayName = null;
			String midSysID = null;

			List<Element> children = rootElement
					.getChildren("parameter");
			for (Element child : children) {
				String nameAttributeValue = child.getAttributeValue(NAME_ATTR);
				// Parameter names are matched ignoring case. If a name appears more than once the
				// last one wins, and any parameter that is absent stays null.
				if (nameAttributeValue.equalsIgnoreCase(URL_ATTR)) {
					url = child.getAttributeValue("value");
				} else if (nameAttributeValue.equalsIgnoreCase(USER_ATTR)) {
					username = child
							.getAttributeValue("value");
				} else if (nameAttributeValue.equalsIgnoreCase(PASSWORD_ATTR)) {
					password = child
							.getAttributeValue("value");
				} else if (nameAttributeValue.equalsIgnoreCase(NAME_ATTR)) {
					name = child.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(USE_PROXY_ATTR)) {
					useProxy = child
							.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(PROXY_HOST_ATTR)) {
					proxyHost = child
							.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(PROXY_PORT_ATTR)) {
					proxyPort = child
							.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(PROXY_USER_ATTR)) {
					proxyUser = child
							.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(PROXY_PASSWORD_ATTR)) {
					proxyPassword = child
							.getAttributeValue("value");
				} else if (nameAttributeValue
						.equalsIgnoreCase(MID_SYS_ID_ATTR)) {
					midSysID = child
							.getAttributeValue("value");
				}
			}

			for (String line : fWrapperFileData) {
				line = line.trim();

				if (line.startsWith(WRAPPER_NAME_PROPERTY)) {
					wrapperName = extractPropertyValue(line,
							WRAPPER_NAME_PROPERTY);
				}

				if (line.startsWith(WRAPPER_DISPLAY_NAME_PROPERTY)) {
					wrapperDisplayName = extractPropertyValue(line,
							WRAPPER_DISPLAY_NAME_PROPERTY);
				}
			}

			ConfigurationDataHolder result = new ConfigurationDataHolder(url,
					username, password, name, wrapperName, wrapperDisplayName,
					useProxy, proxyHost, proxyPort, proxyUser, proxyPassword,
					midSysID);
			outputHandler.debug(result.toString());

			return result;
		} catch (IOException e) {
			outputHandler.error("IO error while trying to read Config Data", e);
			throw e;
		} catch (JDOMException e) {
			outputHandler.error("JDOM error while trying to parse Config Data",
					e);
			// return as IOException
			throw new IOException(e);
		}
	}

	/**
	 * Similar to the Config file, except that it is the Wrapper Config file.
	 * Note that this file is "special" in the sense that changes will be done
	 * only in specific places in the file.
	 * 
	 */
	@Override
	public List<String> getWrapperFileData() throws Exception {
		if (fWrapperFileData == null) {
			fWrapperFileData = readWrapperFile();
		}

		return fWrapperFileData;
	}

	@Override
	public String getWrapperFileDataAsString() throws IOException {
		
		if (fWrapperFileData == null) {
			fWrapperFileData = readWrapperFile();
		}
		
		StringBuilder builder = new StringBuilder();
		for (String line : fWrapperFileData) {
			builder.append(line);
			builder.append("\n");
		}
		return builder.toString();
	}
	
	@Override
	public List<String> readWrapperFile() throws IOException {

		List<String> result = new ArrayList<String>();
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new FileReader(fWrapperFile));
			String line = reader.readLine();
			while (line != null) {
				result.add(line);
				line = reader.readLine();
			}

			// Returning out of the function with the 'finally' closure will
			// make sure the reader
			// and the file handle are closed.
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		// Keep an original copy of this file so it is possible to reset the
		// file if for any reason the setup fails
		//
		if (fOriginalWrapperFileData == null) {
			// The same list object is returned and kept as the original, so changing it in place
			// would also change what resetConfigFile writes back. updateWrapperData builds a new
			// list for this reason.
			fOriginalWrapperFileData = result;
		}

		return result;
	}

	/**
	 * Rollback the file back to its original data.
	 * 
	 */
	@Override
	public void resetConfigFile() throws Exception {
		// Override the config file with the original data
		writeConfigFile(fOriginalConfigFileData);

		//
		// Override the Wrapper file with the original data as well
		//
		writeWrapperFile(fOriginalWrapperFileData);

		//
		// Since the state of the files has changed, force a reload to get the
		// latest data
		//
		fConfigFileData = null;
		// Clearing the caches makes the next getter read the restored files from disk.
		fWrapperFileData = null;
	}

	/**
	 * Update the contents of the config file with the given values.
	 * 
	 * @param dataHolder
	 *            - The values to write into the config file parameters
	 */
	private String updateConfigData(ConfigurationDataHolder dataHolder)
			throws IOException, JDOMException {

		try {

			SAXBuilder builder = createSafeBuilder();
			Document document = builder.build(new InputSource(
					new StringReader(fConfigFileData)));
			Element rootElement = document.getRootElement();

			List<Element> children = rootElement
					.getChildren("parameter");
			ConfigFileParameterUpdater updater = new ConfigFileParameterUpdater(
					dataHolder);
			updater.updateParameters(children);

			XMLOutputter outputter = new XMLOutputter();
			// The whole document is re-serialised rather than patched, so the written file is this
			// output, not the original text with edits.
			String result = outputter.outputString(document);
			outputHandler.debug("Config data updated for " + fConfigFile);

			// Save the updated data in "memory" for later use
			fConfigFileData = result;

			return result;

		} catch (IOException e) {
			outputHandler.error("IO error while trying to update Config Data",
					e);
			throw e;
		} catch (JDOMException e) {
			outputHandler.error("JDOM error while trying to update Config Data",
					e);
			// return as IOException
			throw new IOException(e);
		}
	}
}
