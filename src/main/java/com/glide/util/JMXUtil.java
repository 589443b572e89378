/*
 * Registers the agent's management beans with the platform MBean server, under the domain
 * com.quavonia.mid and the given name. A registration that fails is logged, not thrown.
 */
package com.glide.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class JMXUtil {
	private static final JMXUtil INSTANCE = new JMXUtil();

	public static JMXUtil instance() {
		return INSTANCE;
	}

	public void registerMBean(Object bean, String name) {
		try {
			ObjectName on = new ObjectName("com.quavonia.mid", "name", ObjectName.quote(name));
			if (ManagementFactory.getPlatformMBeanServer().isRegistered(on))
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(on);
			ManagementFactory.getPlatformMBeanServer().registerMBean(bean, on);
		} catch (Exception e) {
			Log.error("Unable to register MBean " + name, e);
		}
	}
}
