package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Immutable class providing access to the SslConnectionFactory.
 *
 */
public class SslConnectionFactory {
    /**
     * Raw Jetty SslConnectionFactory, assigned only in the constructor.
     */
    private Object fSslConnectionFactory;

    /**
     * Constructor to use.
     * @param factory SslContextFactory to map with.
     * @param nextProtocol Type of next protocol.
     * @throws InstantiationException when sslConnectionFactory instance cannot be obtained.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException when the SslConnectionFactory has not been found.
     * @throws IOException if we have issues with our resources.
     */
    public SslConnectionFactory(SslContextFactory factory, String nextProtocol) throws InstantiationException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
        SecurityException, ClassNotFoundException, IOException {
        // The wrapper factory must be non-null. The reflected constructor receives its raw Jetty
        // object, not the wrapper.
        fSslConnectionFactory =
                SslConnectionFactoryProxy.getInstance().getSslConnectionFactoryInstance(factory, nextProtocol);
    }

    /**
     * Return SslConnectionFactory implementation as Object.
     * @return SslConnectionFactory implementation as Object.
     */
    public Object getSslConnectionFactory() {
        return fSslConnectionFactory;
    }
}
