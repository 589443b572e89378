/*
 * Builds the Guice module that binds each MID server service to one pre-built instance, most of
 * them constructed from the Config passed in. Every binding uses toInstance, so configure creates
 * all these objects eagerly when the injector is built, and the injector always returns those same
 * objects. The event sender type is chosen once here from configuration, so a changed setting
 * takes effect only when a new module and injector are created.
 */
package com.quavonia.mid;

import com.google.inject.AbstractModule;
import com.quavonia.mid.amb.AMBClientProvider;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.quavonia.mid.extension.container.ExtensionContainer;
import com.quavonia.mid.keypairs.provider.KeyPairs;
import com.quavonia.mid.probe.caching.ProbeParametersCache;
import com.quavonia.mid.probe.event.IEventSender;
import com.quavonia.mid.probe.event.SNEventBulkSender;
import com.quavonia.mid.probe.event.SNEventSender;
import com.quavonia.mid.probe.util.DiscoveryProbesProvider;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.util.MIDPollFrequencyProvider;
import com.quavonia.monitor.PriorityThreadPoolConfigListener;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.commons.MIDConfigParameter;

/**
 * Provide all the external dependencies of the MIDServer.
 *
 */
public class MIDModule extends AbstractModule {

	/**
	 * Shared by every service built in configure; MIDServer calls init on it before constructing
	 * this module.
	 */
	private final Config fConfig;

	public MIDModule(Config config) {
		fConfig = config;
	}

	@Override
	protected void configure() {
		bind(MIDPollFrequencyProvider.class).toInstance(new MIDPollFrequencyProvider(fConfig));
		bind(AMBClientProvider.class).toInstance(new AMBClientProvider());

		bind(KeyPairs.class).toInstance(new KeyPairs(fConfig));
		bind(PriorityThreadPoolProvider.class).toInstance(new PriorityThreadPoolProvider(fConfig));
		bind(PriorityThreadPoolConfigListener.class).toInstance(new PriorityThreadPoolConfigListener(fConfig));

		bind(ExtensionContainer.class).toInstance(new ExtensionContainer(ExtensionContainer.getDefaultThreadPool()));
		
		// determine what type of IEventSender to instantiate and bind per config
		String useBulkProperty = fConfig.getProperty(MIDConfigParameter.EVENT_USE_BULK, "true");
		IEventSender eventSender;
		// Boolean.parseBoolean is true only for a case-insensitive "true", so a missing property
		// selects the bulk sender, while any other text, including a misspelling, selects the
		// single-event sender.
		if (Boolean.parseBoolean(useBulkProperty)) {
			eventSender = new SNEventBulkSender();
		} else {
			eventSender = new SNEventSender();
		}
		bind(IEventSender.class).toInstance(eventSender);

		// Reads the factory from the shared Instances service, so that service must already be
		// usable when configure runs.
		DiscoveryProbesProvider provider = new DiscoveryProbesProvider(Instances.get().getFactory());
		bind(ProbeParametersCache.class).toInstance(new ProbeParametersCache(provider));

		bind(IgniteClusterManager.class).toInstance(new IgniteClusterManager(fConfig));
	}
}
