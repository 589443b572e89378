/*
 * Runs a Groovy connector script: it compiles the script into a class, instantiates it as a
 * ThirdPartyConnector, and either tests the connection or executes it. Before that, a
 * GroovyConnectorContext is filled from the probe parameters: host, connector name, last discovery
 * signature, user and database credentials, and every parameter carrying the __con_param__ prefix.
 * Afterwards the status, the new signature and the aggregated error messages are written back as
 * parameters. Failures are recorded rather than thrown.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.tpcon.GroovyConnectorContext;
import com.quavonia.mid.probe.tpcon.OperationStatus;
import com.quavonia.mid.probe.tpcon.OperationStatusType;
import com.quavonia.mid.probe.tpcon.ThirdPartyConnector;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

public class GroovyConnectorProbe extends GroovyScriptRunner {

	private static final Logger fLogger = LoggerFactory.getLogger(GroovyConnectorProbe.class);
	/**
	 * Keys starting with this prefix are passed to the connector with the prefix removed.
	 */
	public static final String CON_PARAM_PREFIX = "__con_param__";
	/**
	 * Loads the script class with this class's loader as parent, so the script can refer to
	 * ThirdPartyConnector.
	 */
	private GroovyClassLoader fGcl = new GroovyClassLoader(this.getClass().getClassLoader());
	protected MessageAggregator fMessageAggregator;

	// shared lock serializing creation of connector instances
	private static Object lock = new Object();

	public GroovyConnectorProbe(Map<String, String> parameters, MessageAggregator messageAggregator) {
		super(parameters);
		this.fMessageAggregator = messageAggregator;
	}

	@Override
	public void probe() {
		// Stays FAILURE unless testConnection or execute returns a status.
		OperationStatus status = new OperationStatus(OperationStatusType.FAILURE);
		GroovyConnectorContext context = new GroovyConnectorContext();
		context.setMessageAggregator(fMessageAggregator);

		String test = getParameter("test");

		context.setLastDiscoverySignature(fParameters.get("last_event"));

		String host = getParameter("host");
		context.setHost(host);

		String connectorName = getParameter("connector_name");
		context.setName(connectorName);

		setCredentials(context);
		// Runs after setHost, so a prefixed host parameter replaces the value taken from "host".
		setFreeParameters(context);

		File groovyFile = getFile();

		try {

			Class clazz = fGcl.parseClass(groovyFile);
			fLogger.info("Waiting to acquire lock : creating groovy instance class");
			ThirdPartyConnector tpCon;
			synchronized (lock) {
				fLogger.info("Acquire a lock : creating groovy instance class");
				tpCon = (ThirdPartyConnector) clazz.newInstance();
			}
			fLogger.info("Release lock : creating groovy instance class");
			tpCon.setContext(context);

			// Any non-null test value selects testConnection, and last_event is written back only
			// after execute.
			if (test != null) {
				status = tpCon.testConnection();
			} else {
				status = tpCon.execute();
				setParameter("last_event", context.getLastDiscoverySignature());
			}

		} catch (Exception e) {
			// The message goes to the log and the aggregator, and the stack trace goes to the
			// "error" parameter; status is still written below.
			writeErrorToLogs("failed to run 3PC " + e);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));
			setParameter("error", stream.toString());
		}

		setParameter("status", status.str());
		// Collects every message passed to writeErrorToLogs during the run.
		setParameter("last_error_message", fMessageAggregator.toString());

	}

	private void setUserCredentials(GroovyConnectorContext context) {
		String credentialId = fParameters.get("credential_id");
		if (StringUtil.notNil(credentialId)) {
			ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
			Credential credential = provider.getCredentialByID(credentialId);
			// When no credential matches the id, the failure is logged and username and password
			// are not set.
			if (credential != null) {
				context.setUsername(credential.getUsername());
				context.setPassword(credential.getPassword());
			} else {
				writeErrorToLogs("Credentials not found, id: " + credentialId);
			}
		}
	}

	private void setDatabaseCredentials(GroovyConnectorContext context) {
		String credentialId = fParameters.get("database_credential_id");
		if (StringUtil.notNil(credentialId)) {
			ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
			Credential credential = provider.getCredentialByID(credentialId);
			if (credential != null) {
				context.setDatabaseUser(credential.getUsername());
				context.setDatabasePassword(credential.getPassword());
			} else {
				writeErrorToLogs("Database Credentials not found, id: " + credentialId);
			}
		}
	}

	protected void setCredentials(GroovyConnectorContext context) {
		setUserCredentials(context);
		setDatabaseCredentials(context);
	}

	private void setFreeParameters(GroovyConnectorContext context) {
		Set set = fParameters.keySet();

		for (Object keyObj : set) {
			if (keyObj instanceof String) {
				String keyWithPrefix = (String) keyObj;
				if (keyWithPrefix.startsWith(CON_PARAM_PREFIX)) {
					// For "__con_param__port" = "8080" the key is "port": setPort(8080) is called
					// and "port" -> "8080" goes into the context parameters. A value like "abc"
					// skips setPort but is still stored.
					String key = keyWithPrefix.substring(CON_PARAM_PREFIX.length());
					String value = fParameters.get(keyWithPrefix);
					if (key.equals("url")) {
						context.setUrl(value);
					}
					if (key.equals("host")) {
						context.setHost(value);
					}
					if (key.equals("port")) {
						try {
							context.setPort(Integer.parseInt(value));
						} catch (NumberFormatException e) {
							// an invalid port is ignored
						}
					}
					context.getParameters().put(key, value);
				}
			}
		}

	}

	protected void writeErrorToLogs(String message) {
		fLogger.error(message);
		fMessageAggregator.addMessage(message);
	}
}
