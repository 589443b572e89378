/*
 * Receives every message passed to Log while it is registered with Log.addListener.
 */
package com.glide.util;

public interface ILogListener {
	void logMessage(String message);
}
