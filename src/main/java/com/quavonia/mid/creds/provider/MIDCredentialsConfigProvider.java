/*
 * Supplies the credentials provider for this process and keeps it current. The constructor creates
 * a StandardCredentialsProvider through this class's own loader and registers for server events.
 * getCredentialsProvider initializes the provider lazily on its first call, applying the SNMP
 * auto-public setting first. When a ReloadCredentialsEvent arrives, the provider is initialized
 * again, keyed connection factories are told that credentials changed, and every registered
 * listener gets onReload.
 */
package com.quavonia.mid.creds.provider;

import com.glide.util.ClassUtil;
import com.quavonia.mid.creds.provider.standard.StandardCredentialsProvider;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.ReloadCredentialsEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.credentials.ICredentialsConfigProvider;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;

import java.util.ArrayList;
import java.util.List;

public class MIDCredentialsConfigProvider implements ICredentialsConfigProvider
{
	private static Logger fLogger = LoggerFactory.getLogger(MIDCredentialsConfigProvider.class);
	
	private ICredentialsProvider                                     fCredentialsProvider;
	private List<CredentialsProviderFactory.ICredentialEventListener> fListeners = new ArrayList<CredentialsProviderFactory.ICredentialEventListener>();
	private boolean                                                                         fInitialized;

	public MIDCredentialsConfigProvider()
	{
		ClassLoader cl = getClass().getClassLoader();
		
		// ClassUtil.newInstance is given the expected interface type, and the result is cast to
		// ICredentialsProvider.
		fCredentialsProvider = (ICredentialsProvider)
			ClassUtil.newInstance(cl,
					   					  StandardCredentialsProvider.class.getName(),
										  ICredentialsProvider.class,
										  null,
										  null,
										  null);

		Events.registerListener(new MyEventListener());
		
		fLogger.info("MIDCredentialsConfigProvider initialized with %s",StandardCredentialsProvider.class.getName());
	}

	public boolean isSNMPAutoPublicEnabled()
	{
		// Falls back to true when the configuration has no value for this parameter.
		return Config.get().getBooleanProperty(MIDConfigParameter.SNMP_AUTO_PUBLIC, true);
	}

	public synchronized ICredentialsProvider getCredentialsProvider()
	{
		// Setup runs once, and setAutoPublic must come before init.
		if(!fInitialized)
		{
	    fCredentialsProvider.setAutoPublic(isSNMPAutoPublicEnabled());
			fCredentialsProvider.init();
			fInitialized = true;
		}
		return fCredentialsProvider;
	}

	public void registerListener(CredentialsProviderFactory.ICredentialEventListener listener)
	{
		synchronized (fListeners)
		{
			fListeners.add(listener);
		}
	}

	private class MyEventListener implements IMIDServerEventListener
	{
		@Override
		public void onMIDServerEvent(AMIDServerEvent event)
		{
			// Other event types are ignored.
			if(event instanceof ReloadCredentialsEvent)
			{
				// The provider is reloaded before factories and listeners are notified, so they
				// act on the new credentials.
				synchronized (MIDCredentialsConfigProvider.this)
				{
					fCredentialsProvider.init();
				}
				fLogger.info("%s reloaded",fCredentialsProvider.getClass().getName());
				
				AKeyedConnectionFactory.onCredentialUpdate();
				
				List<CredentialsProviderFactory.ICredentialEventListener> listeners;
				
				// Listeners are copied under the lock and called outside it, so a listener can
				// register another without blocking. A listener added during the loop is first
				// called on the next reload.
				synchronized (fListeners)
				{
					listeners = new ArrayList<CredentialsProviderFactory.ICredentialEventListener>(fListeners);
				}
				for(CredentialsProviderFactory.ICredentialEventListener listener : listeners)
				{
					listener.onReload();
				}
			}
		}
	}
}
