package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Singleton proxy class provides access to org.eclipse.jetty.servlet.ServletHolder.
 *
 */
public class ServletHolderProxy extends Proxy {
    /**
     * Resolved by name through CustomClassLoader at load time; this file has no compile-time
     * reference to Jetty.
     */
    private static final String SERVLETHOLDER_CLASS = "org.eclipse.jetty.servlet.ServletHolder";

    private static Class<?> fServletHolderClass;

    private static Method fSetInitParameter;

    /**
     * True only after load() completes. A failed load leaves it false, so the next getInstance()
     * retries.
     */
    private static boolean fInitialized = false;

    private static class SingletonHolder {
        private static final ServletHolderProxy INSTANCE = new ServletHolderProxy();
    }

    /**
    *
     * @return Instance of the ServletHolderProxy class.
     * @throws ClassNotFoundException when the ServletHolder has not been found.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public static ServletHolderProxy getInstance() throws ClassNotFoundException, NoSuchMethodException,
        SecurityException, IOException {
        // ServletContextHandlerProxy.load() also calls this, so loading the handler proxy
        // initialises this one first.
        if (SingletonHolder.INSTANCE.initialize()) {
            return SingletonHolder.INSTANCE;
        } else {
            throw (new ClassNotFoundException());
        }
    }

    private ServletHolderProxy() {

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
        super.load();

        fServletHolderClass =
            CustomClassLoader.getInstance().loadClass(SERVLETHOLDER_CLASS);

        // Looked up with two String parameters. A Jetty build without this exact public signature
        // makes the whole load fail with NoSuchMethodException.
        fSetInitParameter =
            fServletHolderClass.getMethod(
                    "setInitParameter",
                    String.class,
                    String.class);
    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void unload() {
        // Does not touch ServletContextHandlerProxy, whose addServlet Method stays bound to the
        // class loaded before.
        fServletHolderClass = null;
        fSetInitParameter = null;

        fInitialized = false;
    }

    /**
     *
     * @return java.lang.Class<?> of ServletHolder which has been loaded with the CustomClassLoader
     * @throws ClassNotFoundException when the ServletHolder has not been found.
     */
    public Class<?> getServletHolderClass() throws ClassNotFoundException {
        if (fInitialized) {
            return fServletHolderClass;
        }

        throw new ClassNotFoundException();
    }

    /**
     *
     * @param servlet class of servlet implementation.
     * @return instance of ServletHolder which can be used for advanced manipulation.
     * @throws InstantiationException when the ServletHolder cannot be instantiated.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     */
    public Object getServletHolderInstance(Class<?> servlet) throws InstantiationException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (fInitialized) {
            // Uses the public constructor taking a Class, so the servlet is handed over as a
            // class, not an instance. Each call returns a new holder.
            return fServletHolderClass.getConstructor(Class.class).newInstance(servlet);
        }

        throw new NoSuchMethodException();
    }

    /**
     * Sets initial parameter.
     *
     * @param fServletHolder ServletHolder to set parameter to.
     * @param param Parameter name.
     * @param value Parameter value.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void setInitParameter(Object fServletHolder, String param, String value)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        // After unload() the Method field is null. This guard reports that as
        // NoSuchMethodException instead of a NullPointerException.
        if (fInitialized) {
            fSetInitParameter.invoke(fServletHolder, param, value);
            return;
        }

        throw new NoSuchMethodException();
    }

}
