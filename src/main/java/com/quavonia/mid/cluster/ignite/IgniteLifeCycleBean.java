/*
 * Logs the lifecycle of this MID Server's cluster node; when the node stops while the manager
 * still counts it as started (e.g. it was cut off), the manager's state is cleared.
 */
package com.quavonia.mid.cluster.ignite;

import com.quavonia.mid.MIDServer;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.apache.ignite.lifecycle.LifecycleBean;
import org.apache.ignite.lifecycle.LifecycleEventType;

public class IgniteLifeCycleBean implements LifecycleBean {

	private static final Logger fLogger = LoggerFactory.getLogger(IgniteLifeCycleBean.class);

	@Override
	public void onLifecycleEvent(LifecycleEventType evt) {
		fLogger.info("Cluster node lifecycle event: " + evt);
		if (evt == LifecycleEventType.AFTER_NODE_STOP) {
			IgniteClusterManager manager = MIDServer.getSingleton(IgniteClusterManager.class);
			if (manager != null && manager.getState() == ClusterState.STARTED)
				manager.clearState();
		}
	}
}
