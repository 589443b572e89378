/*
 * Runs one embedded Jetty server for the whole JVM, configured from extension parameters, and lets
 * other code add REST APIs, websocket endpoints and static folders to it while it runs.
 * setParameters stores and checks the values; run builds the server with an optional thread pool,
 * a plain or TLS connector and a mutable handler collection, wrapped in basic authentication when
 * chosen, then starts it. Each added context goes into that collection and is tracked in static
 * maps keyed by package name, folder path or endpoint class name. updateParametersAndRestart saves
 * the old values, restarts with the new ones and falls back to the old ones if the start fails.
 * State lives in static fields, so every caller sees the same server.
 */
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

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/*
 *  Webserver instance should be unique per JVM
 */
public class WebServer implements Runnable {

    /**
     * Given to SslConnectionFactory as the protocol that follows the TLS handshake, so decrypted
     * traffic is handed to the HttpConnectionFactory.
     */
    private static final String NEXT_PROTOCOL = "http/1.1";
    /**
     * Type of the keystore file at Util.getKeystorePath(), set on the SslContextFactory.
     */
    private static final String KEYSTORE_TYPE = "jceks";
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
    private int fPortNumber;
    private boolean fSecureConnection;
    /**
     * Optional; when nil, addConnectors sets no alias on the SslContextFactory.
     */
    private String fKeystoreCertAlias;
    /**
     * Holds the decrypted keystore password, which validateParameters requires only when
     * fSecureConnection is true.
     */
    private String fKeystoreCertPassword;
    private String fUserName;
    private String fUserPassword;
    private AuthenticationType fAuthenticationType;
    /**
     * Required only for KEYBASED authentication and handed out through getSecretKey.
     */
    private String fSecretKey;
    /**
     * -1 means no thread pool is passed to Jetty; any other value must be at least 9.
     */
    private int fMaxThreads = -1;
    /**
     * Stays null if the constructor fails; decryptPassword then throws, and the setter methods
     * report that as InvalidExtensionParameterException.
     */
    Encrypter fEncrypter;

    /**
     * Maps the numeric authentication_type parameter to a mode; persistOldParameters writes the
     * number back as text.
     */
    public enum AuthenticationType {
        KEYBASED(1),
        BASIC(2);

        private int value;

        private AuthenticationType(int value) {
            this.value = value;
        }

        /**
         * Linear search over both constants, so 1 gives KEYBASED, 2 gives BASIC and any other
         * number, such as 3, throws IllegalArgumentException.
         */
        public static AuthenticationType getType(int value) {
            for (AuthenticationType type : AuthenticationType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("AuthenticationType not found.");
        }
    }

    /**
     * Null until the first start and again after shutdown; isRunning checks for that.
     */
    private static Server fServer;
    private static HandlerCollection fHandlerCollection;
    /**
     * Context paths already taken, checked by doesConflictWithOtherRestServer before any new path
     * is added.
     */
    private static Set<String> fHandlerPaths = Sets.newHashSet();
    /**
     * Maps a package name or static folder path to its context path, so removeRestApi can free the
     * path again.
     */
    private static HashMap<String, String> fPathToPackageMap = Maps.newHashMap();
    /**
     * Live contexts keyed by package name, static folder path or websocket endpoint class name.
     */
    private static HashMap<String, ContextHandler> fHandlers = Maps.newHashMap();

    /**
     * Read by getState and isRunning; moves through STARTING, STARTED, STOPPING, STOPPED or ERROR.
     */
    private static ExtensionState fWebServerState = ExtensionState.UNKNOWN;
    /**
     * Last startup failure, put into the messages thrown by updateParametersAndRestart.
     */
    private static Throwable fLastException;
    /**
     * Values in force before an update, used to roll back; cleared after each successful start.
     */
    private static Map<String, String> fPersistedParameters = Maps.newHashMap();

    /*
     * Singleton class
     */
    private static class WebServerHolder {

        /**
         * The JVM initialises the holder class once, on the first getInstance call, so only one
         * instance is ever created.
         */
        private final static WebServer INSTANCE = new WebServer();
    }

    public static WebServer getInstance() {
        return WebServerHolder.INSTANCE;
    }

    /**
     * An Encrypter failure is logged rather than thrown, so the singleton is still created.
     */
    private WebServer() {
        try {
            fEncrypter = new Encrypter();
        } catch (Exception e) {
            fLog.error("encrypter init failed", e);
        }
    }

    /**
     * Lets a caller start the server on its own thread; the result of startListener is dropped, so
     * callers read getState and getLastException.
     */
    @Override
    public void run() {
        startListener();
    }

    public ExtensionState getState() {
        return fWebServerState;
    }

    public Throwable getLastException() {
        return fLastException;
    }

    /**
     * Validation runs first, so bad values end in ERROR before any Jetty object is built. The
     * tracking maps are replaced because registrations made on an earlier server are gone. Any
     * exception, including a bind failure, sets ERROR, records the exception and returns false
     * without firing an event.
     */
    private boolean startListener() {
        try {
            fWebServerState = ExtensionState.STARTING;
            validateParameters();
            fHandlers = Maps.newHashMap();
            fHandlerPaths = Sets.newHashSet();
            fPathToPackageMap = Maps.newHashMap();
            if (fMaxThreads == -1) {
                fServer = new Server();
            } else {
                // The pool is capped at fMaxThreads; for example 20 allows at most 20 threads, and
                // validateParameters keeps the value at 9 or more.
                QueuedThreadPool threadPool = new QueuedThreadPool(fMaxThreads);
                fServer = new Server(threadPool);
            }

            addConnectors();
            // Mutable while running, so contexts can be added and removed after fServer.start.
            fHandlerCollection = new HandlerCollection(true, new Handler[0]);

            // setupAuthentication makes the security handler the server handler, and the
            // collection is nested under it so every later context needs a login.
            if (fAuthenticationType == AuthenticationType.BASIC) {
                ConstraintSecurityHandler security = setupAuthentication();
                security.setHandler(fHandlerCollection);
            } else {
                fServer.setHandler(fHandlerCollection);
            }

            fServer.start();
            fWebServerState = ExtensionState.STARTED;
            // Clearing here means a rollback can only use values saved during the same update.
            fPersistedParameters.clear();
            Events.fire(new WebServerStartedEvent());
            return true;
        } catch (Exception e) {
            fWebServerState = ExtensionState.ERROR;
            fLastException = e;
            fLog.error("Failed to start web server", e);
            return false;
        }

    }

    /**
     * The shutdown event fires while the server still runs, so listeners can remove their contexts
     * first; the server is then stopped and every static reference dropped until startListener
     * rebuilds them.
     */
    public void shutdown() {
        try {
            fWebServerState = ExtensionState.STOPPING;
            /*
             * Fire stopping event before stopping the server.
             */
            Events.fire(new WebServerShutdownEvent());
            stopListener();
            fServer = null;
            fHandlerCollection = null;
            fHandlers = null;
            fPathToPackageMap = null;
            fHandlerPaths = null;
            fWebServerState = ExtensionState.STOPPED;

        } catch (Exception e) {
            fLog.error("Failed to stop web server", e);
            fWebServerState = ExtensionState.ERROR;
        }
    }

    /**
     * Numeric and encrypted values are parsed inside the try, so a non-numeric port, an unknown
     * authentication type or a decryption error all become InvalidExtensionParameterException.
     * Passwords are replaced only when given, keeping earlier ones. The plain string fields are
     * then set even when nil, and validateParameters rejects values such as port 70000. The server
     * is not started here.
     */
    public void setParameters(ExtensionContextData contextData) throws InvalidExtensionParameterException {
        try {
            fPortNumber = Integer.parseInt(contextData.getData("port_number"));
            fAuthenticationType = AuthenticationType.getType(Integer.parseInt(contextData.getData("authentication_type")));

            // decrypt the keystore password
            String encryptedPassword = contextData.getData("keystore_password");
            if (StringUtil.notNil(encryptedPassword)) {
                fKeystoreCertPassword = decryptPassword(encryptedPassword);
            }

            // decrypt the password that will be used for username and password authentication
            String userPassword = contextData.getData("basic_auth_user_password");
            if (StringUtil.notNil(userPassword)) {
                fUserPassword = decryptPassword(userPassword);
            }

            String maxThreads = contextData.getData("max_threads");
            if (StringUtil.notNil(maxThreads)) {
                // When max_threads is omitted, fMaxThreads keeps its current value, -1 at first.
                fMaxThreads = Integer.parseInt(maxThreads);
            }

        } catch (Exception ex) {
            throw new InvalidExtensionParameterException(ex.getMessage());
        }

        fSecureConnection = StringUtil.toBoolean((contextData.getData("secure_connection")));
        fKeystoreCertAlias = contextData.getData("keystore_certificate_alias");
        fUserName = contextData.getData("basic_auth_user");
        fSecretKey = contextData.getData("secret_key");

        validateParameters();
    }

    /**
     * All values are read into locals first, so a parsing failure leaves the running configuration
     * untouched.
     */
    public void updateParametersAndRestart(ExtensionContextData contextData) throws InvalidExtensionParameterException {
        int portNumber;
        String userName;
        String userPassword = null;
        String secretKey;
        AuthenticationType authenticationType;
        boolean secureConnection;
        String keystoreAlias;
        String keystorePassword = null;
        // An omitted max_threads becomes -1, so leaving it out while a limit is set counts as a
        // change.
        int maxThreads = -1;
        try {
            portNumber = Integer.parseInt(contextData.getData("port_number"));
            // decrypt the keystore password
            keystorePassword = contextData.getData("keystore_password");
            if (StringUtil.notNil(keystorePassword)) {
                keystorePassword = decryptPassword(keystorePassword);
            }

            // decrypt the password that will be used for username and password authentication
            userPassword = contextData.getData("basic_auth_user_password");
            if (StringUtil.notNil(userPassword)) {
                userPassword = decryptPassword(userPassword);
            }

            String maxThreadsStr = contextData.getData("max_threads");
            if (StringUtil.notNil(maxThreadsStr)) {
                maxThreads = Integer.parseInt(maxThreadsStr);
            }

        } catch (Exception ex) {
            throw new InvalidExtensionParameterException(ex.getMessage());
        }

        secureConnection = StringUtil.toBoolean(contextData.getData("secure_connection"));
        keystoreAlias = contextData.getData("keystore_certificate_alias");
        userName = contextData.getData("basic_auth_user");
        authenticationType = AuthenticationType.getType(Integer.parseInt(contextData.getData("authentication_type")));
        secretKey = contextData.getData("secret_key");

        // Port, secret key, authentication type, secure flag and thread limit are compared
        // directly; user name, user password, keystore alias and keystore password count only when
        // a new value is given, and the alias ignores case. For example, changing only port 8080
        // to 8443 restarts; identical values return without a restart.
        if (portNumber != fPortNumber || !Objects.equals(secretKey, fSecretKey) || authenticationType != fAuthenticationType
                || (StringUtil.notNil(userName) && !userName.equals(fUserName))
                || (StringUtil.notNil(userPassword) && !userPassword.equals(fUserPassword))
                || secureConnection != fSecureConnection
                || (StringUtil.notNil(keystoreAlias) && !keystoreAlias.equalsIgnoreCase(fKeystoreCertAlias))
                || (StringUtil.notNil(keystorePassword) && !keystorePassword.equals(fKeystoreCertPassword))
                || maxThreads != fMaxThreads) {
            /*
             * At least one parameter has changed. Persist old values and restart web server.
             */
            persistOldParameters();
            // Optional values are copied even when nil, replacing the earlier ones.
            fPortNumber = portNumber;
            fSecureConnection = secureConnection;
            fKeystoreCertAlias = keystoreAlias;
            fKeystoreCertPassword = keystorePassword;
            fUserName = userName;
            fUserPassword = userPassword;
            fAuthenticationType = authenticationType;
            fSecretKey = secretKey;
            fMaxThreads = maxThreads;
            try {
                // Checked before any restart, so invalid values never stop a running server.
                validateParameters();
            } catch (InvalidExtensionParameterException e) {
                // the server still runs with the old values, so the fields get them back
                updateParametersWithPersistedValues();
                throw e;
            }
            // If the new values fail to start, the old ones are restored and tried again; either
            // way an exception is thrown, so the caller hears of it even when the server is back
            // up.
            if (!restartWebServer()) {
                // Try restarting with old values
                updateParametersWithPersistedValues();
                if (!restartWebServer()) {
                    throw new InvalidExtensionParameterException(String.format(
                            "Failed to update parameter. Could not restart web server with old parameter either. Error: %s", fLastException));
                } else {
                    throw new InvalidExtensionParameterException(String.format(
                            "Web server is started with old parameters because updated parameters were invalid. Error: %s", fLastException));
                }
            }
        }
    }

    public boolean isRunning() {
        // All three must hold; during a restart the state is STARTING, so this returns false even
        // once Jetty is running.
        return fServer != null && fServer.isRunning() && fWebServerState == ExtensionState.STARTED;
    }

    public String getSecretKey() {
        return fSecretKey;
    }

    /**
     * Each endpoint gets its own session-enabled context at "/ws" with a JSR-356 container. The
     * context is started by hand because the collection is already running, and stored under the
     * endpoint class name for stopWebsocket. Errors are logged, not thrown.
     */
    public void addWebsocket(Class<?> enspointClass) {
        if ((fHandlerCollection == null) || !isRunning()) {

            fLog.error("Error starting websocket. Web server extension is not started");
            return;
        }

        try {
            ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            contextHandler.setContextPath("/ws");
            fHandlerCollection.addHandler(contextHandler);
            ServerContainer wscontainer = WebSocketServerContainerInitializer
                    .configureContext(contextHandler);
            wscontainer.addEndpoint(enspointClass);
            contextHandler.start();
            fHandlers.put(enspointClass.getName(), contextHandler);
        } catch (Exception e) {
            fLog.error("Error adding websocket", e);
        }

    }

    public void stopWebsocket(Class<?> enspointClass) {
        if (fHandlers == null || fHandlerCollection == null) {
            return;
        }
        // Removed from the map first, so the entry is gone even if stopping fails.
        ContextHandler contextHandler = fHandlers.remove(enspointClass.getName());
        if (contextHandler == null) {
            return;
        }
        try {
            fHandlerCollection.removeHandler(contextHandler);
            contextHandler.stop();
        } catch (Exception e) {
            fLog.error("Error stoping ");
        }
    }

    /**
     * Returns true without change when the package is already registered and false when the path
     * clashes. The Jersey servlet scans ThrowableMapper's package together with the given one, so
     * its exception mapping serves every API. It needs a started server, since contexts go into
     * fHandlerCollection.
     */
    public boolean addRestApi(String packageName, String contextPath) throws Exception {
        if (fHandlers.containsKey(packageName)) {
            return true;
        }

        if (doesConflictWithOtherRestServer(contextPath)) {
            return false;
        }

        fHandlerPaths.add(contextPath);
        fPathToPackageMap.put(packageName, contextPath);

        try {
            ServletHolder sh = new ServletHolder(ServletContainer.class);
            sh.setInitParameter("com.sun.jersey.config.property.resourceConfigClass",
                    "com.sun.jersey.api.core.PackagesResourceConfig");
            // Jersey reads this parameter as a list of packages separated by ';'.
            sh.setInitParameter("com.sun.jersey.config.property.packages",
                    String.format("%s;%s", ThrowableMapper.class.getPackage().getName(), packageName));
            sh.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE.toString());
            ServletContextHandler context = new ServletContextHandler();

            // One leading slash is dropped so "/orders" and "orders" both publish at
            // "/api/mid/orders" without a double slash.
            if (contextPath.indexOf("/") == 0) {
                contextPath = contextPath.substring(1);
            }
            context.setContextPath(String.format("/api/mid/%s", contextPath));
            context.addServlet(sh, "/*");

            // BASIC is enforced by the outer security handler; KEYBASED needs a filter on each
            // REST context, applied to direct requests only.
            if (fAuthenticationType == AuthenticationType.KEYBASED) {
                context.addFilter(KeybasedAuthenticator.class, "/*", EnumSet.of(DispatcherType.REQUEST));
            }

            fHandlerCollection.addHandler(context);
            // Started separately because the collection it joins is already running.
            context.start();
            fHandlers.put(packageName, context);
            return true;
        } catch (Exception e) {
            fLog.error("Failed to add handler for REST Api", e);
            throw new Exception("Failed to add api to server.");
        }

    }

    /**
     * Stops the context, removes it from the collection and frees its path. Returns false for an
     * unknown key or when stopping fails, in which case all entries stay.
     */
    public boolean removeRestApi(String packageName) {
        if (fHandlers.containsKey(packageName)) {
            try {
                fHandlers.get(packageName).stop();
                fHandlerCollection.removeHandler(fHandlers.get(packageName));
                fHandlers.remove(packageName);
                fHandlerPaths.remove(fPathToPackageMap.get(packageName));
                fPathToPackageMap.remove(packageName);
                return true;
            } catch (Exception e) {
                fLog.error("Failed to remove handler for REST Api", e);
                return false;
            }
        }
        return false;
    }

    /**
     * The context path is used as given, not under /api/mid, and files come from filePath with
     * directory listing off. The folder is keyed by filePath, so removeRestApi(filePath) also
     * removes it.
     */
    public boolean addStaticFolder(String filePath, String contextPath) throws Exception {
        if (doesConflictWithOtherRestServer(contextPath)) {
            return false;
        }
        fHandlerPaths.add(contextPath);
        fPathToPackageMap.put(filePath, contextPath);

        try {

            ResourceHandler resource_handler = new ResourceHandler();

            resource_handler.setDirectoriesListed(false);
            resource_handler.setResourceBase(filePath);

            ContextHandler context = new ContextHandler();
            context.setContextPath(contextPath);
            context.setHandler(resource_handler);

            fHandlerCollection.addHandler(context);
            context.start();
            fHandlers.put(filePath, context);
        } catch (Exception e) {
            fLog.error("Failed to add static content directory path: " + contextPath + ", filePath: " + filePath, e);
            throw new Exception("Failed to add static content directory path: " + contextPath + ", filePath: " + filePath, e);

        }

        return true;
    }

    /*
     * Jetty Helper functions below
     */

    private HashLoginService setupLoginService() throws SecurityException, IllegalArgumentException {
        // One user with no roles; the "**" role constraint in setupAuthentication accepts any user
        // who logs in.
        HashLoginService loginService = new HashLoginService("mid_jetty");
        Password userPassword;
        try {
            userPassword = new Password(fUserPassword);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decrypt user password");
        }
        UserStore userStore = new UserStore();
        userStore.addUser(fUserName, userPassword, new String[] { });
        loginService.setUserStore(userStore);
        return loginService;
    }

    /**
     * KEYBASED needs a secret key, BASIC a user name and password; a null type skips both. The
     * port must be 1 to 65535, a secure connection needs a keystore password, and the thread limit
     * must be -1 or at least 9, so 8 is rejected and 9 accepted.
     */
    private void validateParameters() throws InvalidExtensionParameterException {
        if (fAuthenticationType == AuthenticationType.KEYBASED) {
            if (StringUtil.nil(fSecretKey)) {
                throw new InvalidExtensionParameterException("Missing parameter secret key.");
            }
        } else if (fAuthenticationType == AuthenticationType.BASIC) {
            if (StringUtil.nil(fUserName) || StringUtil.nil(fUserPassword)) {
                throw new InvalidExtensionParameterException(
                        "Invalid parameters for web server. Username and password are required for basic authentication.");
            }
        }

        if (fPortNumber < 1 || fPortNumber > 65535) {
            throw new InvalidExtensionParameterException("Invalid parameters for web server. Invalid port number.");
        }

        if (fSecureConnection) {
            if (StringUtil.nil(fKeystoreCertPassword)) {
                throw new InvalidExtensionParameterException("Invalid parameters for web server. Keystore password is required.");
            }

        }

        if (fMaxThreads != -1 && fMaxThreads < 9) {
            throw new InvalidExtensionParameterException("Invalid parameters for web server. Max threads could not be less than 9.");
        }

    }

    // Stops the jetty server.
    private void stopListener() {
        // Errors are logged, not thrown, so restartWebServer still attempts a start after a failed
        // stop.
        try {
            if (fServer != null) {
                fServer.stop();
                fHandlers.clear();
            }
        } catch (Exception e) {
            fLog.error("Failed to stop web server", e);
        }
    }

    private ConstraintSecurityHandler setupAuthentication() throws SecurityException, IllegalArgumentException {

        HashLoginService loginService = setupLoginService();
        // Added as a bean so it starts and stops with the server.
        fServer.addBean(loginService);

        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        fServer.setHandler(security);

        Constraint constraint = new Constraint();
        constraint.setName("auth");
        constraint.setAuthenticate(true);
        constraint.setRoles(new String[] { "**" });

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);

        security.setConstraintMappings(Collections.singletonList(mapping));
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(loginService);
        return security;
    }

    // Add http/https connector
    private void addConnectors() throws IllegalArgumentException, SecurityException {
        if (!fSecureConnection) {
            ServerConnector connector = new ServerConnector(fServer);
            connector.setPort(fPortNumber);
            fServer.addConnector(connector);
        } else // SSL Connector
        {
            HttpConfiguration https = new HttpConfiguration();
            // Adds the TLS session details to each request and marks it as secure.
            https.addCustomizer(new SecureRequestCustomizer());

            SslContextFactory sslContextFactory = new SslContextFactory();
            // Every TLS start reads the same keystore file from Util; only the alias and password
            // come from the parameters.
            sslContextFactory.setKeyStorePath(Util.getKeystorePath());
            if (StringUtil.notNil(fKeystoreCertAlias)) {
                sslContextFactory.setCertAlias(fKeystoreCertAlias);
            }
            sslContextFactory.setKeyStorePassword(fKeystoreCertPassword);
            sslContextFactory.setKeyStoreType(KEYSTORE_TYPE);

            // SSL Connector
            ServerConnector sslConnector = new ServerConnector(fServer,
                    new SslConnectionFactory(sslContextFactory, NEXT_PROTOCOL),
                    new HttpConnectionFactory(https));
            sslConnector.setPort(fPortNumber);

            fServer.addConnector(sslConnector);
        }

    }

    private String decryptPassword(String password) throws Exception {
        // Exceptions pass to the setter methods, which wrap them as
        // InvalidExtensionParameterException.
        return fEncrypter.decrypt(password);
    }

    /*
     * Checks every new path registered as rest api with other registered paths to make sure that there is no conflict between paths.
     */

    private boolean doesConflictWithOtherRestServer(String contextPath) {

        // This exact match is case-sensitive, but the segment loop below compares ignoring case,
        // so "API/x" still clashes with "api/x".
        if (fHandlerPaths.contains(contextPath)) {
            return true;
        }

        // Two paths conflict when one is a segment-wise prefix of the other, compared
        // case-insensitively. For example, "api/x" against an existing "api/x/y" splits into [api,
        // x] and [api, x, y]; the loop runs out of the new path's segments with i == 2, so it
        // conflicts. "api/x" against "api/y" breaks at the second segment with neither side used
        // up, so it does not conflict. One leading slash is removed first, so "/a" and "a" match,
        // as addRestApi publishes both at the same path.
        String parts[] = contextPath.replaceFirst("^/", "").split("/");
        for (String existingPath : fHandlerPaths) {
            String existingPathParts[] = existingPath.replaceFirst("^/", "").split("/");
            /*
             * Check if contextPath is either prefix of one of the preexisting context paths or contains as prefix one of the context
             * paths
             */
            int i = 0, j = 0;
            while (i < parts.length && j < existingPathParts.length) {
                if (!parts[i].equalsIgnoreCase(existingPathParts[j])) {
                    break;
                }

                i++;
                j++;
            }

            // When both arrays run out together the paths are equal, which also counts as a
            // conflict.
            if (i == parts.length || j == existingPathParts.length) {
                return true;
            }
        }
        return false;
    }

    /*
     * Stops the web server and starts it again with the current parameters. Returns false if it could not be started.
     */

    private boolean restartWebServer() {
        /*
         * Beacon an event that extension will be restarting.
         */
        Events.fire(new WebServerRestartingEvent());
        stopListener();

        // startListener fires the started event itself.
        if (startListener()) {
            return true;
        }

        return false;
    }

    private void persistOldParameters() {
        // Values are stored as text under the parameter names, so the restore parses them as
        // setParameters does; BASIC is stored as "2".
        fPersistedParameters.put("port_number", Integer.toString(fPortNumber));
        fPersistedParameters.put("authentication_type", Integer.toString(fAuthenticationType.value));
        fPersistedParameters.put("secret_key", fSecretKey);
        fPersistedParameters.put("secure_connection", Boolean.toString(fSecureConnection));

        // Optional values are saved only when set. The restore below resets a field whose key is
        // missing, as it was unset before the update.
        if (StringUtil.notNil(fUserName)) {
            fPersistedParameters.put("basic_auth_user", fUserName);
        }

        if (StringUtil.notNil(fUserPassword)) {
            fPersistedParameters.put("basic_auth_user_password", fUserPassword);
        }

        if (StringUtil.notNil(fKeystoreCertAlias)) {
            fPersistedParameters.put("keystore_certificate_alias", fKeystoreCertAlias);
        }

        if (StringUtil.notNil(fKeystoreCertPassword)) {
            // Passwords are kept decrypted, so the restore assigns them without calling
            // decryptPassword.
            fPersistedParameters.put("keystore_password", fKeystoreCertPassword);

        }

        if (fMaxThreads != -1) {
            fPersistedParameters.put("max_threads", Integer.toString(fMaxThreads));
        }
    }

    private void updateParametersWithPersistedValues() {
        fPortNumber = Integer.parseInt(fPersistedParameters.get("port_number"));
        fAuthenticationType = AuthenticationType.getType(Integer.parseInt(fPersistedParameters.get("authentication_type")));
        fSecretKey = fPersistedParameters.get("secret_key");
        fSecureConnection = StringUtil.toBoolean(fPersistedParameters.get("secure_connection"));

        // A key that was not saved was unset before the update, so its field gets null.
        fUserName = fPersistedParameters.get("basic_auth_user");
        fUserPassword = fPersistedParameters.get("basic_auth_user_password");
        fKeystoreCertAlias = fPersistedParameters.get("keystore_certificate_alias");
        fKeystoreCertPassword = fPersistedParameters.get("keystore_password");

        if (fPersistedParameters.containsKey("max_threads")) {
            fMaxThreads = Integer.parseInt(fPersistedParameters.get("max_threads"));
        } else {
            // A missing key means no limit was set, so Jetty's default pool is used again.
            fMaxThreads = -1;
        }
    }
}
