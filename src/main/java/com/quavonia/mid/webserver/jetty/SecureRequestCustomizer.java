package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
 *                                SecureRequestCustomizer class
 * = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
/**
 * This class provides a wrapper for the SecureRequestCustomizer class in jetty.
 */
public class SecureRequestCustomizer
{
   // Attributes
   private Object fSecureRequestCustomizer;

   /**
    * Constructor for SecureRequestCustomizer class.
    * 
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws NoSuchMethodException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws IllegalAccessException 
    * @throws InstantiationException 
    * @throws IOException 
    */
   public SecureRequestCustomizer() throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // Uses the Jetty no-argument constructor. The first call loads the proxy, so a load failure
      // surfaces here.
      fSecureRequestCustomizer = SecureRequestCustomizerProxy.getInstance().getSecureRequestCustomizerInstance();
   }

   /**
    * Method that returns the currently set secureRequestCustomizer object.
    * 
    * @return this object's SecureRequestCustomizer object
    */
   public Object getSecureRequestCustomizer()
   {
      // Typed as Object because the Jetty class is loaded at run time through CustomClassLoader
      // rather than compiled against.
      return fSecureRequestCustomizer;
   }
}
