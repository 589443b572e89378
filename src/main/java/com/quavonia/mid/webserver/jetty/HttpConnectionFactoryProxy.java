/*
 * Loads Jetty's HttpConnectionFactory class through CustomClassLoader and builds instances of it
 * by reflection from a lazily initialised singleton. Building one also initialises
 * HttpConfigurationProxy if it is not yet loaded, because the constructor is looked up by the
 * configuration class that proxy loaded. After unload, getHttpConnectionFactoryClass throws
 * ClassNotFoundException and getHttpConnectionFactoryInstance throws NoSuchMethodException until
 * getInstance runs again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HttpConnectionFactoryProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final HttpConnectionFactoryProxy INSTANCE = new HttpConnectionFactoryProxy();
	}

	public static HttpConnectionFactoryProxy getInstance()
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

	private HttpConnectionFactoryProxy()
	{
		// No Implementation
	}

	// This is where all the setup is done
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		if (!fInitialized)
		{
			load();
			// The flag follows load, so a load that throws leaves it false and the next
			// getInstance retries it.
			fInitialized = true;
		}

		return fInitialized;
	}

	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		// Run super load first
		super.load();

		// Get the class
		fHttpConnectionFactoryClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}

	public void unload()
	{
		// Empty fields
		fHttpConnectionFactoryClass = null;

		fInitialized = false;
	}

	public Class<?> getHttpConnectionFactoryClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fHttpConnectionFactoryClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	public Object getHttpConnectionFactoryInstance(HttpConfiguration config)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
		// The constructor is found by exact parameter type, so the configuration class must be the
		// one CustomClassLoader produced. The argument is the raw Jetty object unwrapped from
		// config, not the wrapper itself.
		if (fInitialized)
		{
			// Create the factory from the http configuration
			return fHttpConnectionFactoryClass.getConstructor(HttpConfigurationProxy.getInstance().getHttpConfigurationClass())
											  .newInstance(config.getHttpConfiguration());
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	private static final String CLASS = "org.eclipse.jetty.server.HttpConnectionFactory";

	// HTTP connection factory class
	private static Class<?> fHttpConnectionFactoryClass;

	// Boolean for initialization
	private static boolean fInitialized = false;
}
