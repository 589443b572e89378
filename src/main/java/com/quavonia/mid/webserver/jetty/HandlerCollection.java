/*
 * Wraps a Jetty handler collection that is created and driven by reflection, so callers work with
 * it without compiling against Jetty. The constructor builds the underlying object through
 * HandlerCollectionProxy. addHandler and removeHandler send the object and a ServletContextHandler
 * wrapper back to that proxy, which unwraps the handler before it invokes Jetty.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HandlerCollection
{
	public HandlerCollection(boolean mutableWhenRunning)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
        fHandlerCollection = HandlerCollectionProxy.getInstance().getHandlerCollectionInstance(mutableWhenRunning);
    }

	public void addHandler(ServletContextHandler handler)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   ClassNotFoundException,
				   SecurityException,
				   IOException
	{
		HandlerCollectionProxy.getInstance().addHandler(fHandlerCollection, handler);
	}

	public void removeHandler(ServletContextHandler handler)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   ClassNotFoundException,
				   SecurityException,
				   IOException
	{
		HandlerCollectionProxy.getInstance().removeHandler(fHandlerCollection, handler);
	}

    /**
     * Returns the raw reflected Jetty object as Object, so it can be handed to other reflective
     * calls.
     */
    public Object getHandlerCollection()
	{
        return fHandlerCollection;
    }

    private Object fHandlerCollection;
}
