package com.quavonia.mid.connections.jms;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.commons.ConfigParameters;
import com.draritra.core_automation_common.util.AConnectionPoolKey;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import org.apache.commons.lang.StringUtils;

public class JMSConnectionFactoryKey extends AConnectionPoolKey {
	private Hashtable<String, Object> fEnvParams;
	private static final String URL_REGEX = "^(.*?\\:\\/\\/)?([^\\s\\/\\:]+)(?:\\:(\\d+))?\\/?([^\\s\\/\\:]+)?$";
	private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);

	public JMSConnectionFactoryKey(ConfigParameters configParameters) throws AutomationComponentException {
		super(configParameters);

		fEnvParams = generateEnvParams(configParameters);
	}

	public Hashtable<String, Object> getEnvParams() {
		return fEnvParams;
	}

	/**
	 * Generates the JMS initialization parameters, connection factory names, and queue/topic destination settings
	 * @param configParameters
	 * @return
	 */
	private Hashtable<String, Object> generateEnvParams(ConfigParameters configParameters) {
		Hashtable<String, Object> envParams = new Hashtable<String, Object>();

		// JMS initialization params
		envParams.put(InitialContext.INITIAL_CONTEXT_FACTORY, configParameters.get("initial_context_factory"));

		// A non-empty port parameter overrides any port already written in provider_url.
		String providerUrl = formatProviderUrl(configParameters.get("provider_url"), configParameters.get("port"));

		envParams.put(InitialContext.PROVIDER_URL, providerUrl);

		// connection factory names
		String allowedFactoryNames = Config.get().getProperty("mid.property.jms.command.allowed_factory_names");
		// The fallback applies when the property is unset or empty. Either way the names go in as
		// one comma-separated string.
		if (StringUtil.nil(allowedFactoryNames)) {  // make sure we have some factory names defined
			allowedFactoryNames = "connectionFactory, queueConnectionFactory, topicConnectionFactry";
		}
		envParams.put("connectionFactoryNames", allowedFactoryNames);

		// queue/topic destination
		String destinationType = configParameters.get("destination_type");
		// Only "queue" or "topic", in any case, add a binding. For destination_name "orders" and
		// type queue, the entry is "queue.orders" -> "orders".
		if ( destinationType != null ) {
			String destinationName = configParameters.get("destination_name");

			if (destinationType.equalsIgnoreCase("queue")) {
				String logicalQueueValue = "queue." + destinationName;
				envParams.put(logicalQueueValue, destinationName);
			} else if (destinationType.equalsIgnoreCase("topic")) {
				String logicalTopicValue = "topic." + destinationName;
				envParams.put(logicalTopicValue, destinationName);
			}
		}

		return envParams;
	}

	/**
	 * Update provider URL with port specified through the credential.
	 *
	 * A protocol in the provider url is kept; a port in it is replaced by the specified one.
	 * i.e. protocol://host:port will be replaced with protocol://host:specifiedport
	 *
	 * Ex: formatProviderUrl("tcp://host:someport", "1234") will return "tcp://host:1234"
	 */
	public static String formatProviderUrl(String providerUrl, String specifiedPort){
		// if no port is provided, return the URL as is
		if (StringUtils.isEmpty(specifiedPort)){
			return providerUrl;
		}

		// else, try to find a port number and replace that with the specified one
		Matcher m = URL_PATTERN.matcher(providerUrl);
		// URLs the pattern rejects, such as ones with more than one path segment, come back
		// unchanged, and the port is not applied.
		if (!m.matches()) {
			return providerUrl;
		}
		String protocol = m.group(1) == null ? "" : m.group(1);
		String host = m.group(2);
		return host == null ? providerUrl : (protocol + host + ":" + specifiedPort + (m.group(4) == null ? "" : "/" + m.group(4)));
	}
}
