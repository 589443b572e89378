/*
 * Loads the Jersey ServletContainer class through the CustomClassLoader singleton and hands out
 * only the Class object, never instances. The lazily created singleton runs load once per
 * initialization cycle. unload drops the class and clears the flag, after which
 * getServletContainerClass throws ClassNotFoundException until getInstance reloads it.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class ServletContainerProxy extends Proxy {

   private static final String CLASS = "com.sun.jersey.spi.container.servlet.ServletContainer";
   private static Class<?> fServletContainerClass;
   private static boolean fInitialized = false;
   
   private static class SingletonHolder {
      private static final ServletContainerProxy INSTANCE = new ServletContainerProxy();
   }

   public static ServletContainerProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private ServletContainerProxy() {}
   
   private boolean initialize() throws ClassNotFoundException, NoSuchMethodException,
      SecurityException, IOException
   {
      if (!fInitialized)
      {
         // load runs before the flag is set, so a ClassNotFoundException from the loader reaches
         // the caller of getInstance and the flag stays false.
         load();
         fInitialized = true;
      }
      return fInitialized;
   }
   
   public void load() throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, IOException
   {
      super.load();
      fServletContainerClass = CustomClassLoader.getInstance().loadClass(CLASS);
   }

   public void unload() 
   {
      fServletContainerClass = null;
      fInitialized = false;
   }

   public Class<?> getServletContainerClass() throws ClassNotFoundException
   {
      if(fInitialized)
      {
         return fServletContainerClass;
      }
      throw new ClassNotFoundException();
   }
}
