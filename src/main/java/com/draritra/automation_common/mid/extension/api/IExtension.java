/*
 * An agent extension: a long-running component the instance starts, stops, reconfigures and
 * queries through extension commands.
 */
package com.draritra.automation_common.mid.extension.api;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.util.Map;

public interface IExtension {
	void init(ExtensionContext context, IExtensionExecutor executor, ICredentialsProvider credentialsProvider,
			IMessageSender sender);

	void testParameters(Map<String, String> parameters) throws InvalidExtensionParameterException;

	void start(Map<String, String> parameters) throws InvalidExtensionParameterException;

	void updateParameters(Map<String, String> parameters) throws InvalidExtensionParameterException;

	void stop();

	ExtensionIdentity identify() throws InvalidExtensionException;

	Map<String, String> getCurrentParameters();

	/** @return how long, in milliseconds, the extension needs to stop */
	long getShutdownTime();
}
