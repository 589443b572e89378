/*
 * Hosts dynamically loaded extensions on one shared thread pool and tracks live ones in a map
 * keyed by context sys_id. The start, stop, restart, updateParameters, getIdentity and
 * getCurrentParameters commands each look the extension up in the map; start creates, registers
 * and starts a new instance when none exists. Every map access is synchronized on the map itself,
 * and calls into an extension run outside that lock except during creation. The container listens
 * to the pool for failed tasks and, on shutdown or close, stops every extension and then drains
 * and terminates the pool.
 */
package com.quavonia.mid.extension.container;

import com.google.inject.Inject;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.util.SafeThreadPoolExecutor;
import com.draritra.automation_common.mid.extension.api.ExtensionContext;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;
import com.draritra.automation_common.mid.extension.api.ICompletionNotifier;
import com.draritra.automation_common.mid.extension.api.IExtension;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionException;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A container for Extension instances.
 * 
 * It will create a fixed thread pool on which all Extensions will be
 * run.  Any threads embedded in an Extension must be added into the
 * thread pool, or the Extension might fail to stop between restarts
 * of the Extension Container.
 * 
 *
 */
public class ExtensionContainer implements ICompletionNotifier, Closeable {
	private static final Logger fLogger = LoggerFactory.getLogger(ExtensionContainer.class); 
	
	private final SafeThreadPoolExecutor fExecutor;
	/**
	 * Live extensions keyed by context sys_id, guarded by synchronizing on this map; entries are
	 * removed before stop is called on an extension.
	 */
	private final Map<String, CurrentExtension> fExtensions = new HashMap<String, CurrentExtension>();
	
	// Default settings for the fixed thread pool
	private static final int DEFAULT_CORE_POOL_SIZE = 25;
	private static final int DEFAULT_QUEUE_SIZE = 500;
	
	@SuppressWarnings("resource")
	public static SafeThreadPoolExecutor getDefaultThreadPool() {
		Config config = Config.get(); 
		config.init();
		// Core and maximum size are both set to this value, so the pool is fixed size; with no
		// setting, 25 threads and a queue size of 500 are used.
		int corePoolSize = config.getIntProperty(MIDConfigParameter.EXTENSION_MAX_THREADS, DEFAULT_CORE_POOL_SIZE);
		int queueSize = config.getIntProperty(MIDConfigParameter.EXTENSION_MAX_QUEUE_SIZE, DEFAULT_QUEUE_SIZE);

		fLogger.info("ExtensionContainer ThreadPool started with corePoolSize: " + corePoolSize + ", maximumPoolSize: " + corePoolSize + ", maximumQueueSize: " + queueSize);
		return new SafeThreadPoolExecutor(corePoolSize, corePoolSize, queueSize, "Extension Container");
	}
	
	@Inject
	public ExtensionContainer(SafeThreadPoolExecutor threadPoolExecutor) {
		fExecutor = threadPoolExecutor;
		
		// Registers for completion of every task in the pool, so completionHandler sees failures
		// from any extension thread; shutdown removes this registration.
		fExecutor.addCompletionNotifier(this, SafeThreadPoolExecutor.LISTEN_TO_ALL);
	}

	public void onUpdateConfig() {
		int corePoolSize = Config.get().getIntProperty(MIDConfigParameter.EXTENSION_MAX_THREADS, DEFAULT_CORE_POOL_SIZE);
		// Only the thread count is re-read, and an unchanged value returns early; the queue size
		// chosen at creation is never changed here.
		if (corePoolSize == getCorePoolSize()) {
			return;
		}
		
		// Core and maximum are set to the same value, which keeps the pool fixed size as in
		// getDefaultThreadPool.
		setCorePoolSize(corePoolSize);
		setMaximumPoolSize(corePoolSize);
		fLogger.info("ExtensionContainer updated to new corePoolSize of " + fExecutor.getCorePoolSize());
	}
	
	public int getCorePoolSize() {
		return fExecutor.getCorePoolSize();
	}
	
	public int getMaximumPoolSize() {
		return fExecutor.getMaximumPoolSize();
	}
	
	public void setCorePoolSize(int size) {
		fExecutor.setCorePoolSize(size);
	}
	
	public void setMaximumPoolSize(int size) {
		fExecutor.setMaximumPoolSize(size);
	}

	/** Shutdown the container, waiting a maximum length of time for tasks to complete normally.
	 * If shutdown is incomplete after the wait time, cancel the tasks.
	 * 
	 * @throws InterruptedException if the thread is interrupted while attempting to stop extensions
	 * @return true if the extension container stopped cleanly, false otherwise
	 */
	public boolean shutdown() throws InterruptedException {
		// Starts at 1000 ms and grows to the longest shutdown time any extension reports;
		// extensions asking for 500 and 3000 ms give a 3000 ms wait.
		long shutdownTime = 1000L;	// Default to 1 second
		
		fLogger.info("ExtensionContainer is shutting down...");
		// Iterates over a copy of the contexts, so stop can remove entries from the map without
		// disturbing this loop.
		for (ExtensionContext info : getExtensionList()) {
			try {
				CurrentExtension extension = lookupExtension(info);
				// A null here means the extension was removed after the copy was taken, for
				// example by a concurrent stop.
				if (extension == null) {
					fLogger.warn("Error stopping Extension " + info.getExtensionName() + ", the Extension no longer exists");
					continue;
				}
				
				// Get maximum shutdown time
				shutdownTime = Math.max(shutdownTime, extension.getExtension().getShutdownTime());
				
				// Shutdown the Extension
				stop(info);
				fLogger.info("Stopped Extension " + info.getExtensionName() + ", Context: " + info.getContextSysId());
			} catch (Exception ex) {
				// A failure stopping one extension is logged and the loop continues, so the
				// remaining extensions and the pool are still shut down.
				fLogger.error("Exception stopping Extension " + info.getExtensionName(), ex);
			}
		}
		
		// Shutdown the thread pool.  This waits for shutdownTime, as long as it takes
		// for threads to complete.
		fExecutor.shutdown();
		fLogger.info("...waiting a maximum shutdown time of " + shutdownTime + "ms");
		// After shutdown stops new tasks, running ones get shutdownTime to finish; if they do not,
		// shutdownNow cancels them and they get one more shutdownTime, so the total wait can reach
		// twice that value.
		if (!fExecutor.awaitTermination(shutdownTime, TimeUnit.MILLISECONDS)) {
			fLogger.warn("Terminating Extensions that did not exit in time");
			fExecutor.shutdownNow();
			fExecutor.awaitTermination(shutdownTime, TimeUnit.MILLISECONDS);
		}
		
		if (isShutdown()) {
			fLogger.info("ExtensionContainer is cleanly shut down");
		} else {
			fLogger.warn("ExtensionContainer was not able to clean up tasks in the shutdown interval of " + shutdownTime + "ms");
		}

		// The notifier is removed whether or not termination succeeded, and the return value
		// reflects the termination state after the second wait.
		fExecutor.removeCompletionNotifier(this, SafeThreadPoolExecutor.LISTEN_TO_ALL);
		return isShutdown();
	}
	
	public boolean isShutdown() {
		return fExecutor.isTerminated();
	}
	
	/** Get the current list of Extensions
	 * @return the list of running Extensions
	 */
	public List<ExtensionContext> getExtensionList() {
		List<ExtensionContext> extensions;

		// The snapshot is built under the map's lock, so callers can iterate it while other
		// threads add or remove extensions.
		synchronized (fExtensions) {
			extensions = new ArrayList<ExtensionContext>(fExtensions.size());
			for (CurrentExtension entry : fExtensions.values()) {
				extensions.add(entry.getContext());
			}
		}
		
		return extensions;
	}
	
	/** Find an Extension by context reference.  If it is not currently
	 * active create it.
	 * 
	 * @param context The Extension context to look up
	 * @return The Extension (new or existing).
	 * @throws ClassNotFoundException if the MID Extension class could not be found
	 * @throws InvalidExtensionException the Extension could not be created or was not valid
	 */
	private CurrentExtension lookupOrCreateExtension(ExtensionContext context) throws ClassNotFoundException, InvalidExtensionException {
		// Lookup and creation happen under one lock, so two concurrent callers for the same sys_id
		// cannot both create and register an instance; creation, including the extension's init,
		// therefore runs while other map users wait.
		synchronized (fExtensions) {
			CurrentExtension extension;
			extension = fExtensions.get(context.getContextSysId());
			
			if (extension != null) {
				return extension;
			}
			
			try {
				extension = createExtension(context);
				// Stored under the sys_id read from the new entry's context, which is the same
				// context used for the lookup above.
				fExtensions.put(extension.getSysId(),  extension);
				return extension;
			} catch (InstantiationException ex) {
				fLogger.error("Exception instantiating an Extension: " + ex.getMessage(), ex);
				throw new InvalidExtensionException(context.getExtensionClassName() + ": " + ex.getMessage(), ex);
			} catch (IllegalAccessException ex) {
				throw new InvalidExtensionException(context.getExtensionClassName() + ": " + ex.getMessage(), ex);
			} catch (ClassCastException ex) {
				throw new InvalidExtensionException(context.getExtensionClassName() + " is not a valid Extension.");
			}
		}	
	}

	/** Find an Extension, if currently running.
	 * 
	 * @param context the Context to retrieve
	 * @return the existing Extension (if running) or null
	 */
	private CurrentExtension lookupExtension(ExtensionContext context) {
		synchronized (fExtensions) {
			return fExtensions.get(context.getContextSysId());
		}
	}
	
	private void removeExtension(String sysId) {
		synchronized(fExtensions) {
			fExtensions.remove(sysId);
		}
	}
	
	/**
	 * Attempt to create an Extension using the supplied Context (which is basically just the Context).
	 * At this point, it is really just an object, not a running Extension.  It is the caller's responsibility
	 * to actually start the running Extension.
	 *
	 * @param context The ExtensionContext for the new Extension 
	 * @return A CurrentExtension object
	 * @throws ClassNotFoundException if the MID Extension class could not be found
	 * @throws InvalidExtensionException the Extension could not be created or was not valid
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private CurrentExtension createExtension(ExtensionContext context) throws ClassNotFoundException, InvalidExtensionException, InstantiationException, IllegalAccessException {
		String className = context.getExtensionClassName();
		
		try {
			// newInstance needs an accessible no-argument constructor, and an object that is not
			// an IExtension fails the cast and is reported as an invalid extension.
			IExtension extension =(IExtension) Class.forName(className).newInstance();
			// The extension receives the container's shared executor, so threads it submits run in
			// this pool and are covered by shutdown; it also gets a MessageSender bound to this
			// context.
			extension.init(context, fExecutor.getExecutor(), CredentialsProviderFactory.getCredentialsProvider(), new MessageSender(context));
			return new CurrentExtension(context, extension);
		} catch (ClassCastException ex) {
			throw new InvalidExtensionException(className + " is not a valid extension.");
		} catch (ClassNotFoundException ex) {
			// Rethrown with the class name and likely causes, keeping the original exception as
			// its cause.
			throw new ClassNotFoundException(className + " was not found.  Probable causes are: missing Jar file, bad classpath, or wrong class name", ex);
		}
	}
	
	/** Test a set of Extension parameters.
	 *  This just creates and throws away an Extension
	 *  to test out the parameters.
	 * 
	 * @param context the Extension context
	 * @param parameters the Extension parameters
	 * @throws ClassNotFoundException if the named Extension class could not be found
	 * @throws InvalidExtensionParameterException the parameters were not valid
	 * @throws InvalidExtensionException the Extension was not a valid MID Extension
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	public void testParameters(ExtensionContext context, Map<String, String> parameters) throws ClassNotFoundException, InvalidExtensionParameterException, InvalidExtensionException, InstantiationException, IllegalAccessException {
		// The instance is initialised but never started or registered, so it is simply discarded
		// after the check.
		IExtension extension = createExtension(context).getExtension();
		extension.testParameters(parameters);
	}	
	
	/** Start an Extension 
	 * 
	 * @param context the Extension context
	 * @param parameters the Extension parameters
	 * @throws ClassNotFoundException
	 * @throws InvalidExtensionParameterException
	 * @throws InvalidExtensionException
	 */
	public void start(ExtensionContext context, Map<String, String> parameters) throws ClassNotFoundException, InvalidExtensionParameterException, InvalidExtensionException {
		CurrentExtension extension;
		
		// A sys_id already in the map is not restarted; the request is logged and ignored.
		synchronized (fExtensions) {
			extension = lookupExtension(context);
			if (extension != null) {
				fLogger.warn("The Extension with sys_id " + context.getContextSysId() + " is already running, start command ignored");
				return;
			}
			
			extension = lookupOrCreateExtension(context);
		}
		
		// If start fails with a parameter error or any runtime exception, the entry is removed
		// before rethrowing, so a failed start leaves nothing registered and a later start creates
		// a fresh instance.
		try {
			extension.getExtension().start(parameters);
		} catch (InvalidExtensionParameterException ex) {
			removeExtension(context.getContextSysId());
			throw ex;
		} catch (RuntimeException rex) {
			removeExtension(context.getContextSysId());
			throw rex;
		}
	}
	
	/**
	 * Stop a running Extension, if it exists
	 * @param context The Extension context
	 * @throws InvalidExtensionException if the Extension is no longer active
	 */
	public void stop(ExtensionContext context) throws InvalidExtensionException {
		CurrentExtension extension = lookupExtension(context);
		
		// Stopping an unknown sys_id is an error, unlike start, which ignores a duplicate.
		if (extension == null) {
			throw new InvalidExtensionException("The extension with the sys_id " + context.getContextSysId() + " is not currently active");
		}
		
		// The entry is removed before the extension's stop runs, so it is unregistered even if
		// stop throws.
		synchronized (fExtensions) {
			fExtensions.remove(context.getContextSysId());
		}
		extension.getExtension().stop();
	}
	
	/** Restart an Extension
	 * @param context the Extension context
	 * @param parameters the parameters
	 * @throws ClassNotFoundException
	 * @throws InvalidExtensionParameterException
	 * @throws InvalidExtensionException
	 * @throws RuntimeException
	 */
	public void restart(ExtensionContext context, Map<String, String> parameters) throws ClassNotFoundException, InvalidExtensionParameterException, InvalidExtensionException{
		//Restart is stop and start
		stop(context);
		// stop throws for an inactive extension, so restart never starts one that was not running;
		// because stop removed the entry, start builds a new instance rather than reusing the old
		// one.
		start(context, parameters);
	}
	
	/**
	 * Ask an Extension to identify itself
	 * @param context The Extension context
	 * @return A structure containing the Extension identity
	 * @throws InvalidExtensionException Thrown if the Extension does not exist
	 */
	public ExtensionIdentity getIdentity(ExtensionContext context) throws InvalidExtensionException {
		// Like updateParameters and getCurrentParameters, this only serves extensions already in
		// the map and throws for any other sys_id.
		CurrentExtension extension = lookupExtension(context);

		if (extension == null) {
			throw new InvalidExtensionException("The extension with the sysId " + context.getContextSysId() + " is not currently active");
		}

		return extension.getExtension().identify();
	}

	/**
	 * Pass updated parameters to an Extension
	 * @param context The Extension context
	 * @param parameters The new parameters
	 * @throws InvalidExtensionParameterException Thrown if the parameters are invalid
	 * @throws InvalidExtensionException Thrown if the Extension does not exist
	 */
	public void updateParameters(ExtensionContext context, Map<String, String> parameters) throws InvalidExtensionParameterException, InvalidExtensionException {
		CurrentExtension extension = lookupExtension(context);

		if (extension == null) {
			throw new InvalidExtensionException("The extension with the sysId " + context.getContextSysId() + " is not currently active");
		}

		extension.getExtension().updateParameters(parameters);
	}
	
	/** Ask an Extension the currently assigned Parameters.
	 * @param context the Extension context
	 * @return The Extension parameters
	 * @throws InvalidExtensionException Thrown if the Extension does not exist
	 */
	public Map<String, String> getCurrentParameters(ExtensionContext context) throws InvalidExtensionException {
		CurrentExtension extension = lookupExtension(context);

		if (extension == null) {
			throw new InvalidExtensionException("The extension with the sysId " + context.getContextSysId() + " is not currently active");
		}
		
		return extension.getExtension().getCurrentParameters();
	}

	@Override
	public void completionHandler(Runnable runnable, Throwable throwable) {
		// Normal completions are ignored; only tasks ending with a throwable are logged, named by
		// the runnable's class.
		if (throwable == null) {
			return;
		}
		
		fLogger.error("Extension " + runnable.getClass().getCanonicalName() + " has an uncaught exception: " + throwable.getMessage(), throwable);
	}

	@Override
	public void close() throws IOException {
		// Closeable allows only IOException, so an interruption during shutdown is wrapped, and
		// the boolean result of shutdown is dropped.
		try {
			shutdown();
		} catch (InterruptedException e) {
			throw new IOException (e);
		}
	}
}
