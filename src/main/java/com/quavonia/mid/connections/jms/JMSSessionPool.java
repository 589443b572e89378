/*
 * Holds the MID server's one JMSConnectionFactory, built on the configured credentials provider.
 */
package com.quavonia.mid.connections.jms;

import com.draritra.commons.credentials.CredentialsProviderFactory;

public class JMSSessionPool {
	private static JMSSessionPool fInstance;
	private final JMSConnectionFactory fFactory;

	private JMSSessionPool() {
		fFactory = new JMSConnectionFactory(CredentialsProviderFactory.getCredentialsProvider());
	}

	public static synchronized JMSSessionPool get() {
		if (fInstance == null)
			fInstance = new JMSSessionPool();
		return fInstance;
	}

	public JMSConnectionFactory getJMSConnectionFactory() {
		return fFactory;
	}
}
