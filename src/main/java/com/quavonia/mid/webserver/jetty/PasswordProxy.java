/*
 * Loads the Jetty Password class through the CustomClassLoader singleton on first use and builds
 * Password objects from plain strings by reflection. getInstance runs initialize, which calls load
 * once and sets the static flag only after load returns, so a failed load is tried again on the
 * next call. unload clears the cached class and the flag. After that, getPasswordInstance throws
 * NoSuchMethodException until getInstance loads the class again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class PasswordProxy extends Proxy
{
   private static final String CLASS = "org.eclipse.jetty.util.security.Password";
   private static Class<?> fPasswordClass;
   private static boolean fInitialized = false;

   private static class SingletonHolder {
      private static final PasswordProxy INSTANCE = new PasswordProxy();
   }

   public static PasswordProxy getInstance() throws ClassNotFoundException,
         NoSuchMethodException, SecurityException, IOException
   {
      if (SingletonHolder.INSTANCE.initialize())
      {
         return SingletonHolder.INSTANCE;
      }
      throw new ClassNotFoundException();
   }
   
   private PasswordProxy() {}
   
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
      fPasswordClass = CustomClassLoader.getInstance().loadClass(CLASS);
   }

   public void unload() 
   {
      fPasswordClass = null;
      fInitialized = false;
   }

   public Object getPasswordInstance(String password) throws InstantiationException, IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException, SecurityException
   {
      if( fInitialized )
      {
         // The public one-String constructor is looked up on every call, and the password is
         // passed to it unchanged.
         return fPasswordClass.getConstructor(String.class).newInstance(password);
      }
      throw new NoSuchMethodException();
   }
}
