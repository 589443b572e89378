/*
 * Loads Jetty's LoginService interface through CustomClassLoader and exposes its Class object from
 * a lazily initialised singleton; it creates no instances and resolves no methods. The static flag
 * is set only after load returns, so a failed load is retried on the next getInstance. unload
 * clears the class and the flag, so getLoginServiceClass throws ClassNotFoundException until
 * getInstance loads again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class LoginServiceProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final LoginServiceProxy INSTANCE = new LoginServiceProxy();
	}

	public static LoginServiceProxy getInstance()
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		if (SingletonHolder.INSTANCE.initialize())
		{
			return SingletonHolder.INSTANCE;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	private LoginServiceProxy()
	{
		// No Implementation
	}

	// This is where all the setup is done
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		if (!fInitialized)
		{
			load();
			fInitialized = true;
		}

		return fInitialized;
	}

	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		// Run super load first
		super.load();

		// Get the class
		fLoginServiceClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}

	public void unload()
	{
		// Empty fields
		fLoginServiceClass = null;

		fInitialized = false;
	}

	public Class<?> getLoginServiceClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fLoginServiceClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	/**
	 * Resolved child-first by CustomClassLoader, so the jar folder is searched before the parent
	 * loader.
	 */
	private static final String CLASS = "org.eclipse.jetty.security.LoginService";

	// Login Service class
	private static Class<?>		fLoginServiceClass;

	// Boolean for initialization
	private static boolean		fInitialized	= false;
}
