/*
 * Turns configuration values into their secured (encrypted) form and back, using an
 * IMidServerEncrypter; the class is named in the configuration.
 */
package com.draritra.automation_common.mid.config;

import java.util.Properties;

public interface ISecuredConfigProvider {
	void intialize(Properties properties, IMidServerEncrypter encrypter) throws Exception;

	boolean isParameterValueSecured(String paramValue);

	String secureParameterValue(String unsecuredParameterValue) throws Exception;

	String unsecuredParameterValue(String parameterName) throws Exception;
}
