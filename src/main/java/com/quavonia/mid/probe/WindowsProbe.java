/*
 * Runs a Windows probe on the MID Server in one of two modes, chosen by whether a WMI_FetchData
 * parameter is present. Without it, every parameter whose name ends in .ps1 is a PowerShell
 * script: its ${name} placeholders are filled from the parameters, whole-word Exit is rewritten to
 * handleExit, and the scripts run in order on one pooled session. With it, the comma-separated
 * list is split into registry paths and WMI fields. Registry results are converted into the older
 * wmi/Registry/entry layout, and WMI values are added to the same document. Both modes hand their
 * text to postProcessResult, which turns it into result elements.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLElementIterator;
import com.glide.util.XMLUtil;
import com.google.common.collect.Lists;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPool;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.registry.WindowsQueryAPI;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WindowsProbe class provides ability to execute Windows scripts and WMI queries on-demand on the given MID
 * Server agent.
 */
public class WindowsProbe extends AProbe {

	/**
	 * Presence of this parameter selects the registry/WMI path, and its value is the
	 * comma-separated list of registry paths and WMI fields.
	 */
	private static final String PARAM_WMI_FETCHDATA = "WMI_FetchData";
	private static final String HKEY = "HKEY";
	private static final String PARAM_REG_QUERY_RECURSE = "registry_query_recurse";
	private static final String PARAM_REG_QUERY_TYPE = "registry_query_type";
	private static final String PS_SCRIPT_SUFFIX = ".ps1";

	/**
	 * Chooses how registry paths are read. LEAF reads the values of all paths in one call, and KEY
	 * reads each path as a whole key, optionally recursively.
	 */
	private enum RegistryQueryType {

		LEAF,
		KEY
	}

	// XML tags
	private static final String KEY = "key";
	/**
	 * Tag and attribute names of the new-style registry result and of the old-style entries it is
	 * converted into.
	 */
	private static final String VALUE = "value";
	private static final String ENTRY = "entry";
	private static final String NAME = "name";
	private static final String DATA = "data";
	private static final String WMI = "wmi";
	private static final String REGISTRY = "Registry";

	// script keyword and its replacement
	private static final String EXIT = "Exit";
	/**
	 * Whole-word replacement for Exit in attached scripts.
	 */
	private static final String HANDLE_EXIT = "handleExit";

	/**
	 * Created anew by each registry/WMI run from the current parameters, and used only on that
	 * path.
	 */
	private WindowsQueryAPI fWQ;

	public WindowsProbe(Map<String, String> parameters) {
		super(parameters);
	}

	/**
	 * The mere presence of WMI_FetchData selects the query path, whatever its value; otherwise the
	 * attached scripts run.
	 */
	@Override
	public void probe() throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {

		if (hasParameter(PARAM_WMI_FETCHDATA)) {
			runRegistryAndWmiQueries();
		} else {
			runAttachedScripts();
		}
	}

	/**
	 * Borrows one pooled session keyed by the probe parameters and runs every script on it in
	 * turn. Each script's trimmed output becomes its own result through postProcessResult. The
	 * finally block returns the session even if a script throws, and a throw stops the remaining
	 * scripts.
	 */
	private void runAttachedScripts() throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		List<String> scripts = getScriptsToRun();
		PowerShellSessionPoolKey key = new PowerShellSessionPoolKey(fParameters);
		ConnectionWrapper<APowershellSession> ps = PowerShellSessionPool.get().borrowConnection(key);
		try {
			for (String script : scripts) {
				String output = ps.getConnection().execute(new GenericCommand(script)).trim();
				postProcessResult(output);
			}
		} finally {
			PowerShellSessionPool.get().returnConnection(key, ps);
		}
	}

	/**
	 * Picks parameters whose name ends in .ps1 in any letter case, in the parameter map's
	 * iteration order. regionMatches returns false when the name is shorter than the suffix,
	 * because the offset goes negative, so a name like ps1 is skipped. Placeholders are filled
	 * before Exit is rewritten, so an Exit inside a substituted value is rewritten too.
	 */
	protected List<String> getScriptsToRun() {

		List<String> scripts = Lists.newArrayList();
		int extLength = PS_SCRIPT_SUFFIX.length();
		Map<String, String> parameters = getParameters();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			String key = entry.getKey();
			String content = entry.getValue();
			if (key.regionMatches(true, key.length() - extLength, PS_SCRIPT_SUFFIX, 0, extLength)) {

				content = contentSubstitution(content);
				content = processContent(content);
				scripts.add(content);
			}
		}

		return scripts;
	}

	/**
	 * Update any parameter values in the content. Any value of the format <code>${parameter}</code> is replaced by the
	 * value of the parameter named <code>parameter</code>
	 */
	private String contentSubstitution(String content) {

		// Runs over every parameter, including the scripts themselves; e.g. with host=srv1,
		// ${host} becomes srv1, and a null value leaves its placeholder in place. A substituted
		// value that itself holds ${other} is filled only if other comes later in the iteration.
		String updatedContent = content;

		Map parameters = getParameters();
		for (Iterator keys = parameters.keySet()
				.iterator(); keys.hasNext();) {
			String key = (String) keys.next();
			String value = getParameter(key);
			updatedContent = StringUtils.replace(updatedContent, "${" + key + "}", value);
		}

		return updatedContent;
	}

	/**
	 * Replaces Exit as a whole word in any case, so exit 1 becomes handleExit 1. $exitCode is
	 * untouched, because no word boundary follows exit there.
	 */
	private String processContent(String content) {
		return Pattern.compile("\\b" + EXIT + "\\b", Pattern.CASE_INSENSITIVE)
				.matcher(content)
				.replaceAll(HANDLE_EXIT);
	}

	/**
	 * Registry and WMI queries both land in one old-style document rooted at wmi, which is
	 * serialized and handed to postProcessResult once.
	 */
	private void runRegistryAndWmiQueries() throws AutomationAuthenticationException, AutomationIOException, CommandException, UnknownException {
		// new style registry result document
		XMLDocument doc = new XMLDocument();

		List<String> regKeys = new ArrayList<>();
		List<String> wmiFields = new ArrayList<>();

		// init windows auth module
		fWQ = new WindowsQueryAPI(this.getParameters());

		// process requested attributes from WMI_FetchData
		String[] paths = getParameter(PARAM_WMI_FETCHDATA).split(",");

		// Entries are not trimmed, so the HKEY test sees leading spaces.
		// HKEY_LOCAL_MACHINE\Software goes to the registry list, while Win32_BIOS.Version or a
		// space-prefixed HKEY path goes to WMI.
		for (String path : paths) {
			if (path.toUpperCase()
					.startsWith(HKEY))
				regKeys.add(path);
			else
				wmiFields.add(path);
		}

		// if registry_query_type == LEAF, try and obtain the list of values else obtain entire key
		if (getParameter(PARAM_REG_QUERY_TYPE, RegistryQueryType.LEAF.name())
				.toUpperCase()
				.equals(RegistryQueryType.LEAF.name()))
			doc = fWQ.queryRegistryValues(regKeys);
		else {
			// Any registry_query_type other than leaf (in any case) lands here. Each path is read
			// as a whole key, recursing into subkeys only when registry_query_recurse is true, and
			// doc holds the document returned for the last path.
			for (String k : regKeys) {
				doc = fWQ.queryRegistryKey(k, this.getBooleanParameter(PARAM_REG_QUERY_RECURSE, false));
			}
		}

		XMLDocument oldStyleXML = new XMLDocument(WMI);

		// getElementByTagName yields null when the registry document has no Registry element, and
		// then the output gets no Registry section.
		Element newRegEl = doc.getElementByTagName(REGISTRY);

		// convert registry portion of result if any
		if (newRegEl != null) {
			// The empty Registry element is created first, so the conversion below has an
			// old-style parent to write entries into.
			oldStyleXML.createElement(REGISTRY);
			convertXMLStyle(newRegEl, oldStyleXML.getElementByTagName(REGISTRY));
		}

		// now process WMI_FetchData items if any
		fWQ.queryWMIFields(oldStyleXML, wmiFields);

		String oldStyleXmlString = oldStyleXML.toString();

		postProcessResult(oldStyleXmlString);

	}

	/**
	 * probePostProcess lets subclasses rewrite the text first. If the text parses as XML, the
	 * root's children, not the root itself, are copied into a fresh result element, and the name
	 * parameter gains a node count. Otherwise the raw text goes into an output element.
	 * credentials_debug adds a debug element in either case.
	 */
	private void postProcessResult(String oldStyleXmlString) {
		// give any sub-classes a chance to tweak the output
		String output = probePostProcess(oldStyleXmlString);

		// Try and parse it as xml
		Document d = XMLUtil.parseSilently(output);
		Element result = newResult();
		if (d != null) {
			XMLUtil.importNodeList(result, d.getDocumentElement()
					.getChildNodes());
			populateHelpfulInfo(d);
		} else {
			createElement("output", output);
		}

		if (this.getBooleanParameter("credentials_debug")) {
			createDebugInfoElement();
		}
	}

	/**
	 * Appends the root's child count to the name parameter, counting every child node including
	 * whitespace text nodes. A name of Disk with 3 children becomes Disk (nodes: 3), and an empty
	 * name becomes nodes: 3. Each call appends to the current name again.
	 */
	private void populateHelpfulInfo(Document d) {
		if (d == null)
			return;

		Element root = d.getDocumentElement();
		int childNodesLen = root.getChildNodes()
				.getLength();

		String probeName = getParameter(NAME);
		if (StringUtil.notNil(probeName)) {
			probeName += " (nodes: " + childNodesLen + ")";
		} else {
			probeName = "nodes: " + childNodesLen;
		}
		setParameter(NAME, probeName);

	}

	/**
	 * converts the new style XML to the old style so that it can be returned via XMLDocument object
	 * 
	 * @param newEl
	 *            Element in the new style XML structure
	 * @param oldEl
	 *            Element in the old style XML structure
	 */
	private void convertXMLStyle(Element newEl, Element oldEl) {
		// if it is of type key,
		// does not have any children, it is not interesting
		if (!newEl.hasChildNodes() && newEl.getTagName()
				.equals(KEY))
			return;

		// if it is a value,
		// create a direct 'value' child element and set the value to data
		// attribute of new style result

		if (newEl.getTagName()
				.equals(VALUE)) {
			// A value element becomes a value child holding its data attribute as text; its entry
			// wrapper was already made by the caller.
			XMLUtil.createTextElement(oldEl, VALUE, newEl.getAttribute(DATA));
		}

		// for remaining elements, create a DIRECT child 'entry' with 'key'
		// attribute set to name of child value
		if (newEl.hasChildNodes()) {

			// Each child element gets an entry tagged with the child's name before the recursion,
			// so an empty key still leaves an empty entry. Trace: Registry > key A > value B (data
			// C) becomes Registry > entry key=A > entry key=B > value C.
			XMLElementIterator newElIter = XMLUtil.childElementIterator(newEl);

			while (newElIter.hasNext()) {
				Element nw = newElIter.next();
				Element ol = XMLUtil.createTextElement(oldEl, ENTRY, null);
				ol.setAttribute(KEY, nw.getAttribute(NAME));
				convertXMLStyle(nw, ol);
			}
		}
	}
}
