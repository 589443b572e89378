/*
 * Loads Jetty's HandlerCollection class, resolves its addHandler and removeHandler methods, and
 * offers construction and those two calls by reflection from a lazily initialised singleton. The
 * first getInstance runs load, which also initialises CustomClassLoader and HandlerProxy, because
 * both method lookups take the Handler interface as their parameter type. Each operation checks
 * the static flag, and after unload it throws NoSuchMethodException until getInstance is called
 * again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HandlerCollectionProxy extends Proxy
{
	private static class SingletonHolder
	{
		private static final HandlerCollectionProxy INSTANCE = new HandlerCollectionProxy();
	}

	public static HandlerCollectionProxy getInstance()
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

	private HandlerCollectionProxy()
	{
		// No Implementation
	}

	// This is where all the setup is done
	private boolean initialize()
			throws NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
	{
		if (!fInitialized)
		{
			load();
			// The flag is set only after load returns, so if any lookup throws, it stays false and
			// the next getInstance repeats the whole load.
			fInitialized = true;
		}

		return fInitialized;
	}

	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException
	{
		// Run super load first
		super.load();

		// Get the class
		fHandlerCollectionClass = CustomClassLoader.getInstance().loadClass(HANDLERCOLLECTION_CLASS);

		// Get the methods
		fAddHandler = fHandlerCollectionClass.getMethod("addHandler", HandlerProxy.getInstance().getHandlerClass());
		// getMethod matches parameter types exactly, so the Handler Class object must be the one
		// the collection's methods declare. A Handler loaded by another loader would make this
		// lookup throw NoSuchMethodException.
		fRemoveHandler = fHandlerCollectionClass.getMethod("removeHandler", HandlerProxy.getInstance().getHandlerClass());
	}

	public void unload()
	{
		// Empty fields
		fHandlerCollectionClass = null;
		// The Method objects are cleared along with the class, so no references to classes from
		// CustomClassLoader remain here.
		fAddHandler = null;
		fRemoveHandler = null;

		fInitialized = false;
	}

	public Class<?> getHandlerCollectionClass() throws ClassNotFoundException
	{
		if (fInitialized)
		{
			return fHandlerCollectionClass;
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}

	public Object getHandlerCollectionInstance(boolean mutableWhenRunning)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException
	{
		// getConstructor(boolean.class) picks the constructor declared with a primitive boolean,
		// and newInstance unboxes the argument, so passing true calls the constructor with true.
		if (fInitialized)
		{
			// Create a new handler collection instance
			return fHandlerCollectionClass.getConstructor(boolean.class).newInstance(mutableWhenRunning);
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	public void addHandler(Object handlerCollection, ServletContextHandler handler)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException
	{
		if (fInitialized)
		{
			// Unwrapping with getServletContextHandler makes the Jetty object itself reach
			// addHandler, and any exception Jetty throws comes back wrapped in
			// InvocationTargetException.
			fAddHandler.invoke(handlerCollection, handler.getServletContextHandler());
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	public void removeHandler(Object handlerCollection, ServletContextHandler handler)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException
	{
		if (fInitialized)
		{
			fRemoveHandler.invoke(handlerCollection, handler.getServletContextHandler());
		}
		else
		{
			// Throw a NoSuchMethodException if the class is not initialized
			throw new NoSuchMethodException();
		}
	}

	private static final String HANDLERCOLLECTION_CLASS = "org.eclipse.jetty.server.handler.HandlerCollection";

	// Handler collection class
	private static Class<?> fHandlerCollectionClass;

	// Add Handler
	private static Method fAddHandler;

	// Remove Handler
	private static Method fRemoveHandler;

	// Boolean for initialization
	private static boolean fInitialized = false;
}
