package com.quavonia.mid.webserver.jetty;

import com.glide.util.Encrypter;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.mid.extension.ExtensionContextData;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.webserver.events.WebServerRestartingEvent;
import com.quavonia.mid.webserver.events.WebServerShutdownEvent;
import com.quavonia.mid.webserver.events.WebServerStartedEvent;
import com.quavonia.mid.webserver.jetty.exception.handler.ThrowableMapper;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.sa.analytics.common.util.ExtensionState;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.DispatcherType;

/*
 * Low level class for managing Jetty web server: a static singleton instance is used.
 * The Jetty web server can be started, stopped, and accessed to add/remove
 * REST endpoints.
 */
public class WebServer implements Runnable {
	private static final String NEXT_PROTOCOL = "http/1.1";
	private static final String KEYSTORE_TYPE = "jceks";
	protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

	//Handle of the jetty web server
	private static Server fServer;
	private static HandlerCollection fHandlerCollection;

	//Encapsulation of each REST endpoint
	private static HashMap<String, ServletContextHandler> fHandlers = Maps.newHashMap();
	/**
	 * Holds the context paths as passed to addRestApi, before any leading slash is stripped. These
	 * are used for conflict checks.
	 */
	private static Set<String> fHandlerPaths = Sets.newHashSet();
	/**
	 * Maps each package to its path, so removeRestApi can free the path.
	 */
	private static HashMap<String, String> fPathToPackageMap = Maps.newHashMap();

	private static ExtensionState fWebServerState = ExtensionState.UNKNOWN;
	private static Throwable fLastException;

	//Persisted parameters for fallback in case new parameters are not working
	private static Map<String, String> fPersistedParameters = Maps.newHashMap();
	
	public enum AuthenticationType
	{
		/**
		 * When authenticate is of type {@code KEYBASED}, a "secret key" is used
		 * for authenticating all kind of requests
		 */
		KEYBASED(1),
		/**
		 * When authentication is of type {@code BASIC}, a username/password is used
		 * for authentication of all kind of requests.
		 */
		BASIC(2);

		/* Value of the enum */
		private int value;

		/**
		 * Constructor for simple enum
		 * @param aVal Numeric value identifying the authentication type
		 */
		AuthenticationType(int aVal) {
			value = aVal;
		}

		/**
		 * Gets the {@link AuthenticationType} from it's value substitute
		 * @param aType The numeric value of the authentication type
		 * @return {@link AuthenticationType} The authentication type.
		 */
		public static AuthenticationType getType(int aType) {
			// Values are 1 for KEYBASED and 2 for BASIC. Any other value throws.
			for (AuthenticationType authType : AuthenticationType.values()) {
				if (authType.value == aType) {
					return authType;
				}
			}

			throw new IllegalArgumentException("AuthenticationType not found.");
		}
	}
	
	//Return single instance of WebServer
	private static class WebServerHolder
	{
		/**
		 * Built on first getInstance call. Class initialization makes this single and thread-safe.
		 */
		private static final WebServer INSTANCE = new WebServer();
	}
	
	public static WebServer getInstance()
	{
		return WebServerHolder.INSTANCE;
	}
	
	/*
	 * Private constructor to make it singleton
	 */
	private WebServer()
	{
		try
		{
			fEncrypter = new Encrypter();
		}
		catch(Exception e)
		{
		}
	}
	
	/*
	 * This method is used to spawn in its thread
	 */
	@Override
	public void run() {
		startListener();
	}

	/*
	 * Current state of the web server
	 */
	public ExtensionState getState()
	{
		return fWebServerState;
	}

	/*
	 * Last exception thrown by boot thread
	 */
	public Throwable getLastException()
	{
		return fLastException;
	}

	/*
	 * Initializes static objects and parameters setup then starts web server
	 */
	private boolean startListener()
	{
		try {
			fWebServerState = ExtensionState.STARTING;

			//Validate configuration parameters
			validateParameters();

			//Initialize internal data structures
			fHandlers = Maps.newHashMap();
			fHandlerPaths = Sets.newHashSet();
			fPathToPackageMap = Maps.newHashMap();
			// -1 means no limit was configured. Any other value is at least 9, per
			// validateParameters.
			if(fMaxThreads == -1)
			{
				fServer = new Server();
			}
			else
			{
				QueuedThreadPool threadPool = new QueuedThreadPool(fMaxThreads);
				fServer = new Server(threadPool);
			}
			addConnectors();

			//Setup resource handlers
			fHandlerCollection = new HandlerCollection(true);

			//Setup handler for authentication
			if(fAuthenticationType == AuthenticationType.BASIC)
			{
				ConstraintSecurityHandler security = setupAuthentication();

				security.setHandler(fHandlerCollection);
			} else {
				fServer.setHandler(fHandlerCollection);
			}

			//Start Jetty server
			fServer.start();
			fWebServerState = ExtensionState.STARTED;

			// Saved fallback values are cleared only after a successful start, so they survive a
			// failed start for updateParametersWithPersistedValues.
			fPersistedParameters.clear();
			Events.fire(new WebServerStartedEvent());

			return true;
		} catch (InvocationTargetException e) {
			fWebServerState = ExtensionState.ERROR;
			fLastException = e.getTargetException();

			fLog.error("Failed to start web server", e);
		} catch (IllegalArgumentException | SecurityException | InstantiationException | NoSuchMethodException | IllegalAccessException | NullPointerException | ClassNotFoundException | ExceptionInInitializerError | NoClassDefFoundError | IOException | InvalidExtensionParameterException e) {
			fWebServerState = ExtensionState.ERROR;
			fLastException = e;

			fLog.error("Failed to start web server", e);
		}

		return false;
	}

	/*
	 * Stops the web server, releases its handlers and unloads
	 * the custom class loader.
	 */
	public void shutdown() 
	{
		try {
			fWebServerState = ExtensionState.STOPPING;

			// The event fires before the listener stops, while the server is still up.
			Events.fire(new WebServerShutdownEvent());

			stopListener();
			// Until startListener runs again, these are null, so addRestApi and removeRestApi must
			// not be called in between.
			fServer = null;
			fHandlerCollection = null;
			fHandlers = null;
			fPathToPackageMap = null;
			fHandlerPaths = null;

			CustomClassLoader.getInstance().unload();;
			fWebServerState = ExtensionState.STOPPED;
		} catch ( IllegalArgumentException | IOException e) {
			fLog.error("Failed to stop web server", e);
			fWebServerState = ExtensionState.ERROR;
		}
	}

	/*
	 * Set web server parameters once
	 * @throws InvalidExtensionParameterException
	 */
	public void setParameters(ExtensionContextData aData) throws InvalidExtensionParameterException
	{
		try {
			// A missing value reaches parseInt as null and fails. Parse, lookup and decryption
			// errors all surface as InvalidExtensionParameterException carrying only the message.
			fPortNumber = Integer.parseInt(aData.getData("port_number"));
			fAuthenticationType = AuthenticationType.getType(Integer.parseInt(aData.getData("authentication_type")));

			String password = aData.getData("keystore_password");
			// A blank password leaves the previously set value unchanged.
			if(StringUtil.notNil(password)) {
				fKeystoreCertPassword = decryptPassword(password);
			}

			password = aData.getData("basic_auth_user_password");
			if(StringUtil.notNil(password)) {
				fUserPassword = decryptPassword(password);
			}

			// Without max_threads the previous thread limit is kept.
			String maxThreads = aData.getData("max_threads");
			if(StringUtil.notNil(maxThreads))
			{
				fMaxThreads = Integer.parseInt(maxThreads);
			}
		} catch(Exception aException) {
			throw new InvalidExtensionParameterException(aException.getMessage());
		}

		// These are read outside the try, so they are not wrapped.
		fSecureConnection = StringUtil.toBoolean(aData.getData("secure_connection"));
		fKeystoreCertAlias = aData.getData("keystore_certificate_alias");
		fUserName = aData.getData("basic_auth_user");
		fSecretKey = aData.getData("secret_key");

		validateParameters();		
	}
	
	/*
	 * Update web server parameters and restart.
	 * In case of failure restore old parameters and restart
	 * web server again.
	 *
	 * @param aData
	 * @throws InvalidExtensionParameterException
	 */
	public void updateParametersAndRestart(ExtensionContextData aData) throws InvalidExtensionParameterException
	{
		int portNumber;
		String keystorePassword, basicAuthPassword;
		// Unlike setParameters, an absent max_threads resets to -1 here, meaning the server's
		// default pool.
		int maxThreads = -1;

		/*
		 * Decrypt encrypted password
		 */
		try {
			portNumber = Integer.parseInt(aData.getData("port_number"));

			keystorePassword = aData.getData("keystore_password");
			if(StringUtil.notNil(keystorePassword))
				keystorePassword = decryptPassword(keystorePassword);
			basicAuthPassword = aData.getData("basic_auth_user_password");
			if(StringUtil.notNil(basicAuthPassword))
				basicAuthPassword = decryptPassword(basicAuthPassword);

			String maxThreadsStr = aData.getData("max_threads");
			if(StringUtil.notNil(maxThreadsStr)) {
				maxThreads = Integer.parseInt(maxThreadsStr);
			}			
		} catch(Exception aException) {
			throw new InvalidExtensionParameterException(aException.getMessage());
		}

		/*
		 * Parameter does not require decryption
		 */
		boolean secureConnection = StringUtil.toBoolean(aData.getData("secure_connection"));
		String keystoreAlias = aData.getData("keystore_certificate_alias");
		String basicAuthUser = aData.getData("basic_auth_user");
		// Parsed outside the try, so a bad authentication type throws its own exception rather
		// than InvalidExtensionParameterException.
		AuthenticationType authenticationType = AuthenticationType.getType(Integer.parseInt(aData.getData("authentication_type")));
		String secretKey = aData.getData("secret_key");

		//Update web server if anything has changed
		if(portNumber != fPortNumber ||
				Objects.equals(secretKey, fSecretKey) == false ||
				(authenticationType != fAuthenticationType) ||
				(StringUtil.notNil(basicAuthUser) && basicAuthUser.equals(fUserName) == false) ||
				(StringUtil.notNil(basicAuthPassword) && basicAuthPassword.equals(fUserPassword) == false) ||
				secureConnection != fSecureConnection ||
				(StringUtil.notNil(keystoreAlias) && keystoreAlias.equalsIgnoreCase(fKeystoreCertAlias) == false) ||
				(StringUtil.notNil(keystorePassword) && keystorePassword.equals(fKeystoreCertPassword) == false) ||
				maxThreads != fMaxThreads)
		{
			// The current values are saved before being overwritten, so a failed restart can fall
			// back to them.
			persistOldParameters();

			fPortNumber = portNumber;
			fSecureConnection = secureConnection;
			fKeystoreCertAlias = keystoreAlias;
			fKeystoreCertPassword = keystorePassword;
			fUserName = basicAuthUser;
			fUserPassword = basicAuthPassword;
			fAuthenticationType = authenticationType;
			fSecretKey = secretKey;
			fMaxThreads = maxThreads;

			try {
				validateParameters();
			} catch (InvalidExtensionParameterException e) {
				// the server still runs with the old values, so the fields get them back
				updateParametersWithPersistedValues();
				throw e;
			}
			if(restartWebServer() == false) {
				updateParametersWithPersistedValues();

				if(restartWebServer() == false)
					throw new InvalidExtensionParameterException(
							String.format("Failed to update parameter. Could not restart web server with old parameter either. Error: %s", fLastException));

				// Even when the fallback restart succeeds, this throws so the caller learns the
				// new values were rejected.
				throw new InvalidExtensionParameterException(
						String.format("Web server is started with old parameters because updated parameters were invalid. Error: %s", fLastException));
			}
		}
	}
	
	/*
	 * Returns true if web server is running
	 */
	public boolean isRunning()
	{
		try {
			return (fServer != null && fServer.isRunning());
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | SecurityException | IOException e) {
			fLog.error("Failed to check if web server is running", e);
			return false;
		}
	}
	
	/*
	 * Returns secret key
	 */
	public String getSecretKey()
	{
		return fSecretKey;
	}
	
	/*
	 * Adds REST API handler to the web server's list of handlers based on package name.
	 */
	public boolean addRestApi(String aPackage, String aContextPath) throws Exception
	{
		// An already registered package returns true without checking the requested path.
		if(fHandlers.containsKey(aPackage))
			return true;
		
		//Make sure path is not the same or subpath/parent of existing packages
		if(doesConflictWithOtherRestServer(aContextPath))
			return false;

		fHandlerPaths.add(aContextPath);
		fPathToPackageMap.put(aPackage, aContextPath);

		try
		{
			//Setup servlet holder for publishing of REST API
			ServletHolder sh = new ServletHolder(ServletContainer.class);
			sh.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.sun.jersey.api.core.PackagesResourceConfig");
			// Jersey scans ThrowableMapper's package along with aPackage, so that exception
			// mapping applies to every endpoint.
			sh.setInitParameter("com.sun.jersey.config.property.packages", String.format("%s;%s", ThrowableMapper.class.getPackage().getName(), aPackage));
			sh.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE.toString());

			ServletContextHandler context = new ServletContextHandler();
			// A leading slash is stripped so "/foo" and "foo" both publish at /api/mid/foo.
			if(aContextPath.indexOf(("/")) == 0)
				aContextPath = aContextPath.substring(1);
			context.setContextPath(String.format("/api/mid/%s", aContextPath));
			context.addServlet(sh, "/");

			//If security filter is enabled, apply it
			if(fAuthenticationType == AuthenticationType.KEYBASED)
			{
				// Key-based checking is a per-context filter. Basic auth is applied once for the
				// whole server.
				context.addFilter(KeybasedAuthenticator.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			}

			//Update list of handlers
			fHandlerCollection.addHandler(context);	
			// Started explicitly because the collection it joins may already be running.
			context.start();

			//Register this handler under its package name
			fHandlers.put(aPackage, context);

			return true;
		}
		catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | IOException | InstantiationException | SecurityException e)
		{
			fLog.error("Failed to add handler for REST Api", e);
			throw new Exception("Failed to add api to server.");
		}
	}

	/*
	 * Removes REST API handler from the web server's list of
	 * handlers based on given package name.
	 * @return bool returns true on success, false on failure
	 */
	public boolean removeRestApi(String aPackage)
	{
		boolean result = false;

		if(fHandlers.containsKey(aPackage)) {

			try {
				ServletContextHandler handler = fHandlers.get(aPackage);

				// On any failure here the mappings stay in place and false is returned.
				handler.stop();
				fHandlerCollection.removeHandler(handler);
				fHandlers.remove(aPackage);
				// The path is looked up through the package map before that entry is removed
				// below.
				fHandlerPaths.remove(fPathToPackageMap.get(aPackage));
				fPathToPackageMap.remove(aPackage);
				result = true;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | SecurityException | IOException e) {
				fLog.error("Failed to remove handler for REST Api", e);
			}
		}

		return result;
	}
	


	/*********************************************************************
	 * Private or internal members and methods
	 **********************************************************************/
	private int fPortNumber;
	private boolean fSecureConnection;
	private String fKeystoreCertAlias;
	private String fKeystoreCertPassword;
	private String fUserName;
	private String fUserPassword;
	private AuthenticationType fAuthenticationType;
	private String fSecretKey;
	private int fMaxThreads = -1;
	Encrypter fEncrypter;
	
	private HashLoginService setupLoginService() throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException
	{
		// The login service uses "mid_jetty" as its realm name.
		HashLoginService loginService = new HashLoginService("mid_jetty");

		Password userPassword;
		try {
			userPassword = new Password(fUserPassword);
		} catch(Exception e) {
			throw new IllegalArgumentException("Failed to decrypt user password");
		}

		// The user is given no roles. Access relies on the "**" role set in setupAuthentication.
		loginService.update(fUserName, userPassword, new String[] {});
		return loginService;
	}
	
	/*
	 * Validates parameters.
	 *
	 * @throws InvalidExtensionParameterException
	 */
	private void validateParameters() throws InvalidExtensionParameterException
	{
		if(fAuthenticationType == AuthenticationType.KEYBASED && StringUtil.nil(fSecretKey))
			throw new InvalidExtensionParameterException("Missing parameter secret key.");

		if(fAuthenticationType == AuthenticationType.BASIC &&
				(StringUtil.nil(fUserName) || StringUtil.nil(fUserPassword)))
			throw new InvalidExtensionParameterException("Invalid parameters for web server. Username and password are required for basic authentication.");

		// Only TCP ports 1 to 65535 are accepted.
		if(fPortNumber < 1 || fPortNumber > 65535)
			throw new InvalidExtensionParameterException("Invalid parameters for web server. Invalid port number.");

		// An alias is optional for HTTPS, but the keystore password is not.
		if(fSecureConnection && StringUtil.nil(fKeystoreCertPassword))
			throw new InvalidExtensionParameterException("Invalid parameters for web server. Keystore password is required.");

		// -1 means the default pool is used; any explicit limit must be at least 9.
		if(fMaxThreads != -1 && fMaxThreads < 9) {
			throw new InvalidExtensionParameterException("Invalid parameters for web server. Max threads could not be less than 9.");			
		}
	}
	
	/*
	 * Stops web server
	 */
	private void stopListener()
	{
		try {
			if(fServer != null) {
				fServer.stop();
				fHandlers.clear();
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | IOException e) {
			fLog.error("Failed to stop web server", e);
		}
	}

	/*
	 * Setup web server to start with basic authentication
	 */
	private ConstraintSecurityHandler setupAuthentication() throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException
	{
		HashLoginService loginService = setupLoginService();
		fServer.addBean(loginService);

		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		// The security handler becomes the server's top handler here. startListener then hangs the
		// handler collection beneath it.
		fServer.setHandler(security);

		Constraint constraint = new Constraint();
		constraint.setName("auth");
		constraint.setAuthenticate(true);
		constraint.setRoles(new String[] {"**"});

		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		security.setConstraintMappings(Collections.singletonList(mapping));

		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(loginService);
		
		return security;
	}

	/*
	 * Adds a plain HTTP connector, or an HTTPS connector when a secure connection is configured.
	 */
	private void addConnectors() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
	{
		if(fSecureConnection == false)
		{
			ServerConnector connector = new ServerConnector(fServer);
			connector.setPort(fPortNumber);
			fServer.addConnector(connector);
		}
		else
		{
			// HTTP Configuration
		    HttpConfiguration https = new HttpConfiguration();
		    // SecureRequestCustomizer marks requests arriving on this connector as secure.
		    https.addCustomizer(new SecureRequestCustomizer());

		    //SSL Context Factory for HTTPS
		    SslContextFactory sslContextFactory = new SslContextFactory();
		    sslContextFactory.setKeyStorePath(Util.getKeystorePath());
		    if(StringUtil.notNil(fKeystoreCertAlias))
		    	sslContextFactory.setCertAlias(fKeystoreCertAlias);
		    sslContextFactory.setKeyStorePassword(fKeystoreCertPassword);
		    sslContextFactory.setKeyStoreType(KEYSTORE_TYPE);

		    //HTTPS connector
		    ServerConnector sslConnector = new ServerConnector(fServer, new SslConnectionFactory(sslContextFactory, NEXT_PROTOCOL), new HttpConnectionFactory(https));
		    sslConnector.setPort(fPortNumber);
		    fServer.addConnector(sslConnector);
		}
	}
	
	private String decryptPassword(String aPassword) throws Exception {
		return this.fEncrypter.decrypt(aPassword);
	}
	
	/*
	 * Returns true if contextPath conflicts with other rest endpoint contextPath otherwise
	 * return false.
	 */
	private boolean doesConflictWithOtherRestServer(String contextPath)
	{
		//Return if context path already exists
		if(fHandlerPaths.contains(contextPath))
			return true;

		// Paths are split on "/" after one leading slash is removed, so "/a" and "a" match here,
		// as addRestApi publishes both at the same path.
		String[] parts = contextPath.replaceFirst("^/", "").split("/");
		for(String path : fHandlerPaths)
		{
			String[] existingPathParts = path.replaceFirst("^/", "").split("/");

			int i = 0;
			int j = 0;
			for(i = 0, j = 0; i < parts.length && j < existingPathParts.length; ++i, ++j)
			{
				if(parts[i].equalsIgnoreCase(existingPathParts[j]) == false)
					break;
			}

			// The loop advances i and j together, so they are always equal. A conflict means one
			// path's segments are a case-insensitive prefix of the other's. For example, "a/b"
			// against "a/b/c" runs out at i = 2 and conflicts, while "a/b" against "a/c" breaks at
			// i = 1 and does not.
			if(i == parts.length || j == existingPathParts.length)
				return true;
		}

		return false;
	}

	/*
	 * Restart web server
	 */
	private boolean restartWebServer()
	{
		Events.fire(new WebServerRestartingEvent());
		// The old server is stopped first because the new one binds the same port.
		stopListener();
		// startListener fires the started event itself.
		if(startListener())
		{
			return true;
		}

		return false;
	}

	/*
	 * Persists old web server parameters. If new parameters fail to
	 * start web server then stored parameters are updated and
	 * web server is restarted with old parameters.
	 */
	private void persistOldParameters()
	{
		fPersistedParameters.put("port_number", Integer.toString(fPortNumber));
		// The numeric value is stored so getType can map it back on fallback.
		fPersistedParameters.put("authentication_type", Integer.toString(fAuthenticationType.value));
		fPersistedParameters.put("secret_key", fSecretKey);
		fPersistedParameters.put("secure_connection", Boolean.toString(fSecureConnection));

		if(StringUtil.notNil(fUserName)) {
			fPersistedParameters.put("basic_auth_user", fUserName);
		}

		if(StringUtil.notNil(fUserPassword)) {
			fPersistedParameters.put("basic_auth_user_password", fUserPassword);
		}

		if(StringUtil.notNil(fKeystoreCertAlias)) {
			fPersistedParameters.put("keystore_certificate_alias", fKeystoreCertAlias);
		}

		if(StringUtil.notNil(fKeystoreCertPassword))
		{
			fPersistedParameters.put("keystore_password", fKeystoreCertPassword);
		}

		// -1 is not stored, since it means no limit was set.
		if(fMaxThreads != -1)
		{
			fPersistedParameters.put("max_threads", Integer.toString(fMaxThreads));
		}
	}

	/*
	 * Update member variable with stored parameters instead of updated parameters
	 */
	private void updateParametersWithPersistedValues()
	{
		fPortNumber = Integer.parseInt(fPersistedParameters.get("port_number"));
		fAuthenticationType = AuthenticationType.getType(Integer.parseInt(fPersistedParameters.get("authentication_type")));
		fSecretKey = fPersistedParameters.get("secret_key");
		fSecureConnection = StringUtil.toBoolean(fPersistedParameters.get("secure_connection"));

		// Keys absent from the saved map were unset before the update, so their fields are reset.
		fUserName = fPersistedParameters.get("basic_auth_user");
		fUserPassword = fPersistedParameters.get("basic_auth_user_password");
		fKeystoreCertAlias = fPersistedParameters.get("keystore_certificate_alias");
		fKeystoreCertPassword = fPersistedParameters.get("keystore_password");

		if(fPersistedParameters.containsKey("max_threads") )
		{
			fMaxThreads = Integer.parseInt(fPersistedParameters.get("max_threads"));
		}
		else
		{
			fMaxThreads = -1;
		}
	}


}
