/*
 * Pairs a running extension instance with the context it was created for, so the container can key
 * it by the context's sys_id.
 */
package com.quavonia.mid.extension.container;

import com.draritra.automation_common.mid.extension.api.ExtensionContext;
import com.draritra.automation_common.mid.extension.api.IExtension;

/**
 * An individual Extension, referenced by the sys_id of it's
 * Extension Instance.
 *
 */
public class CurrentExtension {
	private final ExtensionContext fContext;
	private final IExtension fExtension;
	
	public CurrentExtension(ExtensionContext context, IExtension extension) {
		fContext = context;
		fExtension = extension;
	}

	/**
	 * @return the context
	 */
	public ExtensionContext getContext() {
		return fContext;
	}
	
	/**
	 * The container stores entries under this value, so it must match the sys_id that later
	 * lookups use.
	 */
	public String getSysId() {
		return fContext.getContextSysId();
	}

	/**
	 * @return the Extension
	 */
	public IExtension getExtension() {
		return fExtension;
	}
}
