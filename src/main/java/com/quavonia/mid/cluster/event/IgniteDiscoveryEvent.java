/*
 * Listens for cluster nodes that failed, left or were cut off, and has the cluster manager check
 * whether the leader changed.
 */
package com.quavonia.mid.cluster.event;

import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.apache.ignite.events.Event;
import org.apache.ignite.lang.IgnitePredicate;

public class IgniteDiscoveryEvent implements IgnitePredicate<Event> {

	private static final long serialVersionUID = 1L;
	private static final Logger fLogger = LoggerFactory.getLogger(IgniteDiscoveryEvent.class);

	@Override
	public boolean apply(Event evt) {
		fLogger.info("Cluster discovery event: " + evt.name());
		IgniteClusterManager manager = MIDServer.getSingleton(IgniteClusterManager.class);
		if (manager != null && manager.isRunning())
			manager.handleLeaderChange();
		return true; // keep listening
	}
}
