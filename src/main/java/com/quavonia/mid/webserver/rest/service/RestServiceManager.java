package com.quavonia.mid.webserver.rest.service;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.webserver.events.WebServerRestartingEvent;
import com.quavonia.mid.webserver.events.WebServerShutdownEvent;
import com.quavonia.mid.webserver.events.WebServerStartedEvent;

/**
 * The RestServiceManager class manages the registration and subsequent lifecycle of the REST APIs. It implements the
 * IRestServiceManager interface and provides a default implementation of the subscribeToWebServerEvents() and
 * unsubscribeFromWebServerEvents() methods.
 */
public abstract class RestServiceManager implements IRestServiceManager
{
	// The handler for web server shutdown events
	private WebServerShutdownEventHandler fWebServerShutdownEventHandler;

	// The handler for restarting events
	private WebServerRestartingEventHandler fWebServerRestartingEventHandler;

	// The handler for server started events
	private WebServerStartedEventHandler fWebServerStartedEventHandler;


	/**
	 * Adds the REST APIs.
	 */
	@Override
	public abstract void addApi();


	/**
	 * Called when the web server is shutting down.
	 */
	@Override
	public abstract void shutdown();


	/**
	 * Called when the web server is restarting.
	 */
	@Override
	public abstract void restarting();


	/**
	 * Removes the REST APIs.
	 */
	@Override
	public abstract void removeApi();


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void subscribeToWebServerEvents()
	{
		// Wait for the server to start
		if (fWebServerStartedEventHandler == null)
		{
			// Each handler is created and registered only while its field is null. Repeated calls
			// therefore never register a second listener for the same event.
			fWebServerStartedEventHandler = new WebServerStartedEventHandler();
			Events.registerListener(fWebServerStartedEventHandler);
		}

		// Wait for server shutdown
		if (fWebServerShutdownEventHandler == null)
		{
			fWebServerShutdownEventHandler = new WebServerShutdownEventHandler();
			Events.registerListener(fWebServerShutdownEventHandler);
		}

		// Wait for restarting
		if (fWebServerRestartingEventHandler == null)
		{
			fWebServerRestartingEventHandler = new WebServerRestartingEventHandler();
			Events.registerListener(fWebServerRestartingEventHandler);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unsubscribeFromWebServerEvents()
	{
		// Unregister the web server started event listener
		Events.unregisterListener(fWebServerStartedEventHandler);
		// Clearing the field lets a later subscribeToWebServerEvents() register a new handler. If
		// it stayed set, the null check would skip registration.
		fWebServerStartedEventHandler = null;

		// Unregister the web server shutdown event listener
		Events.unregisterListener(fWebServerShutdownEventHandler);
		fWebServerShutdownEventHandler = null;

		// Unregister the web server restarting event listener
		Events.unregisterListener(fWebServerRestartingEventHandler);
		fWebServerRestartingEventHandler = null;
	}


	/**
	 * The WebServerStartedEventHandler implements the IMIDServerEventListener interface and causes REST APIs to be
	 * added when the web server starts running.
	 */
	public final class WebServerStartedEventHandler implements IMIDServerEventListener
	{
		/**
		 * Adds the REST APIs when the web server starts.
		 * 
		 * @param event The event delivered by the system.
		 */
		public void onMIDServerEvent(AMIDServerEvent event)
		{
			// Other event types are ignored, so only a started event adds the APIs. This runs on
			// every started event received while subscribed.
			if (event instanceof WebServerStartedEvent)
			{
				addApi();
			}
			return;
		}
	}

	/**
	 * The WebServerShutdownEventHandler implements the IMIDServerEventListener interface and causes shutdown() to be
	 * called when the web server stops running.
	 */
	public final class WebServerShutdownEventHandler implements IMIDServerEventListener
	{
		/**
		 * Calls shutdown() when the web server shuts down.
		 * 
		 * @param event The event delivered by the system.
		 */
		public void onMIDServerEvent(AMIDServerEvent event)
		{
			if (event instanceof WebServerShutdownEvent)
			{
				// These handlers are inner classes, so this calls shutdown() on the enclosing
				// manager that registered them.
				shutdown();
			}
			return;
		}
	}

	/**
	 * The WebServerRestartingEventHandler implements the IMIDServerEventListener interface and causes restarting() to
	 * be called when the web server is restarting.
	 */
	public final class WebServerRestartingEventHandler implements IMIDServerEventListener
	{
		/**
		 * Calls restarting() when the web server is restarting.
		 * 
		 * @param event The event delivered by the system.
		 */
		public void onMIDServerEvent(AMIDServerEvent event)
		{
			if (event instanceof WebServerRestartingEvent)
			{
				// Calls restarting() on the enclosing manager. Other event types delivered to this
				// listener are ignored.
				restarting();
			}
			return;
		}
	}
}
