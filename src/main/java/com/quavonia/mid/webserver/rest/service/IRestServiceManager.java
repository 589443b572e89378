package com.quavonia.mid.webserver.rest.service;

/**
 * The IRestServiceManager interface defines the methods that must be implemented by the class that manages the various
 * REST APIs. The shutdown() and restarting() methods are callbacks invoked when certain events take place.
 */
public interface IRestServiceManager
{
	/**
	 * Adds the REST APIs.
	 */
	void addApi();


	/**
	 * Removes the REST APIs.
	 */
	void removeApi();


	/**
	 * Called when the server is shutting down.
	 */
	void shutdown();


	/**
	 * Called when the web server is restarting.
	 */
	void restarting();


	/**
	 * Subscribes to web server events.
	 */
	void subscribeToWebServerEvents();


	/**
	 * Unsubscribes from web server events.
	 */
	void unsubscribeFromWebServerEvents();
}
