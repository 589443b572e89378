/*
 * Singleton facade that forwards REST API registration and removal to the Jetty-side WebServer
 * singleton, but only while that server reports that it is running.
 */
package com.quavonia.mid.webserver;

import com.quavonia.mid.webserver.jetty.WebServer;

public class MidWebServer {
	
	private static class MidWebServerHolder {
		private static final MidWebServer INSTANCE = new MidWebServer();
	}
	
	public static MidWebServer getInstance() {
		return MidWebServerHolder.INSTANCE;
	}
		
	private MidWebServer() {
		
	}
	
	public boolean addRestApi(String packageName, String contextPath) throws Exception {
		// When the server is not running, nothing is registered and the call still reports success
		// by returning true.
		if( isRunning() ) {
			return WebServer.getInstance().addRestApi(packageName, contextPath);
		}
		
		return true;
	}
	
	public boolean removeRestApi(String contextPath) {
		if( isRunning() ) {
			return WebServer.getInstance().removeRestApi(contextPath);
		}
		
		return true;
	}
	
	// return true if web server is running
	public boolean isRunning() {
		return WebServer.getInstance().isRunning();
	}
}
