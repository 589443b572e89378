/*
 * Loads Jetty's Handler interface through CustomClassLoader and returns it from a lazily
 * initialised singleton. HandlerCollectionProxy uses it as the parameter type when it looks up
 * addHandler and removeHandler. The static flag is set only after load returns. unload clears the
 * class and the flag, so getHandlerClass throws ClassNotFoundException until getInstance loads
 * again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class HandlerProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final HandlerProxy INSTANCE = new HandlerProxy();
	}

	public static HandlerProxy getInstance()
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

	private HandlerProxy()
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
		fHandlerClass = CustomClassLoader.getInstance().loadClass(HANDLER_CLASS);
	}

	public void unload()
	{
		// Empty fields
		fHandlerClass = null;

		fInitialized = false;
	}

	public Class<?> getHandlerClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fHandlerClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	/**
	 * Looked up child-first by CustomClassLoader, so the jar folder is searched before the parent
	 * loader.
	 */
	private static final String HANDLER_CLASS = "org.eclipse.jetty.server.Handler";

	// Handler class
	private static Class<?> fHandlerClass;

	// Boolean for initialization
	private static boolean fInitialized = false;
}
