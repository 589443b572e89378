/*
 * Holds a Jetty HttpConfiguration object built through HttpConfigurationProxy with its no-argument
 * constructor. addCustomizer passes the stored object and a SecureRequestCustomizer wrapper to the
 * proxy, which unwraps the customizer and invokes the method it found by a case-insensitive name
 * match. getHttpConfiguration exposes the raw object, which HttpConnectionFactoryProxy passes to
 * the connection factory constructor.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HttpConfiguration
{
	public HttpConfiguration()
			throws InstantiationException,
				   IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   SecurityException,
				   ClassNotFoundException,
				   IOException
	{
        fHttpConfiguration = HttpConfigurationProxy.getInstance().getHttpConfigurationInstance();
    }

	public void addCustomizer(SecureRequestCustomizer customizer)
			throws IllegalAccessException,
				   IllegalArgumentException,
				   InvocationTargetException,
				   NoSuchMethodException,
				   ClassNotFoundException,
				   SecurityException,
				   IOException
	{
		HttpConfigurationProxy.getInstance().addCustomizer(fHttpConfiguration, customizer);
	}

    public Object getHttpConfiguration()
	{
        return fHttpConfiguration;
    }

    private Object fHttpConfiguration;
}
