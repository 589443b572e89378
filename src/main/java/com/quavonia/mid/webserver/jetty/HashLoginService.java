/*
 * Holds a Jetty HashLoginService object that HashLoginServiceProxy creates by reflection under the
 * given name. update hands the stored object, user name, Password wrapper and roles to the proxy.
 * The proxy passes the wrapped credential object to Jetty's update(String, Credential, String[]).
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HashLoginService
{
	public HashLoginService(String name)
			throws ClassNotFoundException,
				   NoSuchMethodException,
				   SecurityException,
				   IOException,
				   InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException
	{
		fHashLoginService = HashLoginServiceProxy.getInstance().getHashLoginServiceInstance(name);
	}

	public void update(String userName, Password credential, String[] roleArray)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   ClassNotFoundException,
				   SecurityException,
				   IOException
	{
		HashLoginServiceProxy.getInstance().update(fHashLoginService, userName, credential, roleArray);
	}

	public Object getHashLoginService()
	{
		return fHashLoginService;
	}

	private Object fHashLoginService;
}
