/*
 * Stand-in for the Mibble MIB parser: a load that failed, with its log.
 */
package net.percederberg.mibble;

public class MibLoaderException extends Exception {

	private final MibLoaderLog fLog;

	MibLoaderException(String message, MibLoaderLog log) {
		super(message);
		fLog = log;
	}

	public MibLoaderLog getLog() {
		return fLog;
	}
}
