/*
 * Receives the output of a long running task (such as an installer) one line at a time.
 */
package com.quavonia.mid.util;

@FunctionalInterface
public interface IOutputBuffer {

	void append(String line);
}
