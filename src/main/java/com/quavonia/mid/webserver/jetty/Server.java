package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
 *                                Server class
 * = = = Wrapper class for jetty Server class = = = = = = = = = = = = = = = = = = = = = */
/**
 * This class provides a wrapper for the jetty Server class.
 */
public class Server
{
   // Attributes
   private Object fServer;

   /**
    * Server constructor (No args). Creates the local Server object.
    * 
    * @throws ClassNotFoundException
    * @throws SecurityException
    * @throws NoSuchMethodException
    * @throws InvocationTargetException
    * @throws IllegalArgumentException
    * @throws IllegalAccessException
    * @throws InstantiationException
    */
   public Server() throws InstantiationException, IllegalAccessException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // Each method reaches the proxy through ServerProxy.getInstance(), which loads Jetty's
      // Server class and its methods on first use or after unload.
      fServer = ServerProxy.getInstance().getServerInstance();

   }

   /**
    * Server constructor with QueuedThreadPool argument. Creates Server object
    * that represents the jetty Server object.
    *
    * @param threadPool
    *       the queuedThreadPool to be used by the server
    * @throws ClassNotFoundException
    * @throws SecurityException
    * @throws NoSuchMethodException
    * @throws InvocationTargetException
    * @throws IllegalArgumentException
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws IOException 
    */
   public Server(QueuedThreadPool threadPool) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // The Jetty constructor is looked up by the ThreadPool type, so the wrapped pool must
      // implement that interface as loaded by the same class loader.
      fServer = ServerProxy.getInstance().getServerInstance( threadPool);
   }

   /**
    * Method that returns the currently set Server object.
    * 
    * @return this object's Server
    */
   public Object getServer()
   {
      return fServer;
   }

   /**
    * Server constructor with port argument. Creates Server object that
    * represents the jetty Server object.
    *
    * @param port
    *       the port number to listen on
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws InstantiationException 
    * @throws NoSuchMethodException 
    * @throws SecurityException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public Server(int port) throws InstantiationException,
         IllegalArgumentException, InvocationTargetException,
         IllegalAccessException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // Uses Jetty's Server(int) constructor and passes the port unchanged.
      fServer = ServerProxy.getInstance().getServerInstance( port);
   }

   /**
    * Method that calls the server's start method.
    *
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public void start() throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException
   {
      // The proxy's cached methods belong to the class from its latest load. If an unload and
      // reload yield a different Class, invoking them on an fServer created earlier throws
      // IllegalArgumentException.
      ServerProxy.getInstance().start( fServer);
   }

   /**
    * Method that calls the server's stop method.
    *
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public void stop() throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException
   {
      ServerProxy.getInstance().stop( fServer);
   }

   /**
    * Method that sets a handler collection to this server.
    *
    * @param collection
    *       the handler collection to set
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public void setHandler(HandlerCollection collection)
         throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException
   {
      // Both setHandler overloads invoke the same Jetty setHandler method. The wrapped object must
      // be an instance of the Handler class that the method was resolved against.
      ServerProxy.getInstance().setHandler( fServer, collection);
   }

   /**
    * Method that determines whether the server is currently running.
    *
    * @return boolean, true if running and false if not running
    * @throws ClassNotFoundException 
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws SecurityException 
    * @throws IOException 
    */
   public boolean isRunning() throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      // Unboxes the Boolean that reflection returns for Jetty's isRunning.
      return ServerProxy.getInstance().isRunning( fServer);
   }
   /**
    * Returns Jetty's addBean result, which is false when the object is already a bean of this
    * server.
    */
   public boolean addBean(HashLoginService o) throws IllegalAccessException, IllegalArgumentException,
                        InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      return ServerProxy.getInstance().addBean( fServer, o);
   }
   public void setHandler(ConstraintSecurityHandler handler) throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      ServerProxy.getInstance().setHandler( fServer, handler);
   }
   public void addConnector(ServerConnector connector) throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      // Passes the wrapped Jetty connector, not this wrapper, to the server.
      ServerProxy.getInstance().addConnector( fServer, connector);
   }
   
}
