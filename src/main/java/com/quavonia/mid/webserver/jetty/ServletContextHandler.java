package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
 *                                 ServletContextHandler class
 * = = = Wrapper class for jetty ServletContextHandler class = = = = = = = = = = = = = = */
/**
 * This class provides a wrapper for the jetty ServletContextHandler class.
 */
public class ServletContextHandler
{

   // Attributes
   private Object fServletContextHandler;

   /**
    * Constructor for ServletContextHandler class. Creates the local
    * ServletContextHandler object.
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
   public ServletContextHandler() throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException
   {
      // Every method reaches the proxy through getInstance(), which loads it on first use or after
      // unload. Load failures surface as the declared checked exceptions.
      fServletContextHandler = ServletContextHandlerProxy.getInstance().getServletContextHandlerInstance();
   }

   /**
    * set the context path of the ServletContextHandler.
    * 
    * @param contextPath
    *            context path to set
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public void setContextPath(String contextPath)
         throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException
   {
      // The path is passed unchanged to Jetty's setContextPath.
      ServletContextHandlerProxy.getInstance().setContextPath( fServletContextHandler, contextPath);
   }

   /**
    * Add a ServletHolder to the ServletContextHandler
    * 
    * @param servlet
    *            the servlet to add
    * @param pathSpec
    *            the requested path of the servlet
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws IOException 
    */
   public void addServlet(ServletHolder servlet, String pathSpec)
         throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException
   {
      // Passes the wrapped Jetty ServletHolder, not the wrapper, along with the path spec.
      ServletContextHandlerProxy.getInstance().addServlet( fServletContextHandler, servlet.getServletHolder(), pathSpec);
   }

   /**
    * add a filter to servlet context handler
    * 
    * @param filterClass the class of the filter we're adding
    * @param pathSpec path to be mapped
    * @param dispatches matching dispatcher types for this filter
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws NoSuchMethodException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws IllegalAccessException 
    * @throws IOException 
    */
   public void addFilter(Class<? extends Filter> filterClass, String pathSpec,
         EnumSet<DispatcherType> dispatches) throws IllegalAccessException,
         IllegalArgumentException, InvocationTargetException,
         NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      // The filter class and dispatcher set are javax.servlet types compiled against directly, not
      // loaded through CustomClassLoader. They are passed through as given.
      ServletContextHandlerProxy.getInstance().addFilter( fServletContextHandler, filterClass, pathSpec, dispatches);
   }

   /**
    * Start the servlet context handler
    * 
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws IOException 
    */
   public void start() throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      // Starts this handler on its own, separately from any server it may be attached to.
      ServletContextHandlerProxy.getInstance().start( fServletContextHandler);
   }

   /**
    * Stop the servlet context handler
    * 
    * @throws IllegalAccessException 
    * @throws InvocationTargetException 
    * @throws IllegalArgumentException 
    * @throws NoSuchMethodException 
    * @throws ClassNotFoundException 
    * @throws SecurityException 
    * @throws IOException 
    */
   public void stop() throws IllegalAccessException, IllegalArgumentException,
         InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException
   {
      ServletContextHandlerProxy.getInstance().stop( fServletContextHandler);
   }

   /**
    * Method that returns the currently set ServletContextHandler object.
    * 
    * @return this object's ServletContextHandler
    */
   public Object getServletContextHandler()
   {
      // Typed as Object because the Jetty class is loaded at run time through CustomClassLoader.
      return fServletContextHandler;
   }

}
