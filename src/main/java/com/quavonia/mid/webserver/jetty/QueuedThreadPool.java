package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
*                                  QueuedThreadPool class
* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
/**
* This class provides a wrapper for the QueuedThreadPool class in jetty.
*/
public class QueuedThreadPool
{
    // Attributes
   private Object fQueuedThreadPool;

    /** Constructor for the QueuedThreadPool wrapper class that creates the QueuedThreadPool object.
    *
    * @param maxThreads
    * @throws InvocationTargetException
    * @throws IllegalArgumentException
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws SecurityException
    * @throws NoSuchMethodException
    *    if the constructor was not found
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public QueuedThreadPool(int maxThreads) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // maxThreads goes unchanged to Jetty's QueuedThreadPool(int) constructor. The first call
      // loads the proxy, so a failed load shows up here as one of the declared exceptions.
      fQueuedThreadPool = QueuedThreadPoolProxy.getInstance().getQueuedThreadPoolInstance( maxThreads);
   }

   /** Get the Object that represents the QueuedThreadPool
    *
    * @return the QueuedThreadPool object
    */
   public Object getQueuedThreadPool()
   {
      // Typed as Object because the class is resolved at run time through CustomClassLoader.
      // ServerProxy passes this object to the Jetty Server constructor.
      return fQueuedThreadPool;
   }
}
