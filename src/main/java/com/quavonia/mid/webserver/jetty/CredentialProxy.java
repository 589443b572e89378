/*
 * Loads Jetty's credential class through the shared CustomClassLoader and returns it from a lazily
 * created singleton. getInstance runs initialize, which calls load once and sets the static flag
 * only afterwards. If load throws, the flag stays false and the next getInstance tries again.
 * unload clears the class and the flag, so getCredentialClass throws until getInstance loads
 * again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class CredentialProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final CredentialProxy INSTANCE = new CredentialProxy();
	}

	public static CredentialProxy getInstance()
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

	private CredentialProxy()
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
		fCredentialClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}

	public void unload()
	{
		// Empty fields
		fCredentialClass = null;

		fInitialized = false;
	}

	public Class<?> getCredentialClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fCredentialClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	/**
	 * CustomClassLoader searches the jars in its jar folder before its parent loader, so a Jetty
	 * copy there wins over one on the parent's class path.
	 */
	private static final String CLASS = "org.eclipse.jetty.util.security.Credential";

	// Credential class
	private static Class<?>	fCredentialClass;

	// Boolean for initialization
	private static boolean	fInitialized	= false;
}
