/*
 * Caches the Jetty QueuedThreadPool class, loaded through the CustomClassLoader singleton, and
 * creates pools from it by reflection. getInstance triggers a one-time load guarded by a static
 * flag, which is set only after load succeeds. Both getQueuedThreadPoolInstance and
 * getQueuedThreadPoolClass check that flag, so after unload they throw until getInstance is called
 * again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class QueuedThreadPoolProxy extends Proxy {

   private static final String CLASS = "org.eclipse.jetty.util.thread.QueuedThreadPool";
   private static Class<?> fQueuedThreadPoolClass;
   private static boolean fInitialized = false;
   
   /**
    * The single instance is created when SingletonHolder is first touched, which happens only
    * inside getInstance.
    */
   private static class SingletonHolder {
      private static final QueuedThreadPoolProxy INSTANCE = new QueuedThreadPoolProxy();
   }

   public static QueuedThreadPoolProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private QueuedThreadPoolProxy() {}
   
   private boolean initialize() throws NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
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
      // Subscribing comes before loading the class. If loadClass throws, the flag stays false, and
      // the next getInstance calls subscribeToUnloadEvent again before retrying.
      super.load();
      fQueuedThreadPoolClass = CustomClassLoader.getInstance().loadClass(CLASS);
   }

   public void unload() 
   {
      fQueuedThreadPoolClass = null;
      fInitialized = false;
   }
   
   public Object getQueuedThreadPoolInstance(int maxThreads) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException
   {
      if(fInitialized)
      {
         // The constructor is matched by the primitive int.class, and newInstance unboxes the
         // autoboxed maxThreads back to int for it.
         return fQueuedThreadPoolClass.getConstructor(int.class).newInstance( maxThreads);
      }
      throw new NoSuchMethodException();
   }

   public Class<?> getQueuedThreadPoolClass() throws ClassNotFoundException
   {
      if(fInitialized)
      {
         return fQueuedThreadPoolClass;
      }
      throw new ClassNotFoundException();
   }
}
