/*
 * A JMS session opened on an authenticated JMSConnection. Alive while both the connection and the
 * session are open; kill closes the session and then the connection.
 */
package com.quavonia.mid.connections.jms;

import javax.jms.JMSException;
import javax.jms.Session;

public class JMSSession {
	private final JMSConnection fConnection;
	private Session fSession;

	public JMSSession(JMSConnection connection) throws JMSException {
		fConnection = connection;
		fSession = connection.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	public Session getSession() {
		return fSession;
	}

	public boolean isAlive() {
		return fSession != null && fConnection.isAlive();
	}

	public void kill() {
		if (fSession != null) {
			try {
				fSession.close();
			} catch (JMSException e) {
				// closing anyway
			}
			fSession = null;
		}
		fConnection.kill();
	}
}
