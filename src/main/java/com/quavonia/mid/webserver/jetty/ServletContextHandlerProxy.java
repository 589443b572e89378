package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

/**
 * Singleton proxy class provides access to org.eclipse.jetty.servlet.ServletContextHandler.
 *
 */
public class ServletContextHandlerProxy extends Proxy {
    /**
     * Fully qualified name resolved at runtime through CustomClassLoader. This file has no
     * compile-time reference to the Jetty type, so a renamed or missing class surfaces only as
     * ClassNotFoundException from load().
     */
    private static final String SERVLETCONTEXTHANDLER_CLASS = "org.eclipse.jetty.servlet.ServletContextHandler";

    /**
     * All state is static, so every caller shares it and unload() resets it together.
     */
    private static Class<?> fServletContextHandlerClass;

    /**
     * Resolved once in load() and reused for every handler instance; null whenever fInitialized is
     * false.
     */
    private static Method fSetContextPath;
    private static Method fAddServlet;
    private static Method fAddFilter;
    private static Method fStart;
    private static Method fStop;

    /**
     * Set only after load() finishes without throwing. A failed load leaves it false, and the next
     * getInstance() runs the whole load again.
     */
    private static boolean fInitialized = false;

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first touched, and JVM class
     * initialisation runs that construction once. Jetty classes are loaded separately, in
     * initialize().
     */
    private static class SingletonHolder {
        private static final ServletContextHandlerProxy INSTANCE = new ServletContextHandlerProxy();
    }

    /**
     *
     * @return Instance of the ServletContextHandlerProxy class.
     * @throws ClassNotFoundException when the ServletContextHandler has not been found.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public static ServletContextHandlerProxy getInstance() throws ClassNotFoundException, NoSuchMethodException,
        SecurityException, IOException {
        // Every call passes through initialize(), which reloads the Jetty references if unload()
        // has run since the last call.
        if (SingletonHolder.INSTANCE.initialize()) {
            return SingletonHolder.INSTANCE;
        } else {
            throw (new ClassNotFoundException());
        }
    }

    private ServletContextHandlerProxy() {

    }

    private boolean initialize() throws NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
        if (!fInitialized) {
            load();
            fInitialized = true;
        }

        return fInitialized;
    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
        // Base-class loading runs before any Jetty lookup here.
        super.load();

        fServletContextHandlerClass =
            CustomClassLoader.getInstance().loadClass(SERVLETCONTEXTHANDLER_CLASS);

        fSetContextPath =
            fServletContextHandlerClass.getMethod(
                    "setContextPath",
                    String.class);

        // Resolving this parameter type also initialises ServletHolderProxy; if that fails, the
        // exception propagates and this proxy stays unloaded. getMethod matches parameter Class
        // objects exactly, so the holder class must be the one the handler class itself refers to.
        fAddServlet =
                fServletContextHandlerClass.getMethod(
                        "addServlet",
                        ServletHolderProxy.getInstance().getServletHolderClass(),
                        String.class);

        // Generic parameters are erased at runtime, so the signature is matched on the raw Class,
        // String and EnumSet types.
        fAddFilter =
                fServletContextHandlerClass.getMethod(
                        "addFilter",
                        Class.class,
                        String.class,
                        EnumSet.class);

        // getMethod also returns public inherited methods, so start and stop need not be declared
        // on ServletContextHandler itself.
        fStart =
                fServletContextHandlerClass.getMethod("start");

        fStop =
                fServletContextHandlerClass.getMethod("stop");

    }

    /**
     *
     * @return java.lang.Class<?> of ServletContextHandler which has been loaded with the CustomClassLoader.
     * @throws ClassNotFoundException when the ServletContextHandler has not been found.
     */
    public Class<?> getServletContextHandlerClass() throws ClassNotFoundException {
        if (fInitialized) {
            return fServletContextHandlerClass;
        }

        throw new ClassNotFoundException();
    }

    /**
     *
     * @return instance of ServletContextHandler which can be used for advanced manipulation.
     * @throws InstantiationException when the ServletContextHandler cannot be instantiated.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     */
    public Object getServletContextHandlerInstance() throws InstantiationException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // Requires a public no-argument constructor; each call creates a separate, unconfigured
        // handler.
        if (fInitialized) {
            return fServletContextHandlerClass.getConstructor().newInstance();
        }

        throw new NoSuchMethodException();
    }

   /**
    * This method will set the context path specified.
    * @param fServletContextHandler Instance of ServletContextHandler to set the context path on.
    * @param contextPath Context path the servlet is exposed through.
    * @throws IllegalAccessException when it's not possible access a specific class.
    * @throws IllegalArgumentException when incorrect parameter has been used.
    * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
    * @throws NoSuchMethodException when a method has not been found.
    */
    public void setContextPath(Object fServletContextHandler, String contextPath)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        // After unload() the Method fields are null. This guard reports that as
        // NoSuchMethodException instead of a NullPointerException.
        if (fInitialized) {
            // Method.invoke wraps any exception thrown by the handler in
            // InvocationTargetException. A target that is not a ServletContextHandler from the
            // same loader gives IllegalArgumentException.
            fSetContextPath.invoke(fServletContextHandler, contextPath);
            return;
        }

        throw new NoSuchMethodException();
    }

   /**
    * This method will add a new servlet.
    * @param fServletContextHandler Instance of ServletContextHandler to add servlet to.
    * @param servlet Servlet to be added.
    * @param pathSpec Path the servlet is listening to.
    * @throws IllegalAccessException when it's not possible access a specific class.
    * @throws IllegalArgumentException when incorrect parameter has been used.
    * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
    * @throws NoSuchMethodException when a method has not been found.
    */
    public void addServlet(Object fServletContextHandler, Object servlet, String pathSpec)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            // servlet must be the raw Jetty holder, as returned by
            // ServletHolder.getServletHolder(), not the wrapper; otherwise invoke rejects it with
            // IllegalArgumentException.
            fAddServlet.invoke(fServletContextHandler, servlet, pathSpec);
            return;
        }

        throw new NoSuchMethodException();
    }

    /**
     * This method will add filter to ServletContextHandler.
     *
     * @param fServletContextHandler Instance of ServletContextHandler to add filter to.
     * @param fClass Filter class to be added.
     * @param pathSpec Path filter will apply to.
     * @param dispatches Set of events to apply filtering on.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void addFilter(
            Object fServletContextHandler,
            Class<? extends Filter> fClass,
            String pathSpec,
            EnumSet<DispatcherType> dispatches)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            // fClass is passed as the class itself, and dispatches is forwarded unchanged.
            fAddFilter.invoke(fServletContextHandler, fClass, pathSpec, dispatches);
            return;
        }

        throw new NoSuchMethodException();
    }

   /**
    * This method will start the ServletContextHandler.
    * @param fServletContextHandler Instance of ServletContextHandler to be started.
    * @throws IllegalAccessException when it's not possible access a specific class.
    * @throws IllegalArgumentException when incorrect parameter has been used.
    * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
    * @throws NoSuchMethodException when a method has not been found.
    */
    public void start(Object fServletContextHandler)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            fStart.invoke(fServletContextHandler);
            return;
        }

        throw new NoSuchMethodException();
    }

   /**
    * This method will stop the ServletContextHandler.
    * @param fServletContextHandler Instance of ServletContextHandler to be stopped.
    * @throws IllegalAccessException when it's not possible access a specific class.
    * @throws IllegalArgumentException when incorrect parameter has been used.
    * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
    * @throws NoSuchMethodException when a method has not been found.
    */
    public void stop(Object fServletContextHandler)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            fStop.invoke(fServletContextHandler);
            return;
        }

        throw new NoSuchMethodException();
    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void unload() {
        // Clears only this proxy's references. ServletHolderProxy keeps its own state and is
        // unloaded separately.
        fServletContextHandlerClass = null;
        fSetContextPath = null;
        fAddServlet = null;
        fAddFilter = null;
        fStart = null;
        fStop = null;

        // Afterwards, calls on an instance obtained earlier throw until getInstance() runs again.
        fInitialized = false;
    }

}
