package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
 *                                ServerConnector class
 * = = Wrapper class for jetty ServerConnector class = = = = = = = = = = = = = = = = = = */
/**
 * This class provides a wrapper for the jetty ServerConnector class.
 */
public class ServerConnector
{
   // Attributes
   private Object fServerConnector;

   /**
    * SeverConnector constructor (Used in place of setPort method)
    * 
    * @param server
    *            this object's Server
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws NoSuchMethodException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws IllegalAccessException 
    * @throws InstantiationException 
    * @throws IOException 
    */
   public ServerConnector(Server server) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // Uses Jetty's ServerConnector(Server) constructor. The wrapped Jetty server is passed, not
      // the wrapper.
      fServerConnector = ServerConnectorProxy.getInstance().getServerConnectorInstance( server);
   }

   /**
	 * SeverConnector constructor for SSL connectors (Used in place of setPort
	 * method)
	 * 
    * @param server
	 *            this object's Server
    * @param sslConnectionFactory
    *        the ssl connection factory
    * @param httpConnectionFactory
    *        the http connection factory
	 * @throws ClassNotFoundException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
    * @throws IOException 
	 */
	public ServerConnector(Server server, SslConnectionFactory sslConnectionFactory, HttpConnectionFactory httpConnectionFactory) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
	{
		// The SSL factory is placed first and the HTTP factory second. Jetty uses the first
		// factory as the connector's default protocol, so this order decides whether connections
		// start with TLS.
		fServerConnector = ServerConnectorProxy.getInstance().getServerConnectorInstance( server, sslConnectionFactory, httpConnectionFactory);
	}
   
   /**
    * Set the port of this server connector to listen on.
    *
    * @param port
    *       the port number to listen on
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws IOException 
    */
   public void setPort(int port) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      // Call this before the server starts. Jetty binds the port when it opens the connector.
      ServerConnectorProxy.getInstance().setPort( fServerConnector, port);
   }

   /**
    * Method that returns the currently set ServerConnector object.
    * 
    * @return this object's ServerConnector
    */
   public Object getServerConnector()
   {
      // Typed as Object. Server.addConnector hands this object to Jetty.
      return fServerConnector;
   }
}
