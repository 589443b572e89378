package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to Jetty's HashLoginService: its class, its String constructor and its update
 * method.
 */
public class HashLoginServiceProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final HashLoginServiceProxy INSTANCE = new HashLoginServiceProxy();
	}

	public static HashLoginServiceProxy getInstance()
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

	private HashLoginServiceProxy()
	{
		// No Implementation
	}

	// This is where all the setup is done
	private boolean initialize()
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		if (!fInitialized)
		{
			load();
			// Set only after load returns, so a failed load is retried on the next getInstance.
			fInitialized = true;
		}

		return fInitialized;
	}

	/**
	 * Looks up update(String, Credential, String[]). The Credential type comes from
	 * CredentialProxy, so it matches the loader that defined HashLoginService.
	 */
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		// Run super load first
		super.load();

		// Get the class
		fHashLoginServiceClass = CustomClassLoader.getInstance().loadClass(HASHLOGINSERVICE_CLASS);

		// Get the methods
		fUpdate = fHashLoginServiceClass.getMethod("update",
											  String.class,
											  CredentialProxy.getInstance().getCredentialClass(),
											  String[].class);
	}

	public void unload()
	{
		// Empty fields
		fHashLoginServiceClass = null;
		fUpdate = null;

		fInitialized = false;
	}

	public Object getHashLoginServiceInstance(String name)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException
	{
		if (fInitialized)
		{
			// Create a new hash login service instance
			return fHashLoginServiceClass.getConstructor(String.class).newInstance(name);
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	public void update(Object hashLoginService, String userName, Password credential, String[] roleArray)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException
	{
		if (fInitialized)
		{
			// The wrapped object must be an instance of the loaded Credential class for invoke to
			// accept it. roleArray goes in as one argument.
			fUpdate.invoke(hashLoginService, userName, credential.getPassword(), roleArray);
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	private static final String HASHLOGINSERVICE_CLASS = "org.eclipse.jetty.security.HashLoginService";

	// Hash login service class
	private static Class<?> fHashLoginServiceClass;

	// Update method
	private Method fUpdate;

	// Boolean for initialization
	private static boolean fInitialized = false;
}
