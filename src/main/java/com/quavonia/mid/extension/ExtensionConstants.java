/*
 * Collects the parameter names that the message router reads from an ECC command payload and that
 * MessageSender writes into replies.
 */
package com.quavonia.mid.extension;

/**
 * Centralized store of constants used in constructing ECC messages
 * sent to control Extensions.
 *
 */
public class ExtensionConstants {
	// Context Variables
	public static final String EXTENSION_NAME = "ExtensionName";
	public static final String EXTENSION_CLASS_NAME = "ExtensionClassName";
	/**
	 * Its value must be an ExtensionCommand constant name, because the router passes it straight
	 * to valueOf.
	 */
	public static final String EXTENSION_COMMAND = "ExtensionCommand";
	public static final String CONTEXT_SYS_ID = "ContextSysId";
	public static final String CONTEXT_NAME = "ContextName";
	public static final String CONTEXT_DATA = "ContextData";

}
