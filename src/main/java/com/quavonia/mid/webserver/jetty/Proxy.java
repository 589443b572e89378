/*
 * Base for the reflective proxies: load subscribes the proxy to the CustomClassLoader singleton's
 * unload event, and each subclass clears its own cached state in unload.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public abstract class Proxy {

   public void load() throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, IOException {
         CustomClassLoader.getInstance().subscribeToUnloadEvent(this );
   }
   
   public abstract void unload();
}
