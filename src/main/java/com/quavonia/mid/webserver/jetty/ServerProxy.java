/*
 * Drives a Jetty Server by reflection: load fetches the Server class from the CustomClassLoader
 * singleton and resolves start, stop, setHandler, isRunning, addBean and addConnector into static
 * Method fields. The wrapper objects passed in are unwrapped to their underlying Jetty objects
 * before each invoke. setHandler and addConnector are resolved against classes supplied by
 * HandlerProxy and ConnectorProxy, so loading this proxy initializes those too. Each operation
 * other than getServerClass throws NoSuchMethodException while the static flag is clear, which is
 * the case before the first getInstance and after unload.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServerProxy extends Proxy {

   private static final String SERVER_CLASS = "org.eclipse.jetty.server.Server";
   private static Class<?> fServerClass;
   private static Method fStart;
   private static Method fStop;
   private static Method fSetHandler;
   private static Method fIsRunning;
   private static Method fAddBean;
   private static Method fAddConnector;
   private static boolean fInitialized = false;
   
   private static class SingletonHolder {
      private static final ServerProxy INSTANCE = new ServerProxy();
   }

   public static ServerProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private ServerProxy() {}

   private boolean initialize() throws NoSuchMethodException,
         SecurityException, ClassNotFoundException, IOException
   {
      if (!fInitialized)
      {
         load();
         // The flag is set only after load returns normally, so if any getMethod lookup fails, the
         // next getInstance repeats the whole load from the start.
         fInitialized = true;
      }
      return fInitialized;
   }
   
   public void load() throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, IOException
   {
      super.load();
      fServerClass = CustomClassLoader.getInstance().loadClass(SERVER_CLASS);
      fStart = fServerClass.getMethod("start", new Class[] {});
      fStop = fServerClass.getMethod("stop", new Class[] {});
      // getMethod matches parameter types by Class identity, so the Handler type is taken from
      // HandlerProxy. Both setHandler overloads below reuse this one Method with different
      // unwrapped handlers.
      fSetHandler = fServerClass.getMethod("setHandler",
            new Class[] { HandlerProxy.getInstance().getHandlerClass() });
      fIsRunning = fServerClass.getMethod("isRunning", new Class[] {});
      // addBean is looked up with Object.class, so any unwrapped object matches its parameter.
      // Here it is called only with the login service.
      fAddBean = fServerClass.getMethod("addBean", new Class[] {Object.class});
      fAddConnector = fServerClass.getMethod("addConnector", new Class[] {ConnectorProxy.getInstance().getConnectorClass()});
   }

   public Class<?> getServerClass() throws ClassNotFoundException
   {
      if(fInitialized)
      {
         return fServerClass;
      }
      throw new ClassNotFoundException();
   }
   
   public Object getServerInstance() throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException
   {
      if(fInitialized)
      {
         return fServerClass.getConstructor().newInstance();
      }
      throw new NoSuchMethodException();
   }

   public Object getServerInstance(int port) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException
   {
      if(fInitialized)
      {
         // Matched by int.class; newInstance unboxes the autoboxed port back to int for the
         // constructor.
         return fServerClass.getConstructor( int.class).newInstance(port);
      }
      throw new NoSuchMethodException();
   }

   public void start(Object server) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException
   {
      if(fInitialized)
      {
         fStart.invoke( server);
         return;
      }
      throw new NoSuchMethodException();
   }

   public void stop(Object server) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException
   {
      if(fInitialized)
      {
         fStop.invoke(server);
         return;
      }
      throw new NoSuchMethodException();
   }

   public void setHandler(Object server, HandlerCollection handler) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException
   {
      if(fInitialized)
      {
         // The Jetty object held by the wrapper is passed, not the wrapper itself, because invoke
         // checks the argument against the resolved Handler parameter type and throws
         // IllegalArgumentException on a mismatch.
         fSetHandler.invoke( server, handler.getHandlerCollection());
         return;
      }
      throw new NoSuchMethodException();
   }

   public boolean isRunning(Object sever)
         throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException
   {
      if (fInitialized)
      {
         // invoke returns the primitive result boxed, so the cast to Boolean followed by
         // auto-unboxing yields the plain boolean.
         return (Boolean) fIsRunning.invoke( sever);
      }
      throw new NoSuchMethodException();
   }
   public void setHandler(Object server, ConstraintSecurityHandler handler) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException
   {
     if(fInitialized)
      {
        fSetHandler.invoke( server, handler.getConstraintSecurityHandler());
        return;
     }
     throw new NoSuchMethodException();
   }
   public boolean addBean(Object server, HashLoginService o) throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException
   {
      if(fInitialized)
      {
         // As with isRunning, the boxed result of addBean is cast to Boolean and unboxed before it
         // is returned.
         return (Boolean) fAddBean.invoke( server,o.getHashLoginService());
      }
      throw new NoSuchMethodException();
   }
   public void addConnector(Object server, ServerConnector connector) throws IllegalAccessException,
          IllegalArgumentException, InvocationTargetException, NoSuchMethodException
   {
      if(fInitialized)
      {
         fAddConnector.invoke( server, connector.getServerConnector());
         return;
      }
      throw new NoSuchMethodException();
      
   }
   
   /**
    * Clears the cached class, the Methods and the flag. Every operation then throws until
    * getInstance runs load again.
    */
   public void unload()
   {
      fServerClass = null;
      fStart = null;
      fStop = null;
      fSetHandler = null;
      fAddBean = null;
      fAddConnector = null;
      fInitialized = false;
   }

   public Object getServerInstance(QueuedThreadPool threadPool) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException, ClassNotFoundException, IOException
   {
      if (fInitialized)
      {
         // The constructor is matched by the ThreadPool type from ThreadPoolProxy, since
         // getConstructor requires the declared parameter type and not the concrete
         // QueuedThreadPool class of the argument.
         return fServerClass.getConstructor(ThreadPoolProxy.getInstance().getThreadPoolClass()).newInstance(threadPool.getQueuedThreadPool());
      }
      throw new NoSuchMethodException();
   }

   
}
