package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Singleton proxy class provides access to org.eclipse.jetty.util.ssl.SslContextFactory.
 *
 */
public class SslContextFactoryProxy extends Proxy {
    /**
     * Resolved by name through CustomClassLoader. SslConnectionFactoryProxy uses the resulting
     * Class as a constructor parameter type.
     */
    private static final String CLASS = "org.eclipse.jetty.util.ssl.SslContextFactory";

    /**
     * Static and shared by all callers; null whenever fInitialized is false.
     */
    private static Class<?> fSslContextFactoryClass;

    /**
     * All four setters take a single String and are resolved together in load().
     */
    private static Method fSetKeyStorePath;
    private static Method fSetCertAlias;
    private static Method fSetKeyStorePassword;
    private static Method fSetKeyStoreType;

    /**
     * Set only after every lookup in load() succeeds. If any one fails, nothing counts as loaded,
     * and the next getInstance() starts over.
     */
    private static boolean fInitialized = false;

    private static class SingletonHolder {
        private static final SslContextFactoryProxy INSTANCE = new SslContextFactoryProxy();
    }

    /**
    *
     * @return Instance of the SslContextFactoryProxy class.
     * @throws ClassNotFoundException  when the SslContextFactory has not been found.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public static SslContextFactoryProxy getInstance() throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IOException {
        // Both the wrapper and SslConnectionFactoryProxy reach this proxy through here, so it
        // loads on whichever call comes first.
        if (SingletonHolder.INSTANCE.initialize()) {
            return SingletonHolder.INSTANCE;
        } else {
            throw (new ClassNotFoundException());
        }
    }

    private SslContextFactoryProxy() {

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

        fSslContextFactoryClass =
            CustomClassLoader.getInstance().loadClass(CLASS);

        // getMethod finds only public methods with exactly one String parameter. A missing or
        // changed signature fails the load with NoSuchMethodException.
        fSetKeyStorePath = fSslContextFactoryClass.getMethod(
                "setKeyStorePath",
                String.class);
        fSetCertAlias = fSslContextFactoryClass.getMethod(
                "setCertAlias",
                String.class);
        fSetKeyStorePassword = fSslContextFactoryClass.getMethod(
                "setKeyStorePassword",
                String.class);
        fSetKeyStoreType = fSslContextFactoryClass.getMethod(
                "setKeyStoreType",
                String.class);
    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void unload() {
        // Leaves SslConnectionFactoryProxy untouched; each proxy clears only its own references.
        fSslContextFactoryClass = null;
        fSetKeyStorePath = null;
        fSetCertAlias = null;
        fSetKeyStorePassword = null;
        fSetKeyStoreType = null;

        // Afterwards, calls on an instance obtained earlier throw until getInstance() runs again.
        fInitialized = false;
    }

    /**
     *
     * @return java.lang.Class<?> of SslContextFactory which has been loaded with the CustomClassLoader.
     * @throws ClassNotFoundException when the SslContextFactory has not been found.
     */
    public Class<?> getSslContextFactoryClass() throws ClassNotFoundException {
        // Returns the Class only while loaded, so callers building constructor signatures never
        // receive null.
        if (fInitialized) {
            return fSslContextFactoryClass;
        }

        throw new ClassNotFoundException();
    }

    /**
     *
     * @return instance of SslContextFactory which can be used for advanced manipulation.
     * @throws InstantiationException when the SslContextFactory cannot be instantiated.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws ClassNotFoundException when the SslContextFactory has not been found.
     * @throws IOException if we have issues with our resources.
     */
    public Object getSslContextFactoryInstance() throws InstantiationException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
        ClassNotFoundException, IOException {
        if (fInitialized) {
            // Needs a public no-argument constructor; every call yields a separate factory.
            return fSslContextFactoryClass.getConstructor().newInstance();
        }

        throw new NoSuchMethodException();
    }

    /**
     * Sets the path to key store.
     *
     * @param fSslContextFactory SslContextFactory to be altered.
     * @param path Path to key store.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void setKeyStorePath(Object fSslContextFactory, String path)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        // After unload() the Method fields are null. This guard turns that into
        // NoSuchMethodException instead of a NullPointerException.
        if (fInitialized) {
            // Failures inside Jetty's setter come back wrapped in InvocationTargetException. A
            // target that is not a SslContextFactory of this loader gives
            // IllegalArgumentException.
            fSetKeyStorePath.invoke(fSslContextFactory, path);
            return;
        }

        throw new NoSuchMethodException();
    }

    /**
     * Sets the certificate alias.
     *
     * @param fSslContextFactory SslContextFactory to be altered.
     * @param alias Certificate alias.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void setCertAlias(Object fSslContextFactory, String alias)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            fSetCertAlias.invoke(fSslContextFactory, alias);
            return;
        }

        throw new NoSuchMethodException();
    }

    /**
     * Sets the password for the key store.
     *
     * @param fSslContextFactory SslContextFactory to be altered.
     * @param password Password for the key store.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void setKeyStorePassword(Object fSslContextFactory, String password)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            fSetKeyStorePassword.invoke(fSslContextFactory, password);
            return;
        }

        throw new NoSuchMethodException();
    }

    /**
     * Sets the key store type.
     *
     * @param fSslContextFactory SslContextFactory to be altered.
     * @param type String constant stating the key store type.
     * @throws IllegalAccessException when it's not possible access a specific class.
     * @throws IllegalArgumentException when incorrect parameter has been used.
     * @throws InvocationTargetException when an underlying method has been unsuccessfully invoked.
     * @throws NoSuchMethodException when a method has not been found.
     */
    public void setKeyStoreType(Object fSslContextFactory, String type)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        if (fInitialized) {
            fSetKeyStoreType.invoke(fSslContextFactory, type);
            return;
        }

        throw new NoSuchMethodException();
    }

}
