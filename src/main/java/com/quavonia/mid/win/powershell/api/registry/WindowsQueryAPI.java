/*
 * Reads registry keys and WMI class properties from a remote Windows host and writes them into
 * XML. Registry paths may contain "*" segments; these are expanded by listing the subkeys of the
 * part before them. Each concrete key is then fetched with one RegistryQueryCommand on a session
 * borrowed from the shared pool and handed back afterwards. XMLRegistryOutputFormatter turns the
 * raw output into elements and reports the child keys. Registry results go into one document owned
 * by the instance, so repeated calls on the same object add to the same document.
 */
package com.quavonia.mid.win.powershell.api.registry;

import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPool;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.commands.RegistryQueryCommand;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.ComponentFileNotFoundException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class WindowsQueryAPI implements IWindowsRegistryAPI {
	
	private static final String REGISTRY_WILDCARD_CHARACTER = "*";
	
	/**
	 * Never replaced, so both registry query methods add to this same document on every call.
	 */
	private XMLDocument fXDoc = new XMLDocument();

	/**
	 * Caches base key to subkey list during wildcard expansion. It is reset by queryRegistryValues
	 * but not by queryRegistryKey.
	 */
	private Map<String, List<String>> fExpandedSubKeys = Maps.newHashMap();

	private Map<String, String> fParameters;
	/**
	 * Matches "Name : value" lines of list output: group 2 is the name, made of word characters,
	 * and group 3 is the rest of the line after the colon.
	 */
	private static final Pattern WMI_OUTPUT_PATTERN = Pattern.compile("^((\\w+)\\s+:([^\n]*))", Pattern.MULTILINE);

	public WindowsQueryAPI(Map<String, String> params) {
		fParameters = params;
	}

	@Override
	public XMLDocument queryRegistryValues(Collection<String> paths) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		fExpandedSubKeys = Maps.newHashMap();

		// Map subkey to a list of the leaf keys so we don't re-query for subkeys we've already retrieved
		Map<String, List<String>> keysLeaves = Maps.newHashMap();

		for (String rawPath : paths) {
			String path = rawPath.replaceAll("/", "\\\\");

			List<String> pathFragArr = new ArrayList<String>(Arrays.asList(path.split("\\\\")));
			// The last segment is the value name and the rest is the key, so A\B\Version gives key
			// A\B and leaf Version.
			String leaf = pathFragArr.remove(pathFragArr.size() - 1);
			String key = StringUtils.join(pathFragArr, "\\");

			// One wildcard path can yield many keys, and each of them gets this leaf.
			List<String> keys = expandRegistryWildcards(key, null);

			for (String k : keys) {
				if (keysLeaves.containsKey(k)) {
					keysLeaves.get(k).add(leaf);
				} else {
					List<String> leaves = new ArrayList<String>();
					leaves.add(leaf);
					keysLeaves.put(k, leaves);
				}
			}

		}

		// query each key once and pick out its requested values
		for (Map.Entry<String, List<String>> kl : keysLeaves.entrySet()) {

			// Each distinct key is queried once, whatever the number of values requested under it.
			XMLRegistryOutputFormatter.processRegistryQueryResult(fXDoc, getRegistryKey(kl.getKey()), kl.getKey(), kl.getValue());
		}

		return fXDoc;
	}

	@Override
	public XMLDocument queryRegistryKey(String path, boolean recurse) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		path = path.replaceAll("/", "\\\\");
		List<String> keyPaths = expandRegistryWildcards(path, null);
		// Delegates to the private overload, which works level by level: the subkeys found at one
		// level become the key list for the next level.
		queryRegistryKey(fXDoc, keyPaths, recurse);
		return fXDoc;
	}

	private void queryRegistryKey(XMLDocument xdoc, List<String> keyPaths, boolean recurse) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		ArrayList<String> subKeys = new ArrayList<String>();
		for (String keyPath : keyPaths) {
			List<String> tmp = XMLRegistryOutputFormatter.processRegistryQueryResult(xdoc, getRegistryKey(keyPath), keyPath);
			subKeys.addAll(tmp);
		}

		// Recursion stops once a level reports no subkeys.
		if (recurse && subKeys.size() > 0) {
			queryRegistryKey(xdoc, subKeys, recurse);
		}
	}

	private String getRegistryKey(String keyPath) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		String result = "";
		// A null or empty path returns "" without borrowing a session.
		if (StringUtil.notNil(keyPath)) {
			PowerShellSessionPoolKey key = new PowerShellSessionPoolKey(fParameters);
			ConnectionWrapper<APowershellSession> ps = PowerShellSessionPool.get().borrowConnection(key);
			try {
				result = ps.getConnection().execute(new RegistryQueryCommand(keyPath));

			} catch (ComponentFileNotFoundException e) {
				return result;
			} finally {
				// The session goes back to the pool on every path, including exceptions.
				PowerShellSessionPool.get().returnConnection(key, ps);
			}
		}
		return result;
	}

	private List<String> expandRegistryWildcards(String keyPath, List<String> expandedKeys) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		if (expandedKeys == null) {
			expandedKeys = Lists.newArrayList();
		}

		// Only the first "*" is handled here; the recursion below handles any later ones.
		int index = keyPath.indexOf(REGISTRY_WILDCARD_CHARACTER);

		if (index > -1) {

			// Assumes the "*" follows a backslash: index - 1 drops that separator, so A\B\*\C
			// gives base A\B and rest \C.
			String keyBase = keyPath.substring(0, index - 1);
			String keyRest = keyPath.substring(index + 1);

			List<String> subKeys;
			if (fExpandedSubKeys.containsKey(keyBase)) {
				subKeys = fExpandedSubKeys.get(keyBase);
			} else {
				// A throwaway document is used, so listing subkeys for expansion adds nothing to
				// fXDoc.
				subKeys = XMLRegistryOutputFormatter.processRegistryQueryResult(new XMLDocument(), getRegistryKey(keyBase), keyBase);
				fExpandedSubKeys.put(keyBase, subKeys);
			}

			for (String subKey : subKeys) {
				// The rest, which may hold more wildcards, is appended to each subkey: subkey S
				// gives S\C.
				String key = subKey + keyRest;

				expandRegistryWildcards(key, expandedKeys);
			}
		} else {
			expandedKeys.add(keyPath);
		}
		return expandedKeys;
	}

	/**
	 * Fields have the form namespace\Class.Property. They are grouped namespace to class to
	 * properties, so each class runs one Get-WmiObject call; text after a second dot is ignored.
	 */
	public void queryWMIFields(XMLDocument d, List<String> fields) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {

		Element el = d.getElementByTagName("wmi");

		Map<String, Map<String, Set<String>>> nsClKy = Maps.newHashMap();
		for (String field : fields) {
			List<String> fieldArr = new ArrayList<String>(Arrays.asList(field.split("\\\\")));
			String classKey = fieldArr.remove(fieldArr.size() - 1).trim();
			String namespace = StringUtils.join(fieldArr, "\\");
			String[] tmp = classKey.split("\\.");
			String cl = tmp[0];
			String key = tmp[1];

			if (nsClKy.containsKey(namespace)) {
				if (nsClKy.get(namespace).containsKey(cl)) {
					if (nsClKy.get(namespace).get(cl).contains(key)) {

					} else {
						nsClKy.get(namespace).get(cl).add(key);
					}
				} else {
					Set<String> hs = Sets.newHashSet();
					hs.add(key);
					nsClKy.get(namespace).put(cl, hs);
				}
			} else {
				Set<String> hs = Sets.newHashSet();
				hs.add(key);
				Map<String, Set<String>> hm = Maps.newHashMap();
				hm.put(cl, hs);
				nsClKy.put(namespace, hm);
			}
		}

		for (Map.Entry<String, Map<String, Set<String>>> ns : nsClKy.entrySet()) {
			String NS = ns.getKey();
			for (Map.Entry<String, Set<String>> cl : ns.getValue().entrySet()) {
				String CL = cl.getKey();

				StringBuilder str = new StringBuilder();
				str.append("Get-WmiObject ");

				// single quotes are doubled to stay inside the quoted PowerShell literals
				if (StringUtil.notNil(NS)) {
					str.append("-namespace '" + NS.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "' ");
				}
				str.append("-class '" + CL.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "' ");
				str.append("| Select-Object *");

				PowerShellSessionPoolKey poolKey = new PowerShellSessionPoolKey(fParameters);

				ConnectionWrapper<APowershellSession> ps = PowerShellSessionPool.get().borrowConnection(poolKey);

				try {
					String r = ps.getConnection().execute(new GenericCommand(str.toString())).trim();

					int i = 0;
					// Each object found becomes a child of the wmi element, named after the class.
					d.setCurrent(el);
					Element curEl = d.createElement(CL);

					Matcher m = WMI_OUTPUT_PATTERN.matcher(r);
					while (m.find()) {
						String key = m.group(2).trim();
						String val = m.group(3).trim();
						// Properties whose names start with "__" are skipped.
						if (key.startsWith("__")) {
							continue;
						}
						// Braced values are unwrapped, so {a, b} becomes a, b.
						if (val.startsWith("{") && val.endsWith("}")) {
							val = val.substring(1, val.length() - 1);
						}

						// A RunspaceId line after the first match is taken as the start of the
						// next object. The element built so far is dropped if it stayed empty.
						if (key.equals("RunspaceId") && i > 0) {

							if (!curEl.hasAttributes() && !curEl.hasChildNodes()) {
								curEl.getParentNode().removeChild(curEl);
							}

							d.setCurrent(el);
							curEl = d.createElement(CL);
						}

						// Only requested properties become child elements.
						if (nsClKy.get(NS).get(CL).contains(key)) {
							d.setCurrent(curEl);
							d.createElement(key, val);
						}
						i++;
					}

					// The last object's element is dropped as well if none of its properties were
					// requested.
					if (!curEl.hasAttributes() && !curEl.hasChildNodes()) {
						curEl.getParentNode().removeChild(curEl);
					}

				} catch (ComponentFileNotFoundException e) {
					// Do Nothing, no class matched query
				} finally {
					PowerShellSessionPool.get().returnConnection(poolKey, ps);
				}

			}
		}
	}
}
