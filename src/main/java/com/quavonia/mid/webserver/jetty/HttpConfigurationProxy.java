package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to Jetty's HttpConfiguration: its class, its no-argument constructor and its
 * addCustomizer method.
 */
public class HttpConfigurationProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final HttpConfigurationProxy INSTANCE = new HttpConfigurationProxy();
	}

	public static HttpConfigurationProxy getInstance()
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

	private HttpConfigurationProxy()
	{
		// No Implementation
	}

	// This is where all the setup is done
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		if (!fInitialized)
		{
			load();
			// Set only after load returns, so a failed load is retried on the next getInstance.
			fInitialized = true;
		}

		return fInitialized;
	}

	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		// Run super load first
		super.load();

		// Get the class
		fHttpConfigurationClass = CustomClassLoader.getInstance().loadClass(CLASS);

		// Get the AddCustomizer method
		Method[] methods = fHttpConfigurationClass.getDeclaredMethods();

		// Step through the methods to find them by name
		for (Method m : methods)
		{
			// Matched by name, ignoring case, rather than by signature, so the Customizer
			// parameter type need not be loaded here. getDeclaredMethods lists only methods
			// declared on this class, and if several match, the last one listed is kept.
			if (m.getName().equalsIgnoreCase("addcustomizer"))
			{
				fAddCustomizer = m;
			}
		}
	}

	public void unload()
	{
		// Empty fields
		fHttpConfigurationClass = null;
		// Cleared with the class so that no handle from a closed loader outlives it.
		fAddCustomizer = null;

		fInitialized = false;
	}

	public Class<?> getHttpConfigurationClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fHttpConfigurationClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	public Object getHttpConfigurationInstance()
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
		if (fInitialized)
		{
			// Create a new HTTP configuration instance
			return fHttpConfigurationClass.getConstructor().newInstance();
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	public void addCustomizer(Object httpConfiguration, SecureRequestCustomizer customizer)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException
	{
		// invoke throws IllegalArgumentException unless the customizer object fits the method's
		// parameter type.
		if (fInitialized)
		{
			// add customizer
			fAddCustomizer.invoke(httpConfiguration, customizer.getSecureRequestCustomizer());
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	private static final String CLASS = "org.eclipse.jetty.server.HttpConfiguration";

	// HTTP configuration class
	private static Class<?> fHttpConfigurationClass;

	// Method to addCustomizer
	private static Method		fAddCustomizer;

	// Boolean for initialization
	private static boolean		fInitialized	= false;
}
