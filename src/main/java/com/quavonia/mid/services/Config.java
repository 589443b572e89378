/*
 * Keeps the MID server's configuration as a process-wide singleton that layers key-value sources
 * into one Properties table: properties/glide.properties, then the parameter elements of
 * config.xml, then work/remote.properties, with later sources overriding earlier ones. The parsed
 * config.xml document stays in memory and is rewritten to disk when a value is changed through it.
 * Parameters flagged encrypt or secure are rewritten in secured form by a pluggable provider and
 * read back through that provider. Callers obtain the instance with get() and must call init()
 * before reading values. Updates and refreshes pushed by the instance arrive as events, and
 * registered listeners are told about changes, restarts and shutdown.
 */
package com.quavonia.mid.services;

import com.glide.communications.ProxyHostConfig;
import com.glide.util.GlideProperties;
import com.glide.util.Guid;
import com.glide.util.HostUtil;
import com.glide.util.IGlideRecord;
import com.glide.util.IProperties;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.google.common.collect.Sets;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.RefreshInstanceInformationEvent;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.events.UpdateConfigEvent;
import com.quavonia.mid.extension.container.ExtensionContainer;
import com.quavonia.mid.keypairs.provider.KeyPairs;
import com.quavonia.mid.services.config.DefaultMidServerEncrypter;
import com.quavonia.mid.services.config.DefaultSecuredConfigProvider;
import com.quavonia.mid.services.config.IInstanceConnectionConfig;
import com.quavonia.mid.util.ClassUtil;
import com.draritra.automation_common.mid.config.IMidServerEncrypter;
import com.draritra.automation_common.mid.config.ISecuredConfigProvider;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The "Configuration" class. At startup, it loads MID server
 * config info from config.xml and glide.properties files. It
 * provides methods for extracting and modifying config
 * info.
 *
 */
public class Config implements IMIDServerEventListener, IECC, IMainConstants, IMIDConstants, IProperties {
	/**
	 * Pairs a parameter name with whether config.xml flagged it for securing. It does not override
	 * equals or hashCode, so two specs with the same name are distinct map keys.
	 */
	private static class ParamSpec {
		private final String fName;
		private final boolean fSecure;
		
		public ParamSpec(String name, boolean secure) {
			fName = name;
			fSecure = secure;
		}
		
		public String getName() {
			return fName;
		}
		
		public boolean mustSecure() {
			return fSecure;
		}
	}
	
	/**
	 * Callbacks are always fired over a copy of the listener list, outside its lock.
	 * onConfigChange receives the names changed by an instance update, or null after remote
	 * properties are reloaded.
	 */
	public interface ConfigEventListener {
		public void onConfigChange(List<String> modParams);
		public void onConfigRestart(Config newConfig);
		public void onConfigShutdown();
	}
	
	/**
	 * The singleton, which get() sets lazily, restart() replaces and kill() clears.
	 */
	private static Config INSTANCE;
	private final static String PARAMETER = "parameter";
	/**
	 * Matches parameter elements at any depth of the document, not only the direct children of the
	 * root.
	 */
	private final static String XPATH_PARAMETER = "//" + PARAMETER;
	private final static String ASTERISKS = "*****";
	private final static String MID_SERVER_PREFIX = "mid.server.";
	private static final String ENCRYPT = "encrypt";
	private static final String SECURE = "secure";
	
	private static final Logger fLogger = LoggerFactory.getLogger(Config.class);
	/**
	 * Static so it outlives the instance: kill() sets it, and only a later init() clears it.
	 */
	private static boolean fIsShutDown = false;
	
	/**
	 * Makes init() run once per instance; restart() builds a fresh instance that starts
	 * uninitialized.
	 */
	private boolean fIsInitialized;
	/**
	 * The parsed config.xml; every edit lands here first and reaches disk only through write().
	 */
	private Document fConfig;
	/**
	 * When true, write() does nothing, so changes stay in memory only.
	 */
	private boolean fReadOnly = false;
	/**
	 * Kept unless config.xml supplies a refresh rate during init().
	 */
	private int fRefreshRate = 65;
    private Properties fProperties = new Properties();
    /**
     * Names whose values getProperty() resolves through fSecuredProvider instead of reading
     * fProperties; rebuilt from config.xml on each loadProperties().
     */
    private Set<String> fSecuredParams = new HashSet<>();
    private IMidServerEncrypter fEncrypter;
	private ISecuredConfigProvider fSecuredProvider;
	private SimpleDateFormat fDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Guarded by its own monitor. Every notification copies it first, so callbacks can register or
	 * remove listeners without disturbing the iteration.
	 */
	private List<ConfigEventListener> fListeners = new ArrayList<>();


	private Config() {
    }

	/**
	 * Creates the instance but does not initialize it; the caller still has to call init() before
	 * any values are loaded.
	 */
	public synchronized static Config get() {
		if (INSTANCE == null)
			INSTANCE = new Config();
		return INSTANCE;
	}
	
	/**
	 * Removes the old Config singleton, unregisters it
	 * for event notifications and tells the listeners
	 * about the shutdown
	 */
	public synchronized static void kill() {
		// Listeners are copied under the list lock and called outside it. The shutdown flag is set
		// even when no instance exists.
		if (INSTANCE != null) {
			Events.unregisterListener(INSTANCE);
			List<ConfigEventListener> listeners;
			synchronized (INSTANCE.fListeners) {
				listeners = new ArrayList<>(INSTANCE.fListeners);
			}
			for (ConfigEventListener listener: listeners) {
				listener.onConfigShutdown();
			}
			INSTANCE = null;
		}
		fIsShutDown = true;
	}
	
	/**
	 * Restarts the Config singleton. 
	 * @return new Config singleton
	 */
	public synchronized static Config restart() {
		// Carries the old listener list over to the new instance so subscribers survive, and each
		// one then gets onConfigRestart with the replacement. The new instance is not initialized
		// here. The old one is only unregistered from events; its listeners get no shutdown call.
		List<ConfigEventListener> listeners = null;
		if (INSTANCE != null) {
			Events.unregisterListener(INSTANCE);
			synchronized (INSTANCE.fListeners) {
				listeners = new ArrayList<>(INSTANCE.fListeners);
			}
		}
		INSTANCE = new Config();
		if (listeners != null) {
			INSTANCE.fListeners.addAll(listeners);
			for (ConfigEventListener listener: listeners) {
				listener.onConfigRestart(INSTANCE);
			}
		}
		return INSTANCE;
	}
	
	public synchronized static boolean isShutDown() {
		return fIsShutDown;
	}

	/**
	 * Falls back to an empty parameters document when no file exists, so later lookups find no
	 * parameters rather than failing. The log prefers the canonical path and uses the absolute
	 * path when resolving the canonical one throws.
	 */
	private void loadConfigFile() {
		File f = getConfigFile();
		if (!f.exists()) {
			fConfig = XMLUtil.newDocument("parameters");
			try {
				fLogger.warn("Configuration file not found, using defaults: " + f.getCanonicalPath());
			} catch (IOException e) {
				fLogger.warn("Configuration file not found, using defaults: " + f.getAbsolutePath());
			}
			return;
		}
		
		fConfig = XMLUtil.load(f);
		try {
			fLogger.info("Using configuration: " + getConfigFile().getCanonicalPath());
		} catch (IOException e) {
			fLogger.info("Using configuration: " + f.getAbsolutePath());
		}
	}
	
	/*
	 * Load config.xml, extracting data such as
	 * instance URL, passwords, etc., from it.
	 * 
	 * Also register this class for notification
	 * when the MID server receives new config
	 * changes from the instance.
	 */
	public synchronized void init() {
		// Repeat calls are ignored once initialization has completed.
		if (fIsInitialized)
			return;
		
		Events.registerListener(this);

		// load glide.properties first, then override
		// with config.xml
		loadProperties("properties/glide.properties", false);
		// Set through setProperty, so it lands in fProperties; without a glide. or mid. prefix it
		// is not mirrored into GlideProperties.
		setProperty("home_dir", FileSystem.get().getHomePath());
		
		loadConfigFile();
		// The refresh rate and date format are read straight from the document, so
		// glide.properties cannot supply them. The current rate is passed to parseInt as the
		// fallback value.
		if (StringUtil.notNil(getParameter(MIDConfigParameter.REFRESH_RATE.getName()))) {
			fRefreshRate = StringUtil.parseInt(getParameter(MIDConfigParameter.REFRESH_RATE.getName()), fRefreshRate);
		}
		if (StringUtil.notNil(getParameter(MIDConfigParameter.INSTANCE_DATE_FORMAT.getName()))) {
			fDateFormatter = new SimpleDateFormat(getParameter(MIDConfigParameter.INSTANCE_DATE_FORMAT.getName()));
		}
		// Order matters from here on. loadProperties fills fProperties and fSecuredParams, and the
		// encrypter and provider class names are read from those properties. The provider needs
		// the encrypter, and secureParameters needs both plus the secured names. Remote properties
		// are merged last, so their values override config.xml ones in memory.
		loadProperties();
		loadEncrypter();
		loadSecuredConfigProvider();
		secureParameters();
		cleanupURL();
		// A missing file is silently ignored because warnIfProblem is false. Its entries go
		// straight into fProperties, bypassing setProperty and therefore GlideProperties.
		loadProperties("work/remote.properties", false);

		fIsShutDown = false;
		fIsInitialized = true;
	}
	
	public int getRefreshRate() {
		return fRefreshRate;
	}
	
	public SimpleDateFormat getDateFormat() {
		return fDateFormatter;
	}
	
	/**
	 * 
	 * @return Map of parameter specs to values, extracted from config.xml
	 */
	private synchronized Map<ParamSpec, String> loadParameters() {
		// Each parameter element becomes one entry. A parameter counts as secured when either its
		// encrypt or its secure attribute is exactly "true". Because ParamSpec keys compare by
		// identity, a repeated name yields two entries, and which one loadProperties applies last
		// follows HashMap iteration order.
		Map<ParamSpec, String> m = new HashMap<>();

		NodeList nl = XMLUtil.selectNodes(fConfig, XPATH_PARAMETER);
		for (int i = 0; i < nl.getLength(); ++i) {
			Element node = (Element)nl.item(i);
			String name = node.getAttribute("name");
			String value = node.getAttribute("value");
			boolean secure = "true".equals(node.getAttribute(ENCRYPT)) || "true".equals(node.getAttribute(SECURE));

			m.put(new ParamSpec(name, secure), value);
		}

		return m;
	}
	
	/**
	 * 
	 * @return Map of parameters from config.xml, with
	 * secured parameters left out
	 */
	public HashMap getParameters_2() {
		// Returns the raw attribute values from the document, so overrides from glide.properties
		// or remote properties are not reflected. Names flagged encrypt or secure are omitted.
		HashMap m = new HashMap();
		final Map<ParamSpec, String> parameters = loadParameters();
		for ( Map.Entry<ParamSpec, String> entry : parameters.entrySet() ) {
			final ParamSpec param = entry.getKey();
			final String value = entry.getValue();
			if ( ! param.mustSecure() ) {
				m.put(param.getName(), value);
			}
		}
		return m;
	}
	
	/**
	 *
	 * @return the configured MID Server encrypter
	 */
	public IMidServerEncrypter getEncrypter() {
		return fEncrypter;
	}
	
	/**
	 * 
	 * @return A data holder which contains connection parameters
	 *  for connecting to the instance
	 */
	public IInstanceConnectionConfig getInstanceConnectionConfig() {
		// Builds a fresh view on each call; its getters read through this instance every time.
		return new InstanceConnectionConfig();
	}

	/**
	 * 
	 * @return A data holder which contains the config info needed for accessing the proxy host
	 *  or null if the proxy host parameter is not specified in the config
	 */
	public ProxyHostConfig getProxyHostConfig() {
		IInstanceConnectionConfig instanceConnectionConfig = getInstanceConnectionConfig();
		String proxyHost = instanceConnectionConfig.getProxyHost();
		// With no proxy host configured the result is null. A host set without a port gets port 80
		// from getProxyPort's default.
		return StringUtil.nil(proxyHost) ? null : new ProxyHostConfig(
				instanceConnectionConfig.getProxyHost(), 
				instanceConnectionConfig.getProxyPort(), 
				instanceConnectionConfig.getProxyUserName(),
				instanceConnectionConfig.getProxyPassword());
	}
	
	private String getParameter(String name) {
		// Returns "" when no element matches, because the value attribute is read only from an
		// element that was found.
		String value = "";

		Element cNode = getParameterElement(name);
		if (cNode != null)
			value = cNode.getAttribute("value");

		return value; 
	}

	/**
	 * Updates the existing element in place or appends a new one. Any DOM exception is logged and
	 * reported as false. Nothing reaches disk until write().
	 */
	private synchronized boolean setParameter(String name, String value) {
		try {
			Element cNode = getParameterElement(name);
			if (cNode != null) {
				cNode.setAttribute("value", value);
				return true;
			}
			return newParameter(name, value);
		}
		catch (Exception e) {
			fLogger.error("Problem setting parameter in config.xml", e);
			return false;
		}
	}
	
	private boolean setParameter(MIDConfigParameter param, String value) {
		return setParameter(param.getName(), value);
	}

	private boolean removeParameter(String name) {
		try {
			Element cNode = getParameterElement(name);
			if (cNode == null)
				return false;
			Node preText;
			// Strips the text nodes before the element back to the previous element, so removing a
			// parameter also removes the indent that newParameter added.
			while ((preText = cNode.getPreviousSibling()) != null && !(preText instanceof Element)) {
				preText.getParentNode().removeChild(preText);
			}
			cNode.getParentNode().removeChild(cNode);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	private Element getParameterElement(String name) {
		// The name is inserted into the XPath literal exactly as given.
		String xpath = "//parameter[@name='" + name + "']";
		return (Element)XMLUtil.selectSingleNode(fConfig, xpath);
	}

	/**
	 * Appends unconditionally, without checking for an existing element of the same name;
	 * setParameter does that check first. The surrounding "  " and "\n" text nodes keep one
	 * parameter per indented line when the document is written. Always returns true and writes
	 * nothing to disk.
	 */
	public synchronized boolean newParameter(String name, String value) {
		Element rootNode = fConfig.getDocumentElement();
		Node n = fConfig.createTextNode("  ");
		rootNode.appendChild(n);

		Element p = fConfig.createElement(PARAMETER);
		p.setAttribute("name", name);
		p.setAttribute("value", value);
		rootNode.appendChild(p);

		n = fConfig.createTextNode("\n");
		rootNode.appendChild(n);

		return true;
	}

	/*
	 * Load properties from config.xml into class variable.
	 * If the key pairs MID id hasn't been set yet, generate a new one.
	 */
	private void loadProperties() {
		// Cleared first, so a parameter no longer flagged in config.xml stops being resolved
		// through the provider.
		fSecuredParams.clear();
		
		Map<ParamSpec, String> parameters = loadParameters();
		for (Map.Entry<ParamSpec, String> entry :  parameters.entrySet()) {
			ParamSpec param = entry.getKey();
			String value = entry.getValue();
			// Values go through setProperty, so glide. and mid. names are also mirrored into
			// GlideProperties.
			setProperty(param.getName(), value);
			if (param.mustSecure()) {
				fSecuredParams.add(param.getName());
			}
		}
		
		// A missing key-pairs id is generated once and persisted through setMIDKeyPairsId, so
		// later starts reuse the stored one.
		String midID = getProperty("keypairs.mid_id");
		if (StringUtil.nil(midID)) {
			midID = Guid.generateSecureRand();
			setMIDKeyPairsId(midID);
		}
	}
	
	private void loadEncrypter() throws RuntimeException {
		// Instantiates the class named by the encrypter parameter, defaulting to
		// DefaultMidServerEncrypter. Any failure to create or initialize it aborts init() with a
		// RuntimeException.
		final String className = fProperties.getProperty(MIDConfigParameter.MID_SECURE_ENCRYPTER.getName(), DefaultMidServerEncrypter.class.getName());
		try {
			fEncrypter = ClassUtil.newInstance(className, IMidServerEncrypter.class);
			fEncrypter.intialize(fProperties);
		}
		catch (Exception ex) {
			throw new RuntimeException("Unable to load MID Server encrypter: " + ex.getMessage(), ex);
		}
	}
	
	private void loadSecuredConfigProvider() throws RuntimeException {
		// Follows the same pattern as loadEncrypter. The provider receives the already initialized
		// encrypter, so loadEncrypter must run first.
		final String className = fProperties.getProperty(MIDConfigParameter.MID_SECURE_CONFIG_PARAMETER_PROVIDER.getName(), DefaultSecuredConfigProvider.class.getName());
		try {
			fSecuredProvider = ClassUtil.newInstance(className, ISecuredConfigProvider.class);
			fSecuredProvider.intialize(fProperties, fEncrypter);
		}
		catch (Exception ex) {
			throw new RuntimeException("Unable to load secured configuration provider: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * For each flagged name whose current value the provider does not recognize as secured,
	 * replaces it with the secured form in both fProperties and the document. A failure or an
	 * unchanged result leaves that parameter as it is and moves on. The file is written once, at
	 * the end, and only if something changed.
	 */
	private void secureParameters() {
		boolean dirty = false;
		for (String paramName : fSecuredParams ) {
			String paramValue = fProperties.getProperty(paramName);
			if ( ! fSecuredProvider.isParameterValueSecured(paramValue) ) {
				String securedParamValue;
				try {
					securedParamValue = fSecuredProvider.secureParameterValue(paramValue);
				}
				catch (Exception ex) {
					String msg = String.format("Unable to secure the config parameter %s, leaving it unsecured", paramName);
					fLogger.error(msg, ex);
					continue;
				}
				if (paramValue.equals(securedParamValue)) {
					fLogger.warn("securing the config parameter %s did not change its value", paramName);
					continue;
				}
				fProperties.setProperty(paramName, securedParamValue);
				setParameter(paramName, securedParamValue);
				dirty = true;
			}
		}
		if (dirty) {
			write();
		}
	}

	public void write() {
		// Does nothing after kill() has cleared the singleton, before a document exists, or in
		// read-only mode. Writing holds the lock returned by MIDServiceWrapper.getSafety(), so it
		// does not overlap other code that holds that lock.
		if (INSTANCE == null || fConfig == null || fReadOnly)
			return;
		synchronized (MIDServiceWrapper.getSafety()) {
			XMLUtil.writeFile(fConfig, getConfigFile());
		}
	}

	private File getConfigFile() {
		// A config.xml under the work directory takes precedence over the one in the home
		// directory, and both reading and writing go to whichever exists.
		File cfg = FileSystem.get().getWorkFile("config.xml");
		return cfg.exists() ? cfg : FileSystem.get().getHomeFile("config.xml");
	}

	public void sendConfig() {
		// Sends the filtered configuration to the input queue as a config.file message. The agent
		// is mid.server. plus the MID name, and the response-to value is a freshly generated id.
		// Delivery is left to whoever handles SendMessageEvent.
		ECCMessage configFileMsg = new ECCMessage(Instances.get().getFactory());
		configFileMsg.setQueue("input");
		configFileMsg.setAgent(MID_SERVER_PREFIX + getProperty(MIDConfigParameter.MID_NAME));
		configFileMsg.setTopic("config.file");
		configFileMsg.setName("MID Server Config");
		configFileMsg.setSource(HostUtil.getHostname() + ":" + Config.get().getProperty(MIDConfigParameter.MID_NAME));
		configFileMsg.setResponseTo(Guid.generate(new Object()));
		configFileMsg.setPayload(getFilteredConfig());
		Events.fire(new SendMessageEvent(configFileMsg));
	}

	/*
	 * Create a copy of all config data, for sending
	 * to the instance. Hidden parameters such as
	 * instance passwords are masked
	 */
	private Document getFilteredConfig() {
		// Names come from the document, but values come from getProperty, so each entry carries
		// the effective value with overrides applied and secured values resolved. Names unknown to
		// MIDConfigParameter are dropped and hidden ones become "*****": a custom parameter is
		// omitted, while a hidden password is sent masked.
		Document filtered = XMLUtil.newDocument("parameters");
		Element root = filtered.getDocumentElement();

		NodeList nl = XMLUtil.selectNodes(fConfig.getDocumentElement(), XPATH_PARAMETER);
		for (int i = 0; i < nl.getLength(); ++i) {
			Element param = (Element)nl.item(i);
			String name = param.getAttribute("name");
			String value = getProperty(name);
			MIDConfigParameter mcp = MIDConfigParameter.byName(name);
			if (mcp != null) { // only known parameters are sent
				if (mcp.isHidden())
					value = ASTERISKS;
				Element newChild = XMLUtil.newElement(root, PARAMETER);
				newChild.setAttribute("name", name);
				newChild.setAttribute("value", value);
			}
		}
		return filtered;
	}

	/**
	 * Secured names are resolved by passing the name, not the stored value, to the provider, which
	 * was handed fProperties at initialization. A provider failure surfaces as a RuntimeException;
	 * other names return null when absent.
	 */
	public synchronized String getProperty(String name) {
		if ( fSecuredParams.contains(name) ) {
			try {
				return fSecuredProvider.unsecuredParameterValue(name);
			}
			catch (Exception ex) {
				throw new RuntimeException(String.format("Unable to unsecure parameter %s: %s", name, ex.getMessage()), ex);
			}
		}
		return fProperties.getProperty(name);
	}
	
	/**
	 * Only null counts as undefined; an empty value still counts as defined.
	 */
	public boolean isPropertyDefined(MIDConfigParameter param) {
		String val = getProperty(param);
		return val != null;
	}
	
	public Set<String> getSetProperty(MIDConfigParameter param) {
		// Repeated entries in the split value collapse into one element of the set.
		final String raw = getProperty(param.getName());
		final List<String> parts = StringUtil.split(raw);
		Set<String> result = Sets.newHashSet();
		result.addAll(parts);
		return result;
	}
	
	/**
	 * 
	 * @param param a value from {@link MIDConfigParameter}
	 * @return the specified parameter value
	 */
	public String getProperty(MIDConfigParameter param) {
		return getProperty(param.getName());
	}
	
	/**
	 * Gets the value of specified parameter or the specified default value,
	 * if the parameter is not defined in the config.xml
	 * 
	 * @return the specified parameter value, or default value
	 */
	public String getProperty(MIDConfigParameter param, String def) {
		String val = getProperty(param.getName());
		// Falls back to def whenever StringUtil.nil reports the value as nil, not only when it is
		// absent.
		return StringUtil.nil(val) ? def : val;
	}

	/**
	 * Gets the value of specified parameter or the specified default value,
	 * if the parameter is undefined in the config.xml
	 * 
	 * @return the parsed Boolean value for the specified parameter, otherwise if
	 * not defined, the default value.  A value of true is returned if and only if 
	 * the parameter is true, and false if the parameter is false.
	 */
	public boolean getBooleanProperty(MIDConfigParameter param, boolean def) {
		String val = getProperty(param);
		// A defined value other than "true", such as "yes", yields false rather than the default.
		return StringUtil.nil(val) ? def : StringUtil.areEqual("true", val);
	}

	/**
	 * Gets the value of specified parameter, or false
	 * if the parameter is undefined in the config.xml
	 * 	 
	 * @return the parsed Boolean value for the specified parameter, otherwise if
	 * not defined, false.  Returns true if and only if the parameter is
	 * true, and false if the parameter is false.
	 */
	public boolean getBooleanProperty(MIDConfigParameter param) {
		return getBooleanProperty(param, false);
	}
	
	/**
	 * Gets the value of specified parameter or the specified default value,
	 * if the parameter is undefined in the config.xml
	 * 	 
	 * @return the parsed Boolean value for the specified parameter, otherwise if
	 * not defined, the default value.  Returns true if and only if the parameter is
	 * true, and false if the parameter is false.
	 */
	public boolean getBooleanProperty(String param, boolean def) {
		String val = getProperty(param);
		// Applies the same rule as the enum overload, for free-form names; secured names still go
		// through the provider.
		return StringUtil.nil(val) ? def : StringUtil.areEqual("true", val);
	}

	/**
	 * Gets the value of specified parameter, or false
	 * if the parameter is undefined in the config.xml
	 * 	 
	 * @return the parsed Boolean value for the specified parameter, otherwise if
	 * not defined, false.  Returns true if and only if the parameter is
	 * true, and false if the parameter is false.
	 */
	public boolean getBooleanProperty(String param) {
		return getBooleanProperty(param, false);
	}
	
	/**
	 * Gets the value of specified parameter or the specified default value,
	 * if the parameter is not an int
	 * 
	 * @return the parsed int value for the specified parameter, otherwise the default
	 */
	public int getIntProperty(MIDConfigParameter param, int def) {
		try {
			// An absent value reaches parseInt as null, which also throws NumberFormatException,
			// so undefined and malformed values both return def. For example, "8O" or no value
			// gives def, while "8080" gives 8080.
			return Integer.parseInt(getProperty(param));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	/**
	 * 
	 * @param param a value from {@link MIDConfigParameter} to look up
	 * @return the int parsed from the specified parameter value, or
	 * 0, if the value is not defined or is not a valid integer.
	 */
	public int getIntProperty(MIDConfigParameter param) {
		return getIntProperty(param, 0);
	}

	public String getProperty(String name, String def) { String val = getProperty(name); return StringUtil.nil(val) ? def : val; }

	public int getIntProperty(String name, int def) { try { return Integer.parseInt(getProperty(name)); } catch (NumberFormatException e) { return def; } }
	
	/**
	 * Gets the value of specified parameter or the specified default value,
	 * if the parameter is not a long
	 * 
	 * @return the parsed long value for the specified parameter, otherwise the default
	 */
	public long getLongProperty(MIDConfigParameter param, long def) {
		try {
			// Works like the int version, but values beyond int range, such as "5000000000", parse
			// here.
			return Long.parseLong(getProperty(param));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	/**
	 * 
	 * @param param a value from {@link MIDConfigParameter} to look up
	 * @return the long parsed from the specified parameter value, or
	 * 0, if the value is not defined or is not a valid integer.
	 */
	public long getLongProperty(MIDConfigParameter param) {
		return getLongProperty(param, 0l);
	}

	/**
	 * Changes memory only: the document and disk are untouched, and the name is not added to
	 * fSecuredParams. A null value removes the key, and that removal is not mirrored into
	 * GlideProperties.
	 */
	public synchronized void setProperty(String key, String value) {
		if (value == null) {
			fProperties.remove(key);
			return;
		} else {
			fProperties.setProperty(key, value);
			if (key.startsWith("glide.") || key.startsWith("mid.")) {
				GlideProperties.set(key, value);
			}
		}
	}
	
	/**
	 * Sets the value of the specified parameter.
	 * 
	 * @param param a value from {@link MIDConfigParameter}
	 * @param value value to which the parameter should be set
	 * 
	 */
	public void setProperty(MIDConfigParameter param, String value) {
		setProperty(param.getName(), value);
	}

	/*
	 * Save the MID name into memory and config.xml
	 */
	public void setMIDName(String name) {
		// Unlike setMIDSysId, this writes the file even when the name is unchanged.
		fLogger.info("MID name: " + name);
		setProperty(MIDConfigParameter.MID_NAME, name);
		setParameter(MIDConfigParameter.MID_NAME, name);
		write();
	}

	/*
	 * Save the sys_id into memory and config.xml, if it changed
	 */
	public void setMIDSysId(String sys_id) {
		// The comparison goes through getProperty, so an unchanged sys_id causes no file write.
		if (StringUtil.areEqual(sys_id, getProperty(MIDConfigParameter.MID_SYS_ID)))
			return;
		fLogger.info(MIDConfigParameter.MID_SYS_ID.getLabel() + ": " + sys_id);
		setProperty(MIDConfigParameter.MID_SYS_ID, sys_id);
		setParameter(MIDConfigParameter.MID_SYS_ID, sys_id);
		write();
	}
	
	public void setMIDKeyPairsId(String id) {
		// An unchanged id returns early, so repeated calls do not rewrite the file.
		if (StringUtil.areEqual(id, getProperty("keypairs.mid_id")))
			return;
		setProperty("keypairs.mid_id", id);
		setParameter("keypairs.mid_id", id);
		write();
	}

	/**
	 * Every key in the file overrides an existing one. Any failure, including a missing file, is
	 * logged only when warnIfProblem is true. The path is resolved against the working directory.
	 */
	private void loadProperties(String fileName, boolean warnIfProblem) {
		try (FileInputStream fis = new FileInputStream(fileName)) {
			Properties p = new Properties();
			p.load(fis);
			for (Iterator it = p.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				fProperties.put(key, p.get(key));
			}
		} catch (Exception e) {
			if (warnIfProblem)
				fLogger.error(e.getMessage());
		}
	}

	/**
	 * Loads rows from ecc_agent_property that belong to the primary instance's sys_id or to no
	 * agent. Blank names, mid.buildstamp and the URL parameter are skipped. Values go straight
	 * into fProperties, bypassing setProperty. Listeners then get onConfigChange(null), and the
	 * set is saved to work/remote.properties, which init() merges on a later start. Returns false
	 * on a query error or any exception.
	 */
	public boolean loadRemoteProperties() {
		Properties rp = new Properties();
		try {
			IGlideRecord gr = Instances.get().newGlideRecord("ecc_agent_property");
			gr.addEncodedQuery("ecc_agent" + "=" + Instances.get().getPrimaryInstance().getSysID() + "^OR" + "ecc_agent" + "=NULL");
			gr.query();
			// A query error returns before any property has been touched.
			if (gr.getLastErrorMessage() != null) {
				fLogger.error("Failed to load remote properties: " + gr.getLastErrorMessage());
				return false;
			}
			while (gr.next()) {
				String name = gr.getValue("name");
				String value = gr.getValue("value");
				if (!StringUtil.nil(name) && !name.equals("mid.buildstamp") && !MIDConfigParameter.URL.isNamed(name)) {
					fProperties.setProperty(name, value);
					rp.setProperty(name, value);
				}
			}
			fProperties.putAll(rp);
			
			List<ConfigEventListener> listeners;
			synchronized (fListeners) {
				listeners = new ArrayList<>(fListeners);
			}
			for (ConfigEventListener listener: listeners) {
			    listener.onConfigChange(null);
			}
			
			// Listeners have already been notified by now, so a failed save returns false after
			// memory has changed.
			try (FileOutputStream fos = new FileOutputStream("work" + File.separatorChar + "remote.properties")) {
				rp.store(fos,
						"Remote properties loaded from " + Instances.get().getPrimaryInstance().getURL());
			}
			return true;
		} catch (Exception e) {
			fLogger.error("Failed to load remote properties: " + e.getMessage());
			return false;
		}
	}

	/*
	 * Handles config updates from the instance, which change
	 * or delete config parameters. The update looks like:
	 * 
	<config>
		<update name="..." value="..." delete="false"/>
	</config>
	 */
	private void handleUpdateConfig(AMIDServerEvent event) {
		// Only names known to MIDConfigParameter and not read-only are applied; others are skipped
		// without a log line. For example, update name="x" delete="true" for a known writable x
		// removes its element and its in-memory value; without delete, both are set to the given
		// value.
		String xml = ((UpdateConfigEvent)event).getUpdate();
		fLogger.info("Updating configuration XML");
		boolean modified = false;
		Document updateConfig = XMLUtil.parse(xml);
		List<String> modParams = new ArrayList<>();
		NodeList nl = XMLUtil.selectNodes(updateConfig.getDocumentElement(), "//update");
		for (int i=0;i<nl.getLength();i++) {
			Node node = nl.item(i);
			String name = XMLUtil.getAttribute((Element)node, "name");
			String value = XMLUtil.getAttribute((Element)node, "value");
			boolean isDelete = "true".equals(XMLUtil.getAttribute((Element)node, "delete"));
			if (!StringUtil.nil(name)) {
				MIDConfigParameter mcp = MIDConfigParameter.byName(name);
				if (mcp != null && !mcp.isReadOnly()) {
					modified = true;
					if (isDelete) {
						removeParameter(name);
						// Removed from fProperties directly, so any value mirrored into
						// GlideProperties is left as it was.
						fProperties.remove(name);
					} else {
						setParameter(mcp, value);
						setProperty(mcp, value);
					}
					// Hidden parameters are logged as asterisks instead of their value.
					String msgTail = isDelete ? "deleted" : "set to '" + (mcp.isHidden() ? ASTERISKS : value) + "'";
					modParams.add(name);
					fLogger.info("Configuration change: '" + name + "' parameter " + msgTail);
				}
			}
		}

		// The extension container and the key pairs are notified on every update, even when
		// nothing was applied. Listeners and the file write follow only if something changed.
		ExtensionContainer extensionContainer = MIDServer.getSingleton(ExtensionContainer.class);
		if (extensionContainer != null)
			extensionContainer.onUpdateConfig();

		KeyPairs keyPairs = MIDServer.getSingleton(KeyPairs.class);
		if (keyPairs != null)
			keyPairs.onUpdateConfig();
	
		List<ConfigEventListener> listeners;
		synchronized (fListeners) {
			listeners = new ArrayList<>(fListeners);
		}
		
		if (modified) {
			fLogger.debug("Configuration change: %s", StringUtil.join(modParams, ","));
			for (ConfigEventListener listener: listeners) {
			    listener.onConfigChange(modParams);
			}
			write();
		}
	}

	/*
	 * Add trailing slash if not found.
	 */
	private void cleanupURL() {
		String url = getProperty(MIDConfigParameter.URL);
		if (url == null || url.endsWith("/")) {
			return;
		}
		url += "/";
		setProperty(MIDConfigParameter.URL, url);
		setParameter(MIDConfigParameter.URL, url);
		write();
	}

	/**
	 * Returns the live table, so changes made through it bypass setProperty and GlideProperties.
	 */
	public Hashtable getProperties() {
		return fProperties;
	}

	public void setReadOnly(boolean b) {
		fReadOnly = b;
	}

	/**
	 * Returns the live document; edits made through it reach disk only with the next write().
	 */
	public Document getConfig() {
		return fConfig;
	}

	/*
	 * Handles events from the instance, relating to
	 * modifying the MID server's configuration
	 */
	@Override
	public void onMIDServerEvent(AMIDServerEvent event) {
		// Refresh events reload the remote properties and update events apply config changes; all
		// other events are ignored.
		if (event instanceof RefreshInstanceInformationEvent) {
			loadRemoteProperties();
		}
		else if (event instanceof UpdateConfigEvent) {
			handleUpdateConfig(event);
		}
	}
	
	public void registerListener(ConfigEventListener listener) {
	    synchronized (fListeners) {
            fListeners.add(listener);
        }
	}

	public void removeListener(ConfigEventListener listener) {
	    synchronized (fListeners) {
            fListeners.remove(listener);
        }
	}
	
	/**
	 * Holds no values of its own: each getter reads through the enclosing Config on every call, so
	 * it reflects later updates.
	 */
	private class InstanceConnectionConfig implements IInstanceConnectionConfig {
		@Override
		public String getURL() {
			return getProperty(MIDConfigParameter.URL);
		}

		@Override
		public String getUserName() {
			return getProperty(MIDConfigParameter.MID_INSTANCE_USERNAME);
		}

		@Override
		public String getUserPassword() {
			return getProperty(MIDConfigParameter.MID_INSTANCE_PASSWORD);
		}

		@Override
		public boolean useProxy() {
			// An explicit MID_PROXY_USE_PROXY wins, even a false value when a proxy host is
			// configured.
			if (isPropertyDefined(MIDConfigParameter.MID_PROXY_USE_PROXY))
				return getBooleanProperty(MIDConfigParameter.MID_PROXY_USE_PROXY);
			
			// MID_INSTANCE_USE_PROXY, if defined, takes precedence over everything except MID_PROXY_USE_PROXY
			if (isPropertyDefined(MIDConfigParameter.MID_INSTANCE_USE_PROXY))
				return getBooleanProperty(MIDConfigParameter.MID_INSTANCE_USE_PROXY);
			
			// With neither flag defined, a non-nil proxy host alone turns the proxy on.
			return  StringUtil.notNil(getProperty(MIDConfigParameter.MID_PROXY_HOST));
		}

		@Override
		public String getProxyHost() {
			return getProperty(MIDConfigParameter.MID_PROXY_HOST);
		}

		@Override
		public int getProxyPort() {
			// Defaults to 80 when the port is absent or not an integer.
			return getIntProperty(MIDConfigParameter.MID_PROXY_PORT, 80);
		}

		@Override
		public String getProxyUserName() {
			return getProperty(MIDConfigParameter.MID_PROXY_USERNAME);
		}

		@Override
		public String getProxyPassword() {
			return getProperty(MIDConfigParameter.MID_PROXY_PASSWORD);
		}
	}
}
