/*
 * Holds one shared facade that forwards REST API, static folder and websocket registration to the
 * Jetty WebServer singleton, but only while that server reports it is running. When it is not
 * running, the add and remove methods return true without forwarding and addWebsocket does
 * nothing, so a true result does not by itself show that a registration happened.
 */
package com.quavonia.mid.webserver;

import com.quavonia.mid.webserver.jetty.WebServer;

public class MidWebServer {
    /**
     * The holder class is first loaded, and INSTANCE built, when getInstance first runs; JVM class
     * initialization builds it once.
     */
    private static class MidWebServerHolder {
        private static final MidWebServer INSTANCE = new MidWebServer();
    }

    public static MidWebServer getInstance() {
        return MidWebServerHolder.INSTANCE;
    }

    private MidWebServer() {}

     public boolean addRestApi(String packageName, String contextPath) throws Exception {
        if(isRunning())
            return WebServer.getInstance().addRestApi(packageName, contextPath);
        else
            return true;
     }

    public boolean removeRestApi(String packageName) {
        if(isRunning())
            return WebServer.getInstance().removeRestApi(packageName);
        else
            return true;
    }

    public boolean addStaticFolder(String filePath, String contextPath) throws Exception {
         if(isRunning())
             return WebServer.getInstance().addStaticFolder(filePath, contextPath);
         else
             return true;
    }

    public void addWebsocket(Class<?> enspointClass) {
        if(isRunning())
            WebServer.getInstance().addWebsocket(enspointClass);
    }

    public boolean isRunning() {
        return WebServer.getInstance().isRunning();
    }
}
