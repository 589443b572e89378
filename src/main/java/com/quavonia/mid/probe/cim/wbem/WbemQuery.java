package com.quavonia.mid.probe.cim.wbem;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.quavonia.mid.services.Config;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.MIDConfigParameter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides a common API to build CIM-XML queries and return the response as an
 * XML tree.
 */
public final class WbemQuery {

	public static final String PROPERTY_HTTPREQUEST_CLASSNAME = "mid.wbem.httprequest.classname";
	private static final Logger LOG = Logger.getLogger(WbemQuery.class.getCanonicalName());
	private static final Random RANDOM = new Random();

	public static boolean debugging() {
		return Config.get().getBooleanProperty(MIDConfigParameter.CIM_DEBUG, false);
	}

	/**
	 * Only the exact upper-case strings "TRUE" and "FALSE" are kept. For example, "true" or null
	 * becomes the default.
	 */
	public static String toBoolean(String value, boolean defaultVal) {
		if (!"TRUE".equals(value) && !"FALSE".equals(value))
			value = defaultVal ? TRUE : FALSE;
		return value;
	}

	// XML attributes and values.
	public static final String XML_CIM = "CIM";
	public static final String XML_CIMVERSION = "CIMVERSION";
	public static final String XML_CIMVERSION_VALUE = "2.0";
	public static final String XML_DTDVERSION = "DTDVERSION";
	public static final String XML_DTDVERSION_VALUE = "2.0";
	public static final String XML_MESSAGE = "MESSAGE";
	public static final String XML_ID = "ID";
	public static final String XML_PROTOCOLVERSION = "PROTOCOLVERSION";
	public static final String XML_PROTOCOLVERSION_VALUE = "1.0";
	public static final String XML_SIMPLEREQ = "SIMPLEREQ";
	public static final String XML_IMETHODCALL = "IMETHODCALL";
	public static final String XML_NAME = "NAME";
	public static final String XML_LOCALNAMESPACEPATH = "LOCALNAMESPACEPATH";
	public static final String XML_IPARAMVALUE = "IPARAMVALUE";
	public static final String XML_NAMESPACE = "NAMESPACE";
	public static final String XML_VALUE = "VALUE";
	public static final String XML_KEYBINDING = "KEYBINDING";
	public static final String XML_INSTANCENAME = "INSTANCENAME";
	public static final String XML_CLASSNAME = "CLASSNAME";
	public static final String XML_KEYVALUE = "KEYVALUE";
	public static final String XML_DESCRIPTION = "DESCRIPTION";
	public static final String XML_CODE = "CODE";
	public static final String XML_CLASS = "CLASS";
	public static final String XML_SUPERCLASS = "SUPERCLASS";

	// HTTP header names and values.
	private static final String HEADER_CIM_ERROR = "CIMError";
	private static final String HEADER_PEGASUS_ERROR = "PGErrorDetail";
	private static final String HEADER_CIM_OPERATION = "CIMOperation";
	private static final String HEADER_CIM_METHOD = "CIMMethod";
	private static final String HEADER_CIM_OBJECT = "CIMObject";
	private static final String HEADER_METHOD_CALL = "MethodCall";
	private static final String HEADER_CIM_PROTOCOL_VERSION = "CIMProtocolVersion";
	private static final String HEADER_CIM_PROTOCOL_VERSION_VALUE = "1.0";

	// Xpath expressions.
	private static final String XPATH_RETURN_VALUE = "/CIM/MESSAGE/SIMPLERSP/IMETHODRESPONSE/IRETURNVALUE";
	private static final String XPATH_ERROR = "/CIM/MESSAGE/SIMPLERSP/IMETHODRESPONSE/ERROR";

	// Some commonly used IMETHODCALL methods and parameters.
	public static final String METHOD_ENUMERATE_INSTANCES = "EnumerateInstances";
	public static final String METHOD_GET_INSTANCE = "GetInstance";
	public static final String METHOD_ASSOCIATORS = "Associators";
	public static final String METHOD_ASSOCIATOR_NAMES = "AssociatorNames";
	public static final String METHOD_REFERENCES = "References";
	public static final String METHOD_REFERENCE_NAMES = "ReferenceNames";
	public static final String METHOD_GET_CLASS = "GetClass";
	public static final String PARAMETER_INSTANCE_NAME = "InstanceName";
	public static final String PARAMETER_CLASS_NAME = "ClassName";
	public static final String PARAMETER_DEEP_INHERITANCE = "DeepInheritance";
	public static final String PARAMETER_LOCAL_ONLY = "LocalOnly";
	public static final String PARAMETER_INCLUDE_QUALIFIERS = "IncludeQualifiers";
	public static final String PARAMETER_INCLUDE_CLASS_ORIGIN = "IncludeClassOrigin";
	public static final String PARAMETER_OBJECT_NAME = "ObjectName";
	public static final String PARAMETER_ASSOC_CLASS = "AssocClass";
	public static final String PARAMETER_RESULT_CLASS = "ResultClass";

	// Miscellaneous constants.
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";
	private static final String UTF8 = "UTF-8";

	// Other constants.
	private static final String SLASH = "/";
	private static final String CONTENT_TYPE_XML = "application/xml";
	private static final long CONNECTION_RETRY_DELAY_MS = 3000;

	// Instance variables.
	private String fNamespace;
	private String fMethod;

	// DOM for the message
	private int fMessageId = Math.abs(RANDOM.nextInt());
	private Document fDom;
	private Element fMethodDom;

	/**
	 * Constructs an empty CIM request query. The namespace and method must be
	 * set using the setNamespace and setMethod methods before query is called.
	 */
	public WbemQuery() {
		// The default constructor leaves the method name and namespace path unset, and validate
		// rejects the query until both are set.
		initializeDom();
	}

	/**
	 * Constructs a CIM query.
	 * 
	 * @param namespace
	 *            The resource namespace.
	 * @param method
	 *            The CIM method (case sensitive).
	 */
	public WbemQuery(String namespace, String method) {
		initializeDom();
		setNamespace(namespace);
		setMethod(method);
	}

	/**
	 * Initialize XML dom below fDom to be a CIM-XML request document.
	 */
	public void initializeDom() {
		// Initialize DOM.
		fDom = XMLUtil.newDocument(XML_CIM);
		Element cimDom = fDom.getDocumentElement();
		cimDom.setAttribute(XML_CIMVERSION, XML_CIMVERSION_VALUE);
		cimDom.setAttribute(XML_DTDVERSION, XML_DTDVERSION_VALUE);

		Element messageDom = XMLUtil.newElement(cimDom, XML_MESSAGE);
		messageDom.setAttribute(XML_ID, Integer.toString(fMessageId));
		messageDom.setAttribute(XML_PROTOCOLVERSION, XML_PROTOCOLVERSION_VALUE);

		Element reqDom = XMLUtil.newElement(messageDom, XML_SIMPLEREQ);
		fMethodDom = XMLUtil.newElement(reqDom, XML_IMETHODCALL);
		fMethodDom.setAttribute(XML_NAME, null); // Delay to the method setter.

		XMLUtil.newElement(fMethodDom, XML_LOCALNAMESPACEPATH);
	}

	private void validate() throws IllegalArgumentException {
		if (StringUtil.nil(fNamespace))
			throw new IllegalArgumentException("WBEM query namespace is required.");
		if (StringUtil.nil(fMethod))
			throw new IllegalArgumentException("WBEM query method is required.");
	}

	/**
	 * Returns the WBEM query in XML format.
	 */
	public String generateRequestXml() {
		validate();
		return XMLUtil.toIndentedString(fDom);
	}

	/**
	 * Creates an HTTPRequest ready-to-be-posted with WBEM headers.
	 * 
	 * @param connectionParameters
	 *            Information about how the connection to the server must be
	 *            made.
	 */
	public HTTPRequest generateHttpRequest(WbemConnectionParameters connectionParameters) {
		HTTPRequest request = null;

		// This system property swaps in a subclass of HTTPRequest. The subclass needs a public
		// constructor taking the URL as a String. Every reflection failure is rethrown as a
		// RuntimeException.
		final String requestClassname = System
				.getProperty(PROPERTY_HTTPREQUEST_CLASSNAME);
		if (requestClassname == null) {

			request = new HTTPRequest(connectionParameters.getURL());

		} else {

			try {
				final Class<? extends HTTPRequest> requestClass = (Class<? extends HTTPRequest>) Class
						.forName(requestClassname);
				Constructor<? extends HTTPRequest> constructor = requestClass
						.getConstructor(String.class);

				request = constructor.newInstance(connectionParameters.getURL());
			} catch (ClassNotFoundException e) {

				throw new RuntimeException(e);

			} catch (InstantiationException e) {

				throw new RuntimeException(e);

			} catch (IllegalAccessException e) {

				throw new RuntimeException(e);

			} catch (SecurityException e) {

				throw new RuntimeException(e);

			} catch (NoSuchMethodException e) {

				throw new RuntimeException(e);

			} catch (IllegalArgumentException e) {

				throw new RuntimeException(e);

			} catch (InvocationTargetException e) {

				throw new RuntimeException(e);

			}

		}

		// The CIMMethod and CIMObject headers copy the current method and namespace. Set both
		// before calling this, since this method does not validate them.
		request.setContentType(CONTENT_TYPE_XML);
		request.addHeader(HEADER_CIM_OPERATION, HEADER_METHOD_CALL);
		request.addHeader(HEADER_CIM_METHOD, fMethod);
		request.addHeader(HEADER_CIM_OBJECT, fNamespace);
		request.addHeader(HEADER_CIM_PROTOCOL_VERSION, HEADER_CIM_PROTOCOL_VERSION_VALUE);
		request.setHttpTimeout(connectionParameters.getSocketTimeout(),
				connectionParameters.getConnectionTimeout());
		return request;
	}

	/**
	 * Find credentials to use when connecting to the WBEM server.
	 * 
	 * @param connectionParameters
	 *            Parameter for the WBEM connection, includes any credential
	 *            hints (like credential sys-id or tag, and IP address of the
	 *            server).
	 * @return An iterator over the available CIM credentials.
	 */
	private ICredentialsIterator findCredentials(
			WbemConnectionParameters connectionParameters) {
		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		// Only CIM-type credentials are offered, filtered by the IP address, credential ID and tag
		// from the connection parameters.
		CredentialType[] types = new CredentialType[] { CredentialType.CIM };
		return provider.iterator(types, connectionParameters.getIpAddress(),
				connectionParameters.getCredentialId(),
				connectionParameters.getCredentialTag());
	}

	/**
	 * Performs the WBEM query.
	 * 
	 * @param connectionParameters
	 *            Parameters for making a connection to the WBEM server. The
	 *            actual credentials will be figured out from the connection
	 *            parameters (e.g. using IP address, credentials id and tags).
	 *            The credentials are automatically cached.
	 */
	public String queryXml(WbemConnectionParameters connectionParameters)
			throws WbemQueryException {
		// Read once per query so that request and response logging agree, even if the setting
		// changes mid-call.
		final boolean debugging = debugging();

		// The request is built before validation runs. generateRequestXml then throws
		// IllegalArgumentException if the namespace or method is missing, so nothing is posted.
		HTTPRequest request = generateHttpRequest(connectionParameters);
		String xml = generateRequestXml();

		if (debugging)
			LOG.info("CIM Request XML:\n" + xml);

		ICredentialsIterator credentials = findCredentials(connectionParameters);
		HTTPResponse response = null; // last response, or null

		boolean needsCredential = true;

		// The outer loop moves to the next credential only when the last error asked for one. Any
		// other outcome returns or throws first.
		while (credentials.hasNext() && needsCredential) {
			needsCredential = false;
			Credential credential = credentials.next();

			if (StringUtil.notNil(credential.getUsername()))
				request.setBasicAuth(credential.getUsername(), credential.getPassword());

			// The retry count applies to each credential separately, not to the query as a whole.
			final int maxRetries = connectionParameters.getConnectionRetries();
			int numRetries = 0;
			// Each credential gets maxRetries + 1 posts, because the counter is checked before it
			// is incremented. For example, maxRetries = 2 allows attempts with the counter at 0, 1
			// and 2, so 3 posts.
			while (numRetries++ <= maxRetries) {

				// A null response starts the next attempt at once, with no delay. If every attempt
				// returns null, the outer loop stops and "Authentication failed." is thrown.
				response = request.post(xml);
				if (null != response) {
					if (!response.haveError()) {
						if (debugging)
							LOG.info("CIM Response XML:\n" + response.getBody());

						credentials.worked(null); // cache working credentials
						return response.getBody();
					}

					// For these error codes, ask for other credentials, if any.
					if (response.getErrorCode() == 3
							|| response.getErrorCode() == 6) {
						// The inner loop keeps posting with this credential until its attempts run
						// out. Only then does the outer loop take the next credential.
						needsCredential = true;
					} else {
						String errorMessage;
						HashMap headerMap = (HashMap) response.getHeaders();
						errorMessage = (String) headerMap.get(HEADER_CIM_ERROR);
						if (errorMessage == null) {
							// Sleep only when another attempt remains, so the last failure is
							// reported without waiting.
							if (numRetries <= maxRetries) {
								try {
									// Wait a while before trying again.
									Thread.sleep(CONNECTION_RETRY_DELAY_MS);
								} catch (InterruptedException e) {
									// Retry immediately.
								}
								continue;
							}

							String httpError = response.getErrorMessage();
							// For example, code 500 with message "Internal" gives "HTTP error
							// `500` - Internal". An empty message gives "HTTP error `500`".
							httpError = StringUtil.nil(httpError) ? "`" : "` - "
									+ httpError;
							throw new WbemQueryException(
									"HTTP error `" + response.getErrorCode() + httpError);
						}
						if (headerMap.containsKey(HEADER_PEGASUS_ERROR)) {
							try {
								// The Pegasus detail header is URL-decoded and appended after the
								// CIMError text, separated by one space.
								errorMessage += ' '
										+ URLDecoder.decode(
												(String) headerMap
														.get(HEADER_PEGASUS_ERROR),
												UTF8);
							} catch (UnsupportedEncodingException e) {
								// Can't happen.
							}
						}
						throw new WbemQueryException("CIM Error: " + errorMessage);
					}
				}
			}
		}
		// This is reached when no CIM credential matched, when every credential ended with error 3
		// or 6, or when all posts returned null.
		throw new WbemQueryException("Authentication failed.");
	}

	/**
	 * Performs the WBEM query.
	 * 
	 * @param connectionParameters
	 *            Parameters for making a connection to the WBEM server. The
	 *            actual credentials will be figured out from the connection
	 *            parameters (e.g. using IP address, credentials id and tags).
	 *            The credentials are automatically cached.
	 */
	public Element query(WbemConnectionParameters connectionParameters)
			throws WbemQueryException {
		String xml = queryXml(connectionParameters);
		Document dom = XMLUtil.parse(xml);
		return parseResult(dom);
	}

	private Element parseResult(Document dom) throws WbemQueryException {
		// The return value is checked first. Only when it is absent is the response read as an
		// ERROR element.
		Element result = (Element) XMLUtil
				.selectSingleNode(dom.getDocumentElement(), XPATH_RETURN_VALUE);
		if (result == null) {
			result = (Element) XMLUtil.selectSingleNode(dom, XPATH_ERROR);
			if (result != null) {
				// Integer.valueOf throws NumberFormatException if CODE is missing or not numeric.
				throw new WbemQueryErrorException(result.getAttribute(XML_DESCRIPTION),
						Integer.valueOf(result.getAttribute(XML_CODE)));
			}
			throw new WbemQueryException("Invalid response from server.");
		}
		// Whitespace is stripped from the whole document, which includes the returned element, and
		// only on success.
		XMLUtil.stripWhiteSpace(dom.getDocumentElement());
		return result;
	}

	/**
	 * Returns the namespace.
	 */
	public String getNamespace() {
		return fNamespace;
	}

	public String[] getNamespaceTokens() {
		// For example, "root/cimv2" gives ["root", "cimv2"]. A leading slash adds an empty first
		// token, and trailing empty tokens are dropped.
		return fNamespace.split(SLASH);
	}

	/**
	 * Removes all child nodes of the given element.
	 */
	private void removeElementChildren(Element element) {
		NodeList nodeList = element.getChildNodes();
		// Always remove the first remaining child until none are left. This avoids indexing into a
		// list that shrinks as nodes are removed.
		while (nodeList.getLength() > 0) {
			element.removeChild(nodeList.item(0));
			nodeList = element.getChildNodes();
		}
	}

	/**
	 * Sets the namespace.
	 * 
	 * @param namespace
	 *            The namespace of the query.
	 */
	public void setNamespace(String namespace) {
		if (StringUtil.nil(namespace))
			throw new IllegalArgumentException("Namespace not specified.");
		fNamespace = namespace;

		// Update DOM as well with the new namespace.
		Element parentDom = (Element) fMethodDom.getElementsByTagName(
				XML_LOCALNAMESPACEPATH).item(0);
		// Old NAMESPACE children are cleared, so calling this again replaces the path instead of
		// appending to it.
		removeElementChildren(parentDom);
		String[] namespaceTokens = this.getNamespaceTokens();

		for (int i = 0; i < namespaceTokens.length; i++) {
			Element namespaceDom = XMLUtil.newElement(parentDom, XML_NAMESPACE);
			namespaceDom.setAttribute(XML_NAME, namespaceTokens[i]);
		}
	}

	/**
	 * Returns the method.
	 */
	public String getMethod() {
		return fMethod;
	}

	/**
	 * Set the CIM method
	 * 
	 * @param method
	 *            The method (case sensitive!).
	 */
	public void setMethod(String method) {
		fMethod = method;
		fMethodDom.setAttribute(XML_NAME, method);

		// Add default parameters for GetInstance & EnumerateInstances.
		if (METHOD_GET_INSTANCE.equals(method)
				|| METHOD_ENUMERATE_INSTANCES.equals(method)) {
			// initializeParameter reuses an existing parameter, so calling setMethod again does
			// not duplicate these defaults. Switching to another method later leaves them in
			// place. Calling addParameter after setMethod overrides them.
			addParameter(PARAMETER_LOCAL_ONLY, FALSE);
			addParameter(PARAMETER_INCLUDE_QUALIFIERS, FALSE);
		}
	}

	public int getMessageId() {
		return fMessageId;
	}

	/**
	 * Returns the value of a simple parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 */
	public String getParameter(String name) {
		Element parameterDom = getParameterElement(name);

		// A parameter set with addClassNameParameter or addInstanceNameParameter has no VALUE and
		// is rejected here. A missing parameter throws IndexOutOfBoundsException earlier.
		NodeList nodeList = parameterDom.getElementsByTagName(XML_VALUE);
		if (nodeList.getLength() == 0)
			throw new IllegalArgumentException("Parameter `" + name
					+ "` is a complex type.");
		return XMLUtil.getText((Element) nodeList.item(0));
	}

	/**
	 * Sets a simple parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter.
	 */
	public void addParameter(String name, String value) {
		// Any earlier content of this parameter is removed first, so the last value wins.
		Element parameterElement = initializeParameter(name);
		XMLUtil.createTextElement(parameterElement, XML_VALUE, value);
	}

	/**
	 * Returns the DOM for a parameter or throw if it does not exist.
	 */
	private Element getParameterElement(String name) {
		Element element = findChildElementByNameAttribute(fMethodDom, XML_IPARAMVALUE,
				name);
		if (element == null)
			throw new IndexOutOfBoundsException("Parameter `" + name
					+ "` does not exist.");
		return element;
	}

	/**
	 * Sets an IPARAMVALUE to contain a CLASSNAME.
	 * 
	 * @param parameterName
	 *            The parameter name.
	 * @param className
	 *            The class name.
	 */
	public void addClassNameParameter(String parameterName, String className) {
		// Any earlier VALUE or INSTANCENAME under this parameter is removed first.
		Element parameterDom = initializeParameter(parameterName);
		Element instanceNameDom = XMLUtil.newElement(parameterDom, XML_CLASSNAME);
		instanceNameDom.setAttribute(XML_NAME, className);
	}

	/**
	 * Sets an IPARAMVALUE to contain an INSTANCENAME, cleaning up any previous
	 * value.
	 * 
	 * @param parameterName
	 *            The parameter name.
	 * @param className
	 *            The class name.
	 */
	public void addInstanceNameParameter(String parameterName, String className) {
		Element parameterDom = initializeParameter(parameterName);
		Element instanceNameDom = XMLUtil.newElement(parameterDom, XML_INSTANCENAME);
		instanceNameDom.setAttribute(XML_CLASSNAME, className);
	}

	/**
	 * Add a key binding to an instance name parameter that has already been
	 * added with addInstanceNameParameter.
	 * 
	 * @param parameterName
	 *            Name of the parameter on the last call to
	 *            addInstanceNameParameter.
	 * @param keyName
	 *            Name of the key binding to add to the parameter.
	 * @param keyValue
	 *            Value of the key binding.
	 * @return The INSTANCENAME element of the parameter.
	 */
	public Element addKeyBindingParameter(String parameterName, String keyName,
			String keyValue) {
		Element parameterDom = getParameterElement(parameterName);
		// The parameter must hold an INSTANCENAME from addInstanceNameParameter.
		Element instanceNameDom = (Element) parameterDom.getElementsByTagName(
				XML_INSTANCENAME).item(0);
		Element keyDom = findChildElementByNameAttribute(instanceNameDom, XML_KEYBINDING,
				keyName);
		if (keyDom == null) {
			keyDom = XMLUtil.newElement(instanceNameDom, XML_KEYBINDING);
			keyDom.setAttribute(XML_NAME, keyName);
		} else {
			// An existing key binding with this name keeps its element and gets its value
			// replaced, so it is never duplicated.
			removeElementChildren(keyDom);
		}
		XMLUtil.createTextElement(keyDom, XML_KEYVALUE, keyValue);
		return instanceNameDom;
	}

	/**
	 * Initializes a parameter, creating it if it doesn't exist and cleaning up
	 * any child elements if it does exist.
	 * 
	 * @param name
	 *            The parameter name.
	 * @return The IPARAM dom.
	 */
	private Element initializeParameter(String name) {
		Element parameterDom = findChildElementByNameAttribute(fMethodDom, XML_IPARAMVALUE,
				name);
		if (parameterDom == null) {
			parameterDom = XMLUtil.newElement(fMethodDom, XML_IPARAMVALUE);
			parameterDom.setAttribute(XML_NAME, name);
		} else {
			removeElementChildren(parameterDom);
		}
		return parameterDom;
	}

	private Element findChildElementByNameAttribute(Element parentElement,
			String childTagName, String attributeValue) {
		// getElementsByTagName searches all descendants, not only direct children. The first match
		// in document order wins.
		NodeList nodeList = parentElement.getElementsByTagName(childTagName);
		final int n = nodeList.getLength();

		for (int i = 0; i < n; i++) {
			Element parameterDom = (Element) nodeList.item(i);
			// getAttribute returns an empty string when NAME is absent, so a null attributeValue
			// never matches.
			if (parameterDom.getAttribute(XML_NAME).equals(attributeValue))
				return parameterDom;
		}

		return null;
	}

}
