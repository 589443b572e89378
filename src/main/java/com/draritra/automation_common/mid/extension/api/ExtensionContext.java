/*
 * Identifies one running instance of an extension: its class and name, the sys_id and name of the
 * instance's context record, and the agent the command came to.
 */
package com.draritra.automation_common.mid.extension.api;

public class ExtensionContext {
	private final String fExtensionClassName;
	private final String fExtensionName;
	private final String fContextSysId;
	private final String fContextName;
	private final String fAgent;

	public ExtensionContext(String extensionClassName, String extensionName, String contextSysId,
			String contextName, String agent) {
		fExtensionClassName = extensionClassName;
		fExtensionName = extensionName;
		fContextSysId = contextSysId;
		fContextName = contextName;
		fAgent = agent;
	}

	public String getExtensionClassName() {
		return fExtensionClassName;
	}

	public String getExtensionName() {
		return fExtensionName;
	}

	public String getContextSysId() {
		return fContextSysId;
	}

	public String getContextName() {
		return fContextName;
	}

	public String getAgent() {
		return fAgent;
	}
}
