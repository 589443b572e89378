/*
 * Works with Jetty's ServerConnector through reflection: load fetches the class from the
 * CustomClassLoader singleton and resolves setPort(int) once. The instance methods build
 * connectors bound to a wrapped Server or set their port. Constructors are resolved on each call,
 * using the Server class from ServerProxy and, for the SSL variant, the ConnectionFactory class
 * from ConnectionFactoryProxy, so those proxies are initialized on demand as well. Each public
 * accessor checks the static flag first and throws when unload has cleared it.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServerConnectorProxy extends Proxy
{
   private static final String CLASS = "org.eclipse.jetty.server.ServerConnector";
   private static Class<?> fServerConnectorClass;
   private static Method fSetPort;
   private static boolean fInitialized = false;
   
   private static class SingletonHolder {
      private static final ServerConnectorProxy INSTANCE = new ServerConnectorProxy();
   }

   public static ServerConnectorProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private ServerConnectorProxy() {}
   
   private boolean initialize() throws ClassNotFoundException, NoSuchMethodException,
      SecurityException, IOException
   {
      if (!fInitialized)
      {
         load();
         fInitialized = true;
      }
      return fInitialized;
   }
   
   public void load() throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, IOException
   {
      super.load();
      fServerConnectorClass = CustomClassLoader.getInstance().loadClass(CLASS);
      // Resolved once here so setPort only needs invoke. getMethod finds only public methods, so
      // if setPort(int) is absent the whole load fails with NoSuchMethodException.
      fSetPort = fServerConnectorClass.getMethod( "setPort", int.class);
   }

   public void unload() 
   {
      fServerConnectorClass = null;
      fSetPort = null;
      fInitialized = false;
   }

   public Class<?> getServerConnectorClass() throws ClassNotFoundException
   {
      if(fInitialized)
      {
         return fServerConnectorClass;
      }
      throw new ClassNotFoundException();
   }
   
   public Object getServerConnectorInstance( Server server) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      if(fInitialized)
      {
         // getConstructor needs the exact parameter type, so the Server class is taken from
         // ServerProxy, and the unwrapped Jetty Server object held by the wrapper is passed
         // instead of the wrapper itself.
         return fServerConnectorClass.getConstructor( ServerProxy.getInstance().getServerClass()).newInstance( server.getServer());
      }
      throw new NoSuchMethodException();
   }
   
   public void setPort( Object serverConnector, int port) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException
   {
      if(fInitialized)
      {
         fSetPort.invoke( serverConnector, port);
         return;
      }
      throw new NoSuchMethodException();
   }

	public Object getServerConnectorInstance(Server server, SslConnectionFactory sslConnectionFactory, HttpConnectionFactory httpConnectionFactory) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
	{
      if(fInitialized)
      {
   	   // Builds a two-slot array whose component type is the loaded ConnectionFactory class, with
   	   // the SSL factory at index 0 and the HTTP factory at index 1. Array.set throws
   	   // IllegalArgumentException if either unwrapped object is not of that type.
   	   Object factories = java.lang.reflect.Array.newInstance(ConnectionFactoryProxy.getInstance().getConnectionFactoryClass(), 2);
   	   Array.set(factories, 0, sslConnectionFactory.getSslConnectionFactory());
   	   Array.set(factories, 1, httpConnectionFactory.getHttpConnectionFactory());
   	   // A varargs constructor is declared with an array parameter, so factories.getClass()
   	   // matches it. The array is passed as a single argument, not spread into separate ones.
   	   return fServerConnectorClass.getDeclaredConstructor( ServerProxy.getInstance().getServerClass(), factories.getClass()).newInstance(server.getServer(), factories );
      }
      throw new NoSuchMethodException();
	}
}
