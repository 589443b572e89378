/*
 * Decrypts an encrypted password string and builds a vim25 CustomizationPassword through
 * reflection, marking it as plain text before storing the decrypted value. The method returns the
 * new object, or null after logging if decryption, class loading or any reflective step throws.
 */
package com.quavonia.mid.probe.vmware;

import com.glide.util.AutomationEncrypter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomizationPassword {
	private static final Logger fLogger = LoggerFactory.getLogger(CustomizationPassword.class);

	public Object setValue(String value) {
		Class customizationPasswordClass = null;
		Object customizationPassword = null;
		try {
			AutomationEncrypter automationEncrypter = new AutomationEncrypter();
			value = automationEncrypter.decrypt(value);
			customizationPasswordClass = Class.forName("com.vmware.vim25.CustomizationPassword");
			customizationPassword = customizationPasswordClass.newInstance();
			Class[] paramsTypes = new Class[1];
			paramsTypes[0] = String.class;
			Method m = customizationPasswordClass.getMethod("setValue", paramsTypes);
			Object arglist[] = new Object[1];
			arglist[0] = value;
			Field field = customizationPasswordClass.getField("plainText");
			// plainText is set to true because the value handed to setValue is the already
			// decrypted text.
			field.set(customizationPassword, new Boolean(true));
			m.invoke(customizationPassword, arglist);
		} catch (Exception ex) {
			fLogger.error("Error: ", ex);
			customizationPassword = null;
		}
		return customizationPassword;
	}

}
