/*
 * Loads Jetty's SecureRequestCustomizer class once through the CustomClassLoader singleton and
 * exposes both the class and new no-argument instances by reflection. getInstance calls
 * initialize, which runs load and then sets the static flag; unload resets the class and the flag.
 * getSecureRequestCustomizerClass checks the flag and throws ClassNotFoundException when it is
 * clear.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class SecureRequestCustomizerProxy extends Proxy
{
   private static final String CLASS = "org.eclipse.jetty.server.SecureRequestCustomizer";
   private static Class<?> fSecureRequestCustomizerClass;
   private static boolean fInitialized = false;
   
   private static class SingletonHolder {
      private static final SecureRequestCustomizerProxy INSTANCE = new SecureRequestCustomizerProxy();
   }

   public static SecureRequestCustomizerProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private SecureRequestCustomizerProxy() {}
   
   private boolean initialize() throws ClassNotFoundException, NoSuchMethodException,
      SecurityException, IOException
   {
      if (!fInitialized)
      {
         load();
         // The flag is set after load, so an exception from load leaves it false and the next
         // getInstance attempts the load again.
         fInitialized = true;
      }
      return fInitialized;
   }

   public void load() throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, IOException
   {
      super.load();
      fSecureRequestCustomizerClass = CustomClassLoader.getInstance().loadClass(CLASS);
   }

   public void unload() 
   {
      fSecureRequestCustomizerClass = null;
      fInitialized = false;
   }

   public Class<?> getSecureRequestCustomizerClass() throws ClassNotFoundException
   {
      if(fInitialized)
      {
         return fSecureRequestCustomizerClass;
      }
      throw new ClassNotFoundException();
   }
   
   public Object getSecureRequestCustomizerInstance() throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException
   {
      // Calls the public no-argument constructor of the class stored by load, without consulting
      // fInitialized.
      return fSecureRequestCustomizerClass.getConstructor().newInstance();
   }
}
