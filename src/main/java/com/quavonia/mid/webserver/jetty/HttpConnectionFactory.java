/*
 * Holds a Jetty HttpConnectionFactory object that HttpConnectionFactoryProxy builds from the raw
 * configuration inside the given HttpConfiguration wrapper. getHttpConnectionFactory returns that
 * object untyped.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HttpConnectionFactory
{
	public HttpConnectionFactory(HttpConfiguration config)
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
        fHttpConnectionFactory = HttpConnectionFactoryProxy.getInstance().getHttpConnectionFactoryInstance(config);
    }

    public Object getHttpConnectionFactory()
	{
        return fHttpConnectionFactory;
    }

    private Object fHttpConnectionFactory;
}
