package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Singleton proxy class provides access to org.eclipse.jetty.server.SslConnectionFactory.
 *
 */
public class SslConnectionFactoryProxy extends Proxy {
    /**
     * Resolved by name through CustomClassLoader. Only the Class is cached, with no Method
     * objects.
     */
    private static final String CLASS = "org.eclipse.jetty.server.SslConnectionFactory";

    private static Class<?> fSslConnectionFactoryClass;

    /**
     * Set only after load() succeeds, so a failed load is retried on the next getInstance().
     */
    private static boolean fInitialized = false;

    private static class SingletonHolder {
        private static final SslConnectionFactoryProxy INSTANCE = new SslConnectionFactoryProxy();
    }

    /**
     *
     * @return Instance of the SslConnectionFactoryProxy class.
     * @throws ClassNotFoundException  when the SslConnectionFactory has not been found.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public static SslConnectionFactoryProxy getInstance()
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
        if (SingletonHolder.INSTANCE.initialize()) {
            return SingletonHolder.INSTANCE;
        } else {
            throw (new ClassNotFoundException());
        }
    }

    private SslConnectionFactoryProxy() {

    }

    private boolean initialize()
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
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

        fSslConnectionFactoryClass =
            CustomClassLoader.getInstance().loadClass(CLASS);

    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void unload() {
        // Leaves SslContextFactoryProxy loaded; each proxy unloads only its own state.
        fSslConnectionFactoryClass = null;

        fInitialized = false;
    }

    /**
     *
     * @return java.lang.Class<?> of SslConnectionFactory which has been loaded with the CustomClassLoader.
     * @throws ClassNotFoundException when the SslConnectionFactory has not been found.
     */
    public Class<?> getSslConnectionFactoryClass() throws ClassNotFoundException {
        if (fInitialized) {
            return fSslConnectionFactoryClass;
        }

        throw new ClassNotFoundException();
    }

    /**
     *
     * @param factory  SslContextFactory the implementation should be mapped with.
     * @param nextProtocol String stating the next protocol.
     * @return instance of SslConnectionFactory which can be used for advanced manipulation.
     * @throws InstantiationException when the SslConnectionFactory cannot be instantiated.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException  when the SslContextFactory has not been found.
     * @throws IOException if we have issues with our resources.
     */
    public Object getSslConnectionFactoryInstance(SslContextFactory factory, String nextProtocol)
        throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
        if (fInitialized) {
            // The constructor is looked up on every call rather than cached. Its first parameter
            // type comes from SslContextFactoryProxy, which this call initialises if needed.
            // getConstructor matches Class objects exactly, so that class must be the one
            // SslConnectionFactory refers to, or NoSuchMethodException results. A null factory
            // throws NullPointerException when its raw object is read.
            return fSslConnectionFactoryClass
                .getConstructor(SslContextFactoryProxy.getInstance().getSslContextFactoryClass(), String.class)
                .newInstance(factory.getSslContextFactory(), nextProtocol);
        }

        throw new NoSuchMethodException();
    }
}
