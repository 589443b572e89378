/*
 * Resolves external credentials for the MID Server by forwarding a request map to one of two
 * resolvers: a CyberArk resolver called through the IExternalCredential interface, or a client
 * class loaded by name and called through reflection. The lazily built singleton chooses the path
 * once, in its constructor, from the "ext.cred.use_cyberark" parameter. Each init path stores the
 * objects that resolve later uses. Setup failures are logged rather than thrown, so the proxy
 * always exists and resolve reports problems by returning null.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.services.credential.cyberark.CredentialResolver;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.IExternalCredential;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Proxy access to the client's credential resolver when the jar is available.
 */
public class CredentialResolverProxy
{
	/**
	 * Highest client API version accepted; supportedVersion compares each dot-separated component
	 * of the client's version with this one as an integer.
	 */
	private static String SUPPORTED_API_VERSION = "1.1";
	private static String CLIENT_CLASSNAME = "com.draritra.discovery.CredentialResolver";
	private static String CLIENT_ERROR_MESSAGE = "Problem with client's CredentialResolver: ";

	private static final Logger fLogger = LoggerFactory.getLogger(CredentialResolverProxy.class);

	public static final String ARG_ID = "id";
	public static final String ARG_IP = "ip";
	public static final String ARG_TYPE = "type";
	public static final String ARG_MID = "mid";

	public static final String VAL_USER = "user";
	public static final String VAL_PSWD = "pswd";
	public static final String VAL_PASSPHRASE = "passphrase";
	public static final String VAL_PKEY = "pkey";
	
	public static final String VAL_AUTHPROTO = "authprotocol";
	public static final String VAL_AUTHKEY = "authkey";
	public static final String VAL_PRIVPROTO = "privprotocol";
	public static final String VAL_PRIVKEY = "privkey";

	/**
	 * Only configuration parameters whose keys begin with this prefix are handed to the CyberArk
	 * resolver.
	 */
	private static final String EXT_CRED_PREFIX = "ext.cred.";
	public static final String USE_CYBERARK_PARAM = EXT_CRED_PREFIX + "use_cyberark";		

	/**
	 * Holds the "ext.cred." parameters passed to the CyberArk resolver's config; it is cleared
	 * before each fill.
	 */
	@SuppressWarnings("rawtypes")
	private Map fConfigMap = new HashMap();

	private static CredentialResolverProxy fSingletonInstance = null;
	
	/**
	 * Used on the legacy path only: the client object and its resolve(Map) method. Both stay null
	 * if loading fails, and resolve checks the method to detect that.
	 */
	private Object		fClientInstance;
	private Method		fResolveMethod;

	/**
	 * True selects fExtCred for resolution instead of the reflective client; it is set once, in
	 * the constructor.
	 */
	private boolean		fUseInterface = false;
	private IExternalCredential fExtCred;
	
	/**
	 * Construct the proxy. The constructor both loads the classes and verifies API compliance,
	 * measured by a minimum required version (defined at the top of this class)
	 */
	private CredentialResolverProxy()
	{
		try {
			Config config = Config.get();
			
			java.util.HashMap paramMap = null;
			try {
				paramMap = config.getParameters_2();
				// new Boolean(String) is true only for "true" in any case, so a missing parameter
				// gives false; any exception while reading parameters also falls back to the
				// legacy path.
				Boolean useCyberark = new Boolean((String) paramMap.get(USE_CYBERARK_PARAM));
				fUseInterface = useCyberark.booleanValue();
			} catch( Exception ex ) {
				fUseInterface = false;
			}
			
			if( fUseInterface )
				initWithCyberark(paramMap);
			else
				initWithLegacy();
		}
		catch (Exception e) {
			fLogger.error(CLIENT_ERROR_MESSAGE, e);
		}
	}

	
	private void initWithLegacy()
	{
		try {
			Class resolverClass = Class.forName(CLIENT_CLASSNAME);

			// newInstance needs a public no-argument constructor, and fResolveMethod is assigned
			// only after it succeeds, so a failure here leaves resolve refusing requests.
			fClientInstance = resolverClass.newInstance();
			
			fResolveMethod = resolverClass.getMethod("resolve", Map.class);

			Method versionMethod = resolverClass.getMethod("getVersion");
			String clientVersion = (String) versionMethod.invoke(fClientInstance);
			
			// A version mismatch is only logged; the loaded client is still used.
			if( !supportedVersion(clientVersion)) {
				fLogger.error(CLIENT_ERROR_MESSAGE + "unsupported API version reported: " + clientVersion + ", MID SERVER supports " + SUPPORTED_API_VERSION);
			}
		}
		catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside getVersion so the log shows the client's own
			// error.
			fLogger.error(CLIENT_ERROR_MESSAGE, e.getCause());
		}
		catch (ClassNotFoundException e) {
			fLogger.error(CLIENT_ERROR_MESSAGE, e);
			fLogger.error( "The external credentials API is not installed correctly or is not correct");
		}
		catch (Exception e) {
			fLogger.error(CLIENT_ERROR_MESSAGE, e);
		}
	}

	private void initWithCyberark(java.util.HashMap paramMap)
	{
		try {
			fExtCred = new CredentialResolver();
			
			String clientVersion = fExtCred.getVersion();
			
			if( !supportedVersion(clientVersion)) {
				fLogger.error(CLIENT_ERROR_MESSAGE + "unsupported API version reported: " + clientVersion + ", MID SERVER supports " + SUPPORTED_API_VERSION);
			}

			// Example: from parameters "ext.cred.use_cyberark" and "mid.name", only the first
			// entry is copied into fConfigMap.
			fConfigMap.clear();
			
			for( java.util.Iterator iter = paramMap.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				
				if( key.startsWith(EXT_CRED_PREFIX) ) {
					fConfigMap.put(key, entry.getValue());
				}
			}
			
			fExtCred.config(fConfigMap);
		}
		catch (NoClassDefFoundError ex) {
			fLogger.error( "The required jar file, " + ", was not found, please verify it has been uploaded to the instance or refer to the CyberArk integration documents on the ServiceNow wiki.", ex);
		}
		catch (Exception e) {
			fLogger.error(CLIENT_ERROR_MESSAGE, e);
		}
	}


	public static synchronized CredentialResolverProxy get()
	{
		// Built on the first call; a failed setup is not retried, because the instance is kept
		// whatever its state.
		if( fSingletonInstance == null ) {
			fSingletonInstance = new CredentialResolverProxy();
		}
		
		return fSingletonInstance;
	}

	/**
	 * Call the client's resolve method.
	 * (synchronized serialize access to ensure serial use of the resolver).
	 * @param credentialId
	 * @param type
	 * @param targetIpAddress
	 * @return whatever the client returns, or null if an exception occurred or unable to load the client resolver.
	 */
	@SuppressWarnings({  "rawtypes", "unchecked" })
	synchronized public Map resolve(String credentialId, CredentialType type, String targetIpAddress )
	{
		// Arguments sent to the resolver: the credential id, the legacy-mapped type string, the
		// target IP and this MID Server's name from config.
		Map paramMap = new HashMap();
		paramMap.put(ARG_ID, credentialId);
		paramMap.put(ARG_TYPE, getTypeString(type));
		paramMap.put(ARG_IP, targetIpAddress);
		paramMap.put(ARG_MID, Config.get().getProperty(MIDConfigParameter.MID_NAME));

		// Only the legacy path is checked here; in CyberArk mode a missing fExtCred surfaces as an
		// exception caught below.
		if( !fUseInterface && fResolveMethod == null ) {
			fLogger.error(CLIENT_ERROR_MESSAGE + " unable to resolve the external credential API resolve() method, has the Jar file been added to the MID Server?");
			return null;
		}

		fLogger.debug( "Calling CredentialResolver to resolve " + paramMap.get("id") + "/" + paramMap.get("type") + "/" + paramMap.get("ip"));
		try {
			Map result;

			if( fUseInterface ) {
				result = fExtCred.resolve(paramMap);
			} else {
				result = (Map) fResolveMethod.invoke(fClientInstance, paramMap);
			}
			
			// A null result is logged but still returned, so callers get null both here and on
			// failure.
			if( result == null ) {
				fLogger.error(CLIENT_ERROR_MESSAGE + "CredentialResolver.resolve returned null");
			}
			
			return result;
		}
		catch (InvocationTargetException e) {
			fLogger.error(CLIENT_ERROR_MESSAGE + "resolve() threw an exception in invoke: ", e.getCause());
			return null;
		}
		catch (Throwable e) {
			fLogger.error(CLIENT_ERROR_MESSAGE + "Problem resolving the credential: ", e);
			return null;
		}
	}
	
	
	/**
	 * Return the client's preferred constant for a given type
	 * @param t
	 * @return
	 */
	public String getTypeString(CredentialType t)
	{
		// A null type is sent to the resolver as the empty string instead of failing the lookup.
		if( t == null ) {
			fLogger.warn("Credential resolver called with a null credential type");
			return "";
		}
			
		return ensureLegacyTypeSupport(t.getDbString());
	}
	
	/**
	 * Maps SSH credential types to the legacy type strings that existing
	 * credential resolvers expect.
	 * @param typeString
	 * @return
	 */
	private String ensureLegacyTypeSupport(String typeString)
	{
		// Example: "ssh" becomes "ssh_password", and the combined key type
		// "ssh_private_key,ssh_public_key" becomes "ssh_private_key"; every other string passes
		// through unchanged.
		if( "ssh".equals(typeString) )
			return "ssh_password";
		if( "ssh_private_key,ssh_public_key".equals(typeString) )
			return "ssh_private_key";
		
		return typeString;
	}


	/**
	 * Compare the client's API version, component by component, with the supported version.
	 * @return true if the client's version is not newer than the supported version
	 */
	private boolean supportedVersion(String clientVersion)
	{
		String[] mine = SUPPORTED_API_VERSION.split("\\.");
		String[] client = clientVersion.split("\\.");
		
		// Walks the shared components from left to right and stops at the first difference.
		// Against "1.1", the client "1.0" returns true at index 1 and "2.0" returns false at index
		// 0. A non-numeric part throws NumberFormatException, which the init methods' catch-all
		// logs.
		for( int i = 0; i < mine.length && i < client.length; i++ ) {
			Integer myInt = Integer.valueOf(mine[i]);
			Integer clientInt = Integer.valueOf(client[i]);
			int compareResult = myInt.compareTo(clientInt);
			if( compareResult > 0 ) {
				return true;
			} else if( compareResult < 0 ) {
				return false;
			}
		}
		
		// All shared components are equal, so the client is accepted only if it has no extra
		// components: "1" and "1.1" pass, but "1.1.3" fails.
		if( mine.length >= client.length )
			return true;
		
		return false;
	}
}
