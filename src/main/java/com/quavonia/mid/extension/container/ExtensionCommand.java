/*
 * The commands an ExtensionCommand payload parameter can name for the extension container.
 */
package com.quavonia.mid.extension.container;

public enum ExtensionCommand {
	TEST_PARAMETERS, START, STOP, RESTART, UPDATE_PARAMETERS
}
