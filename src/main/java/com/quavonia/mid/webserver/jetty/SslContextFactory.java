package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Class wrapping the Jetty-implementation of SslContextFactory and provides the amount of
 * methods required for implementation.
 *
 */
public class SslContextFactory {
    /**
     * Raw Jetty SslContextFactory, assigned once in the constructor; the setters below change its
     * state in place.
     */
    private Object fSslContextFactory;

    /**
    * Constructor.
    *
     * @throws InstantiationException when sslContextFactory instance cannot be obtained.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException when the SslContextFactory has not been found.
     * @throws IOException if we have issues with our resources.
     */
    public SslContextFactory()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
        // Built with the public no-argument constructor. The first call loads
        // SslContextFactoryProxy and its four setter Methods.
        fSslContextFactory = SslContextFactoryProxy.getInstance().getSslContextFactoryInstance();
    }

    /**
     * Sets the path to key store.
     *
     * @param path Path to key store.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws ClassNotFoundException when the SslContextFactoryProxy has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public void setKeyStorePath(String path)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
        // Each setter goes through getInstance(), so it reloads the proxy if unload() has run, and
        // otherwise reuses the cached Method.
        SslContextFactoryProxy.getInstance().setKeyStorePath(fSslContextFactory, path);
    }

    /**
     * Sets the certificate alias.
     *
     * @param alias Certificate alias.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws ClassNotFoundException when the SslContextFactoryProxy has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public void setCertAlias(String alias)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
        // The alias is forwarded unchanged; this class does not check that it exists in the key
        // store.
        SslContextFactoryProxy.getInstance().setCertAlias(fSslContextFactory, alias);
    }

    /**
     * Sets the password for the key store.
     *
     * @param password Password for the key store.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws ClassNotFoundException when the SslContextFactoryProxy has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public void setKeyStorePassword(String password)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
        // The password is forwarded to Jetty as a String; this wrapper keeps no field for it.
        SslContextFactoryProxy.getInstance().setKeyStorePassword(fSslContextFactory, password);
    }

    /**
     * Sets the key store type.
     *
     * @param type String constant stating the key store type.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws ClassNotFoundException when the SslContextFactoryProxy has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public void setKeyStoreType(String type)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
        // The type string goes to Jetty unchanged; this class does not check it.
        SslContextFactoryProxy.getInstance().setKeyStoreType(fSslContextFactory, type);
    }

    /**
     * Return SslContextFactory implementation as Object.
     * @return SslContextFactory implementation as Object.
     */
    public Object getSslContextFactory() {
        // Raw object that SslConnectionFactoryProxy passes to the Jetty SslConnectionFactory
        // constructor.
        return fSslContextFactory;
    }
}
