/*
 * Contract for reading a remote Windows registry into an XML document. One call fetches named
 * values under given keys, and the other fetches whole keys, optionally with all their subkeys.
 */
package com.quavonia.mid.win.powershell.api.registry;

import com.glide.util.XMLDocument;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;

import java.util.Collection;

public interface IWindowsRegistryAPI {

	/**
	 * Each entry is a key path whose last segment is the name of the value to read.
	 */
	public XMLDocument queryRegistryValues(Collection<String> registryFields) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException;

	public XMLDocument queryRegistryKey(String registryKey, boolean recurse) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException;

}
