package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Class wrapping the Jetty-implementation of ServletHolder and provides the amount of
 * methods required for implementation.
 *
 */
public class ServletHolder {
    /**
     * Raw Jetty ServletHolder created through reflection; set once in the constructor and never
     * reassigned.
     */
    private Object fServletHolder;

    /**
     * Constructor.
     * @param servlet Servlet class which we want to wrap to ServletHolder.
     * @throws InstantiationException when servletHolder instance cannot be obtained.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException when the ServletHolder has not been found.
     * @throws IOException if we have issues with our resources.
     */
    public ServletHolder(Class<?> servlet)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
        // Passes the servlet's class, not an instance, to the holder's Class constructor. Creating
        // the first holder loads ServletHolderProxy.
        fServletHolder = ServletHolderProxy.getInstance().getServletHolderInstance(servlet);
    }

    /**
     * Sets initial parameter.
     *
     * @param param Parameter name.
     * @param value Parameter value.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException when the ServletHolderProxy has not been loaded by proxy.
     * @throws IOException if we have issues with our resources.
     */
    public void setInitParameter(String param, String value)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, IOException {
        // Goes through getInstance() each time, so it still works after the proxy was unloaded, as
        // long as reloading succeeds.
        ServletHolderProxy.getInstance().setInitParameter(fServletHolder, param, value);
    }

    /**
     *
     * @return  ServletHolder instance.
     */
    public Object getServletHolder() {
        // Raw object to hand to ServletContextHandlerProxy.addServlet, whose reflected method
        // takes the Jetty ServletHolder type.
        return fServletHolder;
    }

}
