package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

/**
 * Singleton proxy class provides access to org.eclipse.jetty.util.thread.ThreadPool.
 *
 */
public class ThreadPoolProxy extends Proxy {
    /**
     * Resolved by name through CustomClassLoader at load time; this file has no compile-time
     * reference to Jetty.
     */
    private static final String CLASS = "org.eclipse.jetty.util.thread.ThreadPool";

    /**
     * Only the Class is held. No constructor or Method is looked up, so this proxy cannot create
     * or call a thread pool itself.
     */
    private static Class<?> fThreadPoolClass;

    /**
     * Set only after load() succeeds; a failed load is retried on the next getInstance().
     */
    private static boolean fInitialized = false;

    private static class SingletonHolder {
        private static final ThreadPoolProxy INSTANCE = new ThreadPoolProxy();
    }

    /**
     *
     * @return  Instance of the ThreadPoolProxy class.
     * @throws ClassNotFoundException when the ThreadPool has not been found.
     * @throws NoSuchMethodException when a method has not been found.
     * @throws SecurityException when we are trying to access a class which we do not have the rights for.
     * @throws IOException if we have issues with our resources.
     */
    public static ThreadPoolProxy getInstance()
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
        if (SingletonHolder.INSTANCE.initialize()) {
            return SingletonHolder.INSTANCE;
        } else {
            throw (new ClassNotFoundException());
        }
    }

    private ThreadPoolProxy() {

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

        fThreadPoolClass =
            CustomClassLoader.getInstance().loadClass(CLASS);

    }

    /**
     * See description in Proxy.java
     */
    @Override
    public void unload() {
        // Clears the Class. getThreadPoolClass() then throws ClassNotFoundException until
        // getInstance() reloads it.
        fThreadPoolClass = null;

        fInitialized = false;
    }

    /**
     *
     * @return java.lang.Class<?> of ThreadPool which has been loaded with the CustomClassLoader.
     * @throws ClassNotFoundException when the ThreadPool has not been found.
     */
    public Class<?> getThreadPoolClass() throws ClassNotFoundException {
        if (fInitialized) {
            return fThreadPoolClass;
        }

        throw new ClassNotFoundException();
    }

}
