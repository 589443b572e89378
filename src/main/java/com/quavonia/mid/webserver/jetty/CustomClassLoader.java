package com.quavonia.mid.webserver.jetty;

import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Child-first loader for the Jetty jars. Classes found in the jar folder win over those visible to
 * the context class loader, and anything else falls back to it.
 */
public class CustomClassLoader extends ClassLoader
{
	private static class SingletonHolder
	{
		private static final CustomClassLoader INSTANCE = new CustomClassLoader();
	}

	public static CustomClassLoader getInstance() throws IOException
	{
		if (SingletonHolder.INSTANCE.initialize())
		{
			return SingletonHolder.INSTANCE;
		}
		else
		{
			throw new IOException("Cound not load Jetty jars.");
		}
	}

	private CustomClassLoader()
	{
		// The context class loader at first use becomes the fallback parent.
		super(Thread.currentThread().getContextClassLoader());
	}

	public boolean initialize()
	{
		if (!fInitialized)
		{
			List<URL> urls = new ArrayList<URL>();

			try
			{
				// Get the path to the jar folder
				File path = Util.getPath();

				// With no jar folder, nothing is built and the result stays false, which
				// getInstance turns into an IOException.
				if (path != null)
				{
					// Obtain all the files in the jar folder
					File[] jars = path.listFiles();

					if (jars == null)
					{
						return fInitialized;
					}

					// Step through the files
					for (File file : jars)
					{
						// If file is a jar, add it to the classloader
						if (file.isFile() && file.getName().endsWith(".jar"))
						{
							// Get the resource for jar
							urls.add(Util.getURLForFile(path, file.getName()));
						}
					}

					// Only regular files ending in ".jar" are included. An empty folder still
					// yields a loader, which then resolves everything through the parent.
					fChildClassLoader = new ChildClassLoader(urls.toArray(new URL[urls.size()]), new ParentClass(getParent()));
					fProxysTobeUnloaded = Lists.newArrayList();
					fInitialized = true;
				}
			}
			catch (MalformedURLException e)
			{
				fLog.error("Failed to find correct path for jetty jars", e);
			}
		}

		return fInitialized;
	}

	public void unload() throws IOException
	{
		// Proxies drop their Class and Method handles before the loader that defined them is
		// closed. The next getInstance builds a new loader.
		for(Proxy proxy : fProxysTobeUnloaded)
		{
			proxy.unload();
		}
		
		if (fChildClassLoader != null)
		{
			fChildClassLoader.close();
		}

		fChildClassLoader = null;
		fProxysTobeUnloaded = null;
		fInitialized = false;
	}

	public void subscribeToUnloadEvent(Proxy proxy)
	{
		// The list exists only between a successful initialize and unload.
		fProxysTobeUnloaded.add(proxy);
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		try
		{
			return fChildClassLoader.findClass(name);
		}
		catch (ClassNotFoundException e)
		{
			// Could not find class in child, try in parent
			return super.loadClass(name, resolve);
		}
	}

	private static class ChildClassLoader extends URLClassLoader
	{

		public ChildClassLoader(URL[] urls, ParentClass realParent)
		{
			// A null parent keeps the context loader out of URLClassLoader's own delegation, so
			// the jars are searched first.
			super(urls, null);

			fRealParent = realParent;
		}

		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException
		{
			try
			{
				Class<?> loaded = super.findLoadedClass(name);

				if (loaded != null) return loaded;

				return super.findClass(name);
			}
			catch (ClassNotFoundException e)
			{
				// Could not find the class in child class loader, try it in the parent.
				return fRealParent.loadClass(name);
			}
		}

		private ParentClass fRealParent;
	}

	private static class ParentClass extends ClassLoader
	{
		public ParentClass(ClassLoader parent)
		{
			super(parent);
		}

		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException
		{
			return super.findClass(name);
		}
	}

	// This is the logging facility for the class loader
	protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

	private ChildClassLoader fChildClassLoader;

	private List<Proxy> fProxysTobeUnloaded;

	private static boolean fInitialized = false;
}
