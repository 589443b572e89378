/*
 * Holds the object that PasswordProxy creates from the given string. HashLoginServiceProxy.update
 * passes that object to Jetty as the Credential argument of update.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Password
{
	public Password(String password)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
		fPassword = PasswordProxy.getInstance().getPasswordInstance(password);
	}

	public Object getPassword()
	{
		return fPassword;
	}

	private Object fPassword;
}
